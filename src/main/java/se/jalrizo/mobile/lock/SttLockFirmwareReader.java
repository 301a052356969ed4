/*
 * Supplies firmware for a lock from storage by base64-decoding the stored text for one version.
 * The constructors that take a version count the decoded bytes once by reading the whole stream,
 * so size() returns a cached value. firmware() packages this reader with the version, the optional
 * signature, the stored checksum and the value 128.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;
import java.io.InputStream;

import se.jalrizo.mobile.commonlock.Firmware;
import se.jalrizo.mobile.commonlock.FirmwareReader;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.dravavia.tesmobile.util.Base64InputStream;

public class SttLockFirmwareReader implements FirmwareReader {
	private FirmwareVersion version;
	private LockFirmwareStorage firmwareStorage;
	/**
	 * Stays -1 only when the no-argument constructor is used.
	 */
	private int firmwareSize = -1;
	private byte[] signature;

	public SttLockFirmwareReader() {

	}

	public SttLockFirmwareReader(FirmwareVersion version, LockFirmwareRecordStoreStorage fwStorage) {
		this.version = version;
		this.firmwareStorage = fwStorage;
		this.firmwareSize = getFirmwareSize();
	}

	public SttLockFirmwareReader(FirmwareVersion version, byte[] signature, LockFirmwareRecordStoreStorage fwStorage) {
		this.version = version;
		this.signature = signature;
		this.firmwareStorage = fwStorage;
		this.firmwareSize = getFirmwareSize();
	}

	/**
	 * Counts decoded bytes rather than stored base64 characters; after an IOException it returns
	 * the count reached so far.
	 */
	private int getFirmwareSize() {
		int size = 0;
		InputStream stream = null;
		try {
			stream = openStream();
			while (stream.read() != -1) {
				size++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return size;
	}

	@Override
	public Firmware firmware() throws IOException {
		// The signature is null when the two-argument constructor was used.
		return new Firmware(this, version, signature, firmwareStorage.getChecksum(version.toString()), 128);
	}

	@Override
	public InputStream openStream() throws IOException {
		return new Base64InputStream(firmwareStorage.getLockFirmwareInputStream(version.toString()));
	}

	@Override
	public int size() {
		return firmwareSize;
	}
}

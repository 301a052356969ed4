/*
 * Declares where downloaded firmware images and their checksums are kept: streams for writing and
 * reading images, an existence check per FirmwareVersion, a folder listing, and checksum storage
 * keyed by version text.
 */
package se.jalrizo.mobile.lock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import se.jalrizo.mobile.commonlock.FirmwareVersion;

/**
 * Where downloaded firmware images and their checksums are kept.
 */
public interface LockFirmwareStorage {
	OutputStream getLockFirmwareOutputStream(String name);

	boolean checkIfFirmwareFileExist(FirmwareVersion version);

	InputStream getLockFirmwareInputStream(String version) throws StorageException;

	File[] getStoredFileNames(String searchFolder);

	int getChecksum(String version);

	void storeChecksum(String version, int checksum);
}

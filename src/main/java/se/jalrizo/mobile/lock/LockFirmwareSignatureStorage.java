/*
 * Declares where per-lock firmware signatures are kept, keyed by lock address and FirmwareVersion,
 * along with name-based existence checks and raw streams for writing and reading signature data.
 */
package se.jalrizo.mobile.lock;

import java.io.InputStream;
import java.io.OutputStream;

import se.jalrizo.mobile.commonlock.FirmwareVersion;

/**
 * Where the per-lock firmware signatures are kept.
 */
public interface LockFirmwareSignatureStorage {
	OutputStream getLockFirmwareSignatureOutputStream(String name);

	/**
	 * StorageException extends IOException, so callers that catch I/O failures also catch a failed
	 * store or lookup.
	 */
	void storeSignature(String address, FirmwareVersion version, byte[] signature) throws StorageException;

	byte[] getSignature(String address, FirmwareVersion version) throws StorageException;

	boolean checkIfFirmwareSignatureFileExist(String name, FirmwareVersion version);

	boolean containsSignature(String address, FirmwareVersion version);

	InputStream getLockFirmwareSignatureInputStream(String version) throws StorageException;
}

package se.jalrizo.mobile.lock;

import java.io.IOException;

/**
 * Firmware or signature storage failed.
 */
public class StorageException extends IOException {
	private static final long serialVersionUID = 1L;
}

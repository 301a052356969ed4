package se.jalrizo.mobile.commonlock;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to one stored firmware image.
 */
public interface FirmwareReader {
	Firmware firmware() throws IOException;

	/**
	 * A new stream over the decoded image; the caller closes it.
	 */
	InputStream openStream() throws IOException;

	/**
	 * The decoded size in bytes.
	 */
	int size();
}

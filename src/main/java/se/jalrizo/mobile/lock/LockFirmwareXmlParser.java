/*
 * Reads one Firmware XML element, streams its Data into storage under the parsed Version, and then
 * stores the Checksum for that version. Child tags are handled in document order. Version and
 * DataLength must come before Data, because the output stream is opened by version and readBytes
 * uses the length. Unknown tags are skipped, and DecodedDataLength is parsed and discarded. The
 * output stream is closed in finally.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;

import se.dravavia.tesmobile.data.SttXmlParser;

public class LockFirmwareXmlParser {
	LockFirmwareStorage lockFirmwareStorage;

	public LockFirmwareXmlParser(LockFirmwareStorage lockFirmwareStorage) {
		this.lockFirmwareStorage = lockFirmwareStorage;
	}

	public void parse(SttXmlParser parser) throws IOException {
		String version = null;
		int dataLength = 0;
		int checksum = 0;

		parser.require(XmlPullParser.START_TAG, "Firmware");

		OutputStream os = null;
		try {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("Version".equals(name)) {
				version = parser.readText();
			} else if ("DataLength".equals(name)) {
				dataLength = Integer.parseInt(parser.readText());
			} else if ("DecodedDataLength".equals(name)) {
				Integer.parseInt(parser.readText());
			} else if ("Data".equals(name)) {
				// Data is written only after a Version tag has been read.
				if (version != null) {
					os = lockFirmwareStorage.getLockFirmwareOutputStream(version);
					parser.readBytes(os, dataLength);
					parser.next(); /* consume end tag */
				}
			} else if ("Checksum".equals(name)) {
				checksum = Integer.parseInt(parser.readText());
			} else {
				parser.skipTag();
			}
		}

		parser.require(XmlPullParser.END_TAG, "Firmware");

		/* save checksum for the firmware version */
		lockFirmwareStorage.storeChecksum(version, checksum);
		} finally {
		if (os != null) {
			os.close();
		}
		}
	}


}

/*
 * Sends a firmware image along the same path server data takes. A gzipped DataResponse is handed
 * to SttXmlParser, which stores the firmware. SttLockFirmwareReader then reads it back for the
 * given version, and UpgradeFirmwareCommand sends it over InMemoryLockConnection. The frames the
 * lock received are compared byte by byte with a descriptor, three 128-byte data chunks and a
 * closing frame.
 */
package se.jalrizo.mobile.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.dravavia.tesmobile.data.SttXmlParser;
import se.jalrizo.mobile.commonlock.Firmware;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.lock.commands.InMemoryLockConnection;
import se.jalrizo.mobile.lock.commands.UpgradeFirmwareCommand;

/**
 * A firmware as the server sends it is stored, read back by SttLockFirmwareReader and sent to the
 * lock in 128-byte chunks by UpgradeFirmwareCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

	@Test
	public void storedFirmwareGoesToTheLockInPaddedChunks() throws Exception {
		byte[] image = new byte[300];
		for (int i = 0; i < image.length; i++) {
			// The image cycles through 0xC0, 0xC1 and 0xC2, so the chunk data contains the start
			// and end bytes that the frame format escapes.
			image[i] = (byte) (0xC0 + i % 3);
		}
		String data = java.util.Base64.getEncoder().encodeToString(image);
		// DataLength is the length of the Base64 text, not of the decoded image. The checksum is
		// carried through unchanged and must reappear in the descriptor.
		String xml = "<DataResponse><Firmware><Version>H1793NEC7.10.2</Version><DataLength>" + data.length()
				+ "</DataLength><Data>" + data + "</Data><Checksum>4660</Checksum></Firmware></DataResponse>";
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gzip);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		// as Dm80Client hands a response's data to the parser
		SttXmlParser parser = new SttXmlParser(gzip.toByteArray());
		parser.nextTag();
		parser.parseData();

		Firmware firmware = new SttLockFirmwareReader(FirmwareVersion.parse("H1793NEC7.10.2"), new byte[] { 1, 2, 3 },
				new LockFirmwareRecordStoreStorage()).firmware();
		InMemoryLockConnection lock = new InMemoryLockConnection();
		// Replies are queued before execute because InMemoryLockConnection builds its input stream
		// from the queued replies on the first read. Each reply has status 0.
		for (int reply = 0; reply < 6; reply++) {
			lock.reply(0, 6593);
		}
		new UpgradeFirmwareCommand(firmware, null).execute(null, lock);

		List<byte[]> sent = lock.requests();
		// Five frames: one descriptor, ceil(300 / 128) = 3 data chunks, and one closing frame.
		assertEquals(5, sent.size());
		ByteArrayOutputStream descriptor = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(descriptor);
		// A 6-byte header whose last byte is the body length. That is 16 for writeUTF of the
		// 14-character version (2-byte length + 14), 4 for the image size, 4 for the checksum, and
		// 2 + 3 for the length-prefixed three-byte value passed to the reader: 29 in all.
		d.write(new byte[] { 0x3D, 0, 0, 0, 0, 16 + 4 + 4 + 2 + 3 });
		d.writeUTF("H1793NEC7.10.2");
		d.writeInt(300);
		d.writeInt(4660);
		// A 16-bit length 3 followed by the three bytes handed to SttLockFirmwareReader.
		d.write(new byte[] { 0, 3, 1, 2, 3 });
		assertArrayEquals(descriptor.toByteArray(), sent.get(0));
		for (int chunk = 0; chunk < 3; chunk++) {
			int offset = 128 * chunk;
			// Offsets are 0, 128 and 256, with lengths 128, 128 and 44. The last chunk is padded
			// with 84 bytes of 0xFF.
			int length = Math.min(128, 300 - offset);
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			DataOutputStream e = new DataOutputStream(expected);
			// Body length 134 = 4-byte offset + 2-byte length + 128 bytes of always-padded data.
			e.write(new byte[] { 0x3E, 0, 0, 0, 0, (byte) 134 });
			e.writeInt(offset);
			e.writeShort(length);
			e.write(image, offset, length);
			byte[] padding = new byte[128 - length];
			Arrays.fill(padding, (byte) 0xFF);
			e.write(padding);
			assertArrayEquals(expected.toByteArray(), sent.get(1 + chunk));
		}
		// The closing frame has a header only, with body length 0.
		assertArrayEquals(new byte[] { 0x3F, 0, 0, 0, 0, 0 }, sent.get(4));
	}
}

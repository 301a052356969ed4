package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.jalrizo.mobile.commonlock.LockConnection;

/**
 * Test helper: a link to a lock over byte streams, joined as SttLockConnector joins its socket.
 * The lock's replies are queued beforehand, framed here from the wire format that BaseCommand
 * documents; the requests are kept and unframed the same way.
 */
public class InMemoryLockConnection implements LockConnection {
	private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
	private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
	private DataInputStream in;

	/**
	 * Queues a reply: u8 status, date 2024-03-05 14:07:09, u16 mV, s32 length, data; before the
	 * first request is read.
	 */
	public InMemoryLockConnection reply(int status, int milliVolts, byte... data) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.write(new byte[] { (byte) status, 24, 3, 5, 14, 7, 9 });
		out.writeShort(milliVolts);
		out.writeInt(data.length);
		out.write(data);
		replies.write(0xC0);
		int checksum = 0;
		for (byte b : body.toByteArray()) {
			escape(b & 0xff);
			checksum ^= b & 0xff;
		}
		escape(checksum);
		replies.write(0xC1);
		return this;
	}

	private void escape(int b) {
		if (b == 0xC0 || b == 0xC1 || b == 0x7D) {
			replies.write(0x7D);
			b ^= 0x20;
		}
		replies.write(b);
	}

	/**
	 * The bodies of the requests sent so far, one per frame, checksum checked and dropped.
	 */
	public List<byte[]> requests() {
		List<byte[]> bodies = new ArrayList<byte[]>();
		byte[] raw = requests.toByteArray();
		for (int i = 0; i < raw.length; i++) {
			if ((raw[i] & 0xff) != 0xC0) {
				throw new AssertionError("Request does not start with 0xC0 at " + i);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int checksum = 0;
			for (int b = raw[++i] & 0xff; b != 0xC1; b = raw[++i] & 0xff) {
				if (b == 0x7D) {
					b = (raw[++i] & 0xff) ^ 0x20;
				}
				body.write(b);
				checksum ^= b;
			}
			if (checksum != 0) {
				throw new AssertionError("Bad request checksum");
			}
			byte[] bytes = body.toByteArray();
			bodies.add(java.util.Arrays.copyOf(bytes, bytes.length - 1));
		}
		return bodies;
	}

	@Override
	public DataInputStream inputStream() {
		if (in == null) {
			in = new DataInputStream(new BaseCommand.FrameInputStream(new ByteArrayInputStream(replies.toByteArray())));
		}
		return in;
	}

	@Override
	public void writeRequest(BaseCommand command) throws IOException {
		command.writeFrame(requests);
	}

	@Override
	public void close() {
	}

	@Override
	public void reopenUpgrade() {
	}

	@Override
	public void reopenUpgradeAfterFail() {
	}
}

package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.dravavia.tesmobile.data.BatteryInfo;

/**
 * Base of the classic (RFCOMM) lock commands: writes a request, reads the reply, and keeps the
 * battery voltage the reply reported.
 *
 * <h3>Wire format</h3>
 * Integers are big-endian (java.io.DataOutputStream). "text" is a u16 length n followed by n
 * ASCII bytes (DataOutputStream.writeUTF). A date is 6 bytes in the phone's local time: year-2000,
 * month 1-12, day 1-31, hour 0-23, minute, second.
 *
 * <p><b>Frame</b>, both directions: 0xC0 (start), escaped(body, checksum), 0xC1 (end).
 * <ul>
 * <li>checksum: one byte, the XOR of all body bytes.</li>
 * <li>escaping: each 0xC0, 0xC1 or 0x7D in the body or the checksum goes out as 0x7D followed by
 * the byte XOR 0x20 (0xC0 = 7D E0, 0xC1 = 7D E1, 0x7D = 7D 5D).</li>
 * <li>a reader skips bytes before 0xC0; a checksum mismatch is an I/O error.</li>
 * </ul>
 *
 * <p><b>Request body</b> (app to lock), one frame per write, holding one or more records:
 * u8 command code, u8 more (1 when another record follows in the same body, else 0), s32 length n,
 * n bytes parameters. Login is the only command sent with a record after it: the command that
 * the lock runs once the login succeeds.
 *
 * <p><b>Reply body</b> (lock to app), one frame per reply: u8 status, date (the lock's clock),
 * u16 battery voltage in mV, s32 length n, n bytes data. Status 0 is success; any other status is
 * a failure, thrown as LockException(status), and its reply carries no data (n = 0) but for
 * GetLog's count. Status 7
 * means the battery is too weak (the app shows its bad-battery dialog). The lock must not use 70,
 * 71, 120 and 135, which the app gives its own failures. Voltage below 6500 mV counts as a low
 * battery, below 6100 mV as a bad one.
 *
 * <p><b>Commands</b> (code: parameters; reply data)
 * <ul>
 * <li>10 Login: date from, date to, date phone now, u8 1 when the phone's clock is set from the
 * server; reply data = the challenge (16 bytes). The reply's date must lie in [from, to), else the
 * app either gives up or sends Login again with a 15-minute period starting at the lock's date.
 * A new Login replaces the pending one.</li>
 * <li>11 ChallengeReply: MD2(16-byte lock key, challenge), 16 bytes. If the Login carried a
 * command, the lock runs it and sends that command's reply in place of its own; else a plain
 * reply. A wrong hash gets a failure status (4, say).</li>
 * <li>22 GetLog: none; data = u16 number of log entries, also on a failure status (0 then).</li>
 * <li>20 GetLogChunk: none; data = all entries, 16 bytes each: date, 6 bytes lock address, u8 event
 * type, u8 event parameter, 2 bytes zero.</li>
 * <li>30 GetConfiguration: none; data = u8 lock type (1 Standard, 2 Gate, 3 ASSA 2000, 4 4k,
 * 5 ACE), u8 mounted right 0/1, u8 sound enabled 0/1, text serial number.</li>
 * <li>31 SetConfiguration: the same 4 fields; plain reply.</li>
 * <li>32 GetExtendedConfiguration: none; data = s32 hard current boost time (20 on, 0 off),
 * s32 hold time at unlock in 1/100 s (0 or 65536 = default), s32 maximum unlock time of a gate;
 * -2 = not supported.</li>
 * <li>33 SetExtendedConfiguration: the same 3 fields; plain reply.</li>
 * <li>40 Lock, 41 Unlock: none; plain reply.</li>
 * <li>0x3C GetFirmwareVersion: none; data = text version.</li>
 * <li>0x3D Upgrade: text version, s32 image size, s32 checksum (the server's), u16 length m,
 * m bytes signature; plain reply.</li>
 * <li>0x3E WriteFirmware, once per 128-byte chunk: s32 offset, u16 chunk length L, L bytes image,
 * 128 - L bytes 0xFF (n is always 134); plain reply each.</li>
 * <li>0x3F Finalize: none; plain reply. The app then closes the link and connects again every 2 s
 * for up to 180 s, logs in (Login without a command, ChallengeReply, plain reply) and waits up to
 * 120 s for one more reply, the outcome of the upgrade (status 0 = installed).</li>
 * </ul>
 * Without a key the app opens an admin link: no Login; GetConfiguration comes first.
 */
public abstract class BaseCommand implements Command {
	private static final int SOF = 0xC0;
	private static final int EOF = 0xC1;
	private static final int ESC = 0x7D;

	/**
	 * -1 until a reply has reported the battery.
	 */
	private int lastBatteryStatus = -1;

	public void execute(TBDN tbdn, LockConnection connection) throws IOException {
		connection.writeRequest(this);
		handleResponse(tbdn, connection);
	}

	/**
	 * Reads a reply header, keeps its battery voltage and throws on a failure status. Subclasses
	 * that expect data read it from the connection's stream afterwards.
	 */
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		CommandResponse response = new CommandResponse(connection.inputStream());
		lastBatteryStatus = response.getBatteryStatus();
		response.throwLockExceptionIfStatusCodeWithError();
	}

	/**
	 * Writes this command's record (without framing).
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeByte(cmdId());
		out.writeByte(additionalCommandsIndicator());
		writeParamData(out);
	}

	protected void writeParamData(DataOutputStream out) throws IOException {
		byte[] paramData = getParamData();
		out.writeInt(paramData.length);
		out.write(paramData);
	}

	protected byte[] getParamData() throws IOException {
		return new byte[0];
	}

	/**
	 * 1 when another command's record follows this one, else 0.
	 */
	protected int additionalCommandsIndicator() {
		return 0;
	}

	public int lastBatteryStatus() {
		return lastBatteryStatus;
	}

	public boolean islowBattery() {
		return lastBatteryStatus != -1 && lastBatteryStatus < BatteryInfo.LOW_BATTERY_LEVEL;
	}

	public boolean isBadBattery() {
		return lastBatteryStatus != -1 && lastBatteryStatus < BatteryInfo.BAD_BATTERY_LEVEL;
	}

	/**
	 * Writes what writeToStream gives as one frame.
	 */
	public void writeFrame(OutputStream out) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeToStream(new DataOutputStream(body));
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(SOF);
		int checksum = 0;
		for (byte b : body.toByteArray()) {
			writeEscaped(frame, b & 0xff);
			checksum ^= b & 0xff;
		}
		writeEscaped(frame, checksum);
		frame.write(EOF);
		out.write(frame.toByteArray());
		out.flush();
	}

	private static void writeEscaped(OutputStream out, int b) throws IOException {
		if (b == SOF || b == EOF || b == ESC) {
			out.write(ESC);
			b ^= 0x20;
		}
		out.write(b);
	}

	/**
	 * Reads the lock's frames from a raw stream and hands out their bodies, one after the other.
	 */
	public static class FrameInputStream extends InputStream {
		private final InputStream in;
		private byte[] body = new byte[0];
		private int position;

		public FrameInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			while (position == body.length) {
				readFrame();
			}
			return body[position++] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			while (position == body.length) {
				readFrame();
			}
			int n = Math.min(len, body.length - position);
			System.arraycopy(body, position, b, off, n);
			position += n;
			return n;
		}

		private void readFrame() throws IOException {
			while (readByte() != SOF) {
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			// XOR over the body and its checksum byte is 0 when they match.
			int checksum = 0;
			for (int b = readByte(); b != EOF; b = readByte()) {
				if (b == ESC) {
					b = readByte() ^ 0x20;
				}
				frame.write(b);
				checksum ^= b;
			}
			byte[] bytes = frame.toByteArray();
			if (bytes.length == 0 || checksum != 0) {
				throw new IOException("Bad frame from lock");
			}
			body = Arrays.copyOf(bytes, bytes.length - 1);
			position = 0;
		}

		private int readByte() throws IOException {
			int b = in.read();
			if (b < 0) {
				throw new EOFException("Lock closed the connection");
			}
			return b;
		}
	}
}

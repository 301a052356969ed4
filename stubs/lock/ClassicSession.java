/*
 * ClassicSession: one RFCOMM connection to a classic stand-in lock (StandInLock), the lock's side.
 * A stand-in for a door lock device, for running and testing the app; not a real lock. It reads
 * the app's frames and answers them as the lock's state says, in the wire format described at the
 * top of se.jalrizo.mobile.lock.commands.BaseCommand, written here from that description.
 *
 * Commands that come without a login are answered too: the app's admin connection (a lock it has
 * no key for) sends them so. A stand-in cannot check the maker's firmware signature or checksum;
 * it takes an image whose chunks come in order and add up to the announced size.
 */
package lockstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.crypto.digests.MD2Digest;

final class ClassicSession {
	private static final int STATUS_OK = 0;
	private static final int STATUS_BAD_REQUEST = 2;
	private static final int STATUS_FAILED_LOGIN = 4;
	private static final int STATUS_BAD_BATTERY = 7;
	private static final int STATUS_BAD_FIRMWARE = 9;

	private static final int SOF = 0xC0;
	private static final int EOF = 0xC1;
	private static final int ESC = 0x7D;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int[] DATE_FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
	private static final int[] DATE_BASE = { 2000, -1, 0, 0, 0, 0 };

	private final StandInLock lock;
	private final InputStream in;
	private final OutputStream out;

	// The pending login: its challenge, key period and the command to run after it.
	private byte[] challenge;
	private long from;
	private long to;
	private Record appended;

	// The firmware upgrade under way on this connection.
	private String upgradeVersion;
	private ByteArrayOutputStream upgradeImage;
	private int upgradeSize;

	private static final class Record {
		final int code;
		final byte[] params;

		Record(int code, byte[] params) {
			this.code = code;
			this.params = params;
		}
	}

	ClassicSession(StandInLock lock, InputStream in, OutputStream out) {
		this.lock = lock;
		this.in = in;
		this.out = out;
	}

	/**
	 * Answers the app's requests until the link ends.
	 */
	void serve() throws IOException {
		for (List<Record> records = readFrame(); records != null; records = readFrame()) {
			Record first = records.get(0);
			if (first.code == 10) {
				login(first.params, records.size() > 1 ? records.get(1) : null);
			} else if (first.code == 11) {
				challengeReply(first.params);
			} else {
				answer(first.code, first.params);
			}
		}
	}

	private void login(byte[] params, Record command) throws IOException {
		DataInputStream p = new DataInputStream(new ByteArrayInputStream(params));
		from = readDate(p).getTime();
		to = readDate(p).getTime();
		appended = command;
		challenge = new byte[16];
		RANDOM.nextBytes(challenge);
		reply(STATUS_OK, challenge);
	}

	private void challengeReply(byte[] hash) throws IOException {
		boolean keyMatches = challenge != null && Arrays.equals(hash, md2(lock.key(), challenge));
		challenge = null;
		if (!lock.login(keyMatches, from, to)) {
			reply(STATUS_FAILED_LOGIN, failureData(appended == null ? 0 : appended.code));
		} else if (appended != null) {
			answer(appended.code, appended.params);
		} else {
			reply(STATUS_OK, new byte[0]);
			if (lock.takeUpgradeToReport()) {
				reply(STATUS_OK, new byte[0]);
			}
		}
		appended = null;
	}

	private void answer(int code, byte[] params) throws IOException {
		DataInputStream p = new DataInputStream(new ByteArrayInputStream(params));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		int status;
		try {
			status = answer(code, p, data);
		} catch (EOFException e) {
			status = STATUS_BAD_REQUEST;
		}
		reply(status, status == STATUS_OK ? bytes.toByteArray() : failureData(code));
	}

	/** A failure reply carries no data, but GetLog's carries its count, 0. */
	private static byte[] failureData(int code) {
		return code == 22 ? new byte[2] : new byte[0];
	}

	/**
	 * Runs a command and writes its reply data; returns the reply's status.
	 */
	private int answer(int code, DataInputStream p, DataOutputStream data) throws IOException {
		int status = STATUS_OK;
		switch (code) {
		case 22: // GetLog
			data.writeShort(Math.min(lock.log().size(), 0xFFFF));
			break;
		case 20: // GetLogChunk
			for (StandInLock.Event e : lock.log()) {
				writeDate(e.date, data);
				data.write(lock.addressBytes());
				data.writeByte(e.type);
				data.writeByte(e.param);
				data.writeShort(0);
			}
			break;
		case 30: // GetConfiguration
			data.writeByte(lock.lockType);
			data.writeByte(lock.isMountedRight() ? 1 : 0);
			data.writeByte(lock.isSoundEnabled() ? 1 : 0);
			data.writeUTF(lock.serialNumber);
			break;
		case 31: // SetConfiguration: the lock type and serial number stay the factory's
			p.readUnsignedByte();
			boolean right = p.readUnsignedByte() != 0;
			lock.configure(right, p.readUnsignedByte() != 0);
			break;
		case 32: // GetExtendedConfiguration
			data.writeInt(lock.hardCurrentBoostTime());
			data.writeInt(lock.holdTimeUnlock());
			data.writeInt(lock.maxTimeUnlock);
			break;
		case 33: // SetExtendedConfiguration
			int boost = p.readInt();
			lock.configureTimes(boost, p.readInt());
			break;
		case 40: // Lock
		case 41: // Unlock
			status = lock.operate(code == 40, false) ? STATUS_OK : STATUS_BAD_BATTERY;
			break;
		case 0x3C: // GetFirmwareVersion
			data.writeUTF(lock.firmwareVersion());
			break;
		case 0x3D: // Upgrade: version, size, checksum, signature
			upgradeVersion = p.readUTF();
			upgradeSize = p.readInt();
			upgradeImage = new ByteArrayOutputStream();
			status = upgradeSize > 0 ? STATUS_OK : STATUS_BAD_FIRMWARE;
			break;
		case 0x3E: // WriteFirmware: offset, length, chunk, padding
			status = writeChunk(p.readInt(), p.readUnsignedShort(), p);
			break;
		case 0x3F: // Finalize: a complete image is installed, and reported after the restart
			if (upgradeImage == null || upgradeImage.size() != upgradeSize) {
				status = STATUS_BAD_FIRMWARE;
			} else {
				lock.install(upgradeVersion, upgradeImage.toByteArray(), true);
			}
			upgradeImage = null;
			break;
		default:
			status = STATUS_BAD_REQUEST;
		}
		return status;
	}

	private int writeChunk(int offset, int length, DataInputStream p) throws IOException {
		if (upgradeImage == null || offset != upgradeImage.size() || offset + length > upgradeSize) {
			upgradeImage = null;
			return STATUS_BAD_FIRMWARE;
		}
		byte[] chunk = new byte[length];
		p.readFully(chunk);
		upgradeImage.write(chunk);
		return STATUS_OK;
	}

	/**
	 * Reply body: status, the lock's clock, battery voltage, data length, data.
	 */
	private void reply(int status, byte[] payload) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeByte(status);
		writeDate(lock.clock(), d);
		d.writeShort(lock.batteryMillivolts());
		d.writeInt(payload.length);
		d.write(payload);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(SOF);
		int checksum = 0;
		for (byte b : body.toByteArray()) {
			escape(frame, b & 0xFF);
			checksum ^= b & 0xFF;
		}
		escape(frame, checksum);
		frame.write(EOF);
		out.write(frame.toByteArray());
		out.flush();
	}

	private static void escape(OutputStream frame, int b) throws IOException {
		if (b == SOF || b == EOF || b == ESC) {
			frame.write(ESC);
			b ^= 0x20;
		}
		frame.write(b);
	}

	/**
	 * The records of the next sound frame, or null when the link has ended. A frame whose
	 * checksum fails is dropped, as a lock drops a garbled frame.
	 */
	private List<Record> readFrame() throws IOException {
		while (true) {
			int b;
			while ((b = in.read()) != SOF) {
				if (b < 0) {
					return null;
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int checksum = 0;
			while ((b = in.read()) != EOF) {
				if (b == ESC) {
					b = in.read() ^ 0x20;
				}
				if (b < 0) {
					return null;
				}
				body.write(b);
				checksum ^= b;
			}
			byte[] bytes = body.toByteArray();
			List<Record> records = bytes.length > 0 && checksum == 0 ? records(Arrays.copyOf(bytes, bytes.length - 1)) : null;
			if (records != null) {
				return records;
			}
		}
	}

	/**
	 * The records of a frame body, or null when it holds none or a broken one.
	 */
	private static List<Record> records(byte[] body) {
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
		List<Record> records = new ArrayList<Record>();
		try {
			boolean more = true;
			while (more && d.available() > 0) {
				int code = d.readUnsignedByte();
				more = d.readUnsignedByte() != 0;
				byte[] params = new byte[d.readInt()];
				d.readFully(params);
				records.add(new Record(code, params));
			}
		} catch (IOException | NegativeArraySizeException e) {
			return null;
		}
		return records.isEmpty() ? null : records;
	}

	/**
	 * 6 bytes in local time: year - 2000, month 1-12, day, hour, minute, second.
	 */
	private static void writeDate(Date date, DataOutputStream out) throws IOException {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		for (int i = 0; i < DATE_FIELDS.length; i++) {
			out.writeByte(c.get(DATE_FIELDS[i]) - DATE_BASE[i]);
		}
	}

	private static Date readDate(DataInputStream in) throws IOException {
		Calendar c = Calendar.getInstance();
		c.clear();
		for (int i = 0; i < DATE_FIELDS.length; i++) {
			c.set(DATE_FIELDS[i], in.readUnsignedByte() + DATE_BASE[i]);
		}
		return c.getTime();
	}

	private static byte[] md2(byte[] key, byte[] challenge) {
		MD2Digest digest = new MD2Digest();
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(key, 0, key.length);
		digest.update(challenge, 0, challenge.length);
		digest.doFinal(hash, 0);
		return hash;
	}
}

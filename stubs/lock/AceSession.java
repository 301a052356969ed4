/*
 * AceSession: one GATT connection to an ACE (BLE) stand-in lock (StandInLock), the lock's side.
 * A stand-in for a door lock device, for running and testing the app; not a real lock. It takes
 * the bytes the app writes to the lock's two characteristics and gives the lock's notifications,
 * as the lock's state says. The bytes are those that ble/LockChainActivity,
 * ble/FirmwareUpgradeActivity, ble/ConfigurationActivity and lockonly/AddLockFragment write and
 * read (integers little-endian):
 *
 * AUTH (login, challenge; the firmware stream in the bootloader)
 *   20 bytes u32 from, u32 to (UTC seconds), u32 phone time, 6 user id, u16 flags
 *       -> 16-byte challenge, or {1} when the lock's clock is outside [from, to)
 *   16 bytes = SHA-256(key, challenge) cut to 16 -> {0} logged in, {1} wrong key
 * DATA (commands; commands need no login, as the app's admin and calibration paths send them)
 *   {0, op, 0}  op 0 lock, 1 unlock, 2 calibrate
 *       -> {0, 3, status, battery state, temperature, warnings, u16 mV, u16 uAh used}
 *          status 0 done, 6 battery too weak
 *   {1, 0, u16 address} -> {1, 0, address, u16 value}   read setting (addresses 2..20)
 *   {1, 1, u16 address, u16 value} -> the same 6 bytes  write setting
 *   {1, 2} -> {1, 2, u32 time}   read clock, local seconds
 *   {1, 3, u32 time} -> the same 6 bytes   set clock
 *   {2, 0} -> {2, 0, battery state, temperature, u16 mV}; {2, 2} / {2, 4} / {2, 5} -> {2, sub,
 *       ASCII serial number / firmware version / build id (CRC-16 of the image, hex)}
 *   {5, 1, 6 address bytes} blacklist a phone, {5, 0} clear the blacklist -> {5, sub, 0};
 *       a malformed one -> {5, 5}
 *   {4, 0, 1} restart into the bootloader; the lock drops the link
 * Bootloader (after {4, 0, 1}, on the next connection)
 *   DATA {0, u32 size, u16 CRC} -> DATA {1}; then AUTH gets the image in pieces; when all of it
 *   has come -> DATA {2} (CRC matches) or {4}; DATA {1} commits: the lock installs the image,
 *   leaves the bootloader and drops the link. The stand-in takes as the new firmware version the
 *   printable ASCII text the image starts with, if any.
 */
package lockstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

final class AceSession {
	static final UUID AUTH = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID DATA = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int TEMPERATURE = 20;

	/** One notification: the characteristic and its new value. */
	static final class Reply {
		final UUID characteristic;
		final byte[] value;

		Reply(UUID characteristic, byte[] value) {
			this.characteristic = characteristic;
			this.value = value;
		}
	}

	private final StandInLock lock;
	private byte[] challenge;
	private long from;
	private long to;
	private boolean dropLink;
	private ByteArrayOutputStream image;
	private int imageSize;
	private int imageCrc;
	private boolean imageGood;

	AceSession(StandInLock lock) {
		this.lock = lock;
	}

	/**
	 * True once the lock has dropped the link (a restart).
	 */
	boolean dropsLink() {
		return dropLink;
	}

	/**
	 * What the lock notifies in answer to the bytes written to a characteristic.
	 */
	List<Reply> write(UUID characteristic, byte[] v) {
		List<Reply> replies = new ArrayList<Reply>();
		if (lock.inBootloader()) {
			bootloader(AUTH.equals(characteristic), v, replies);
		} else if (AUTH.equals(characteristic)) {
			authenticate(v, replies);
		} else if (v.length > 0) {
			command(v, replies);
		}
		return replies;
	}

	private void authenticate(byte[] v, List<Reply> replies) {
		if (v.length == 20) {
			from = u32(v, 0) * 1000;
			to = u32(v, 4) * 1000;
			if (lock.login(true, from, to)) {
				challenge = new byte[16];
				RANDOM.nextBytes(challenge);
				replies.add(new Reply(AUTH, challenge.clone()));
			} else {
				replies.add(new Reply(AUTH, new byte[] { 1 }));
			}
		} else if (v.length == 16 && challenge != null) {
			byte[] expected = Arrays.copyOf(sha256(lock.key(), challenge), 16);
			challenge = null;
			boolean ok = lock.login(Arrays.equals(v, expected), from, to);
			replies.add(new Reply(AUTH, new byte[] { (byte) (ok ? 0 : 1) }));
		}
	}

	private void command(byte[] v, List<Reply> replies) {
		int sub = v.length > 1 ? v[1] : -1;
		if (v[0] == 0 && v.length == 3 && sub >= 0 && sub <= 2) {
			boolean done = lock.operate(sub != 1, sub == 2);
			int mv = lock.batteryMillivolts();
			int used = lock.energyUsage();
			replies.add(new Reply(DATA, new byte[] { 0, 3, (byte) (done ? 0 : 6), (byte) lock.batteryState(),
					TEMPERATURE, 0, (byte) mv, (byte) (mv >> 8), (byte) used, (byte) (used >> 8) }));
		} else if (v[0] == 1) {
			settings(sub, v, replies);
		} else if (v[0] == 2) {
			byte[] value = generalValue(sub);
			if (value != null) {
				replies.add(new Reply(DATA, value));
			}
		} else if (v[0] == 4 && v.length == 3 && sub == 0 && v[2] == 1) {
			lock.setBootloader(true);
			dropLink = true;
		} else if (v[0] == 5) {
			if (sub == 1 && v.length == 8) {
				lock.blacklist(String.format("%02X:%02X:%02X:%02X:%02X:%02X", v[7], v[6], v[5], v[4], v[3], v[2]), true);
			} else if (sub == 0 && v.length == 2) {
				lock.blacklist(null, false);
			} else {
				replies.add(new Reply(DATA, new byte[] { 5, 5 }));
				return;
			}
			replies.add(new Reply(DATA, new byte[] { 5, (byte) sub, 0 }));
		}
	}

	private byte[] generalValue(int sub) {
		int mv = lock.batteryMillivolts();
		String text;
		switch (sub) {
		case 0:
			return new byte[] { 2, 0, (byte) lock.batteryState(), TEMPERATURE, (byte) mv, (byte) (mv >> 8) };
		case 2:
			text = lock.serialNumber;
			break;
		case 4:
			text = lock.firmwareVersion();
			break;
		case 5:
			byte[] installed = lock.firmwareImage();
			text = String.format("%04X", crc16(installed, installed.length));
			break;
		default:
			return null;
		}
		return concat(new byte[] { 2, (byte) sub }, text.getBytes(ASCII));
	}

	private void settings(int sub, byte[] v, List<Reply> replies) {
		TimeZone zone = TimeZone.getDefault();
		if (sub == 0 && v.length == 4) {
			int value = lock.setting(u16(v, 2));
			replies.add(new Reply(DATA, new byte[] { 1, 0, v[2], v[3], (byte) value, (byte) (value >> 8) }));
		} else if (sub == 1 && v.length == 6) {
			lock.setSetting(u16(v, 2), u16(v, 4));
			replies.add(new Reply(DATA, v.clone()));
		} else if (sub == 2 && v.length == 2) {
			long now = lock.clock().getTime();
			long local = (now + zone.getOffset(now)) / 1000;
			replies.add(new Reply(DATA, new byte[] { 1, 2, (byte) local, (byte) (local >> 8), (byte) (local >> 16), (byte) (local >> 24) }));
		} else if (sub == 3 && v.length == 6) {
			long local = u32(v, 2) * 1000;
			lock.timeSet(new Date(local - zone.getOffset(local)));
			replies.add(new Reply(DATA, v.clone()));
		}
	}

	private void bootloader(boolean stream, byte[] v, List<Reply> replies) {
		if (!stream && v.length == 7 && v[0] == 0) {
			imageSize = (int) u32(v, 1);
			imageCrc = u16(v, 5);
			image = new ByteArrayOutputStream();
			imageGood = false;
			replies.add(new Reply(DATA, new byte[] { 1 }));
		} else if (stream && image != null && image.size() < imageSize) {
			image.write(v, 0, v.length);
			if (image.size() >= imageSize) {
				imageGood = image.size() == imageSize && crc16(image.toByteArray(), imageSize) == imageCrc;
				replies.add(new Reply(DATA, new byte[] { (byte) (imageGood ? 2 : 4) }));
			}
		} else if (!stream && v.length == 1 && v[0] == 1) {
			if (imageGood) {
				byte[] installed = image.toByteArray();
				int n = 0;
				while (n < installed.length && installed[n] >= 0x20 && installed[n] < 0x7F) {
					n++;
				}
				lock.install(n > 0 ? new String(installed, 0, n, ASCII) : null, installed, false);
				lock.setBootloader(false);
				dropLink = true;
			} else {
				replies.add(new Reply(DATA, new byte[] { 4 }));
			}
		}
	}

	/**
	 * CRC-16, polynomial 0x1021, start 0, bits taken high first.
	 */
	static int crc16(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	private static byte[] sha256(byte[] key, byte[] challenge) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(key);
			return digest.digest(challenge);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static int u16(byte[] v, int i) {
		return (v[i] & 0xFF) | (v[i + 1] & 0xFF) << 8;
	}

	private static long u32(byte[] v, int i) {
		return u16(v, i) | (long) u16(v, i + 2) << 16;
	}
}

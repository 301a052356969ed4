/*
 * Runs LoginCommand with UnlockCommand or GetLogCommand, and GetConfigurationCommand alone,
 * against an InMemoryLockConnection. Replies are queued in order before each run. Each test checks
 * both the request bodies the commands wrote and the values they parsed from the replies. The
 * shared TBDN and phone helper put the phone's clock inside the key's validity period, so login
 * answers the lock's challenge itself and never asks the server.
 */
package se.jalrizo.mobile.lock.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import se.jalrizo.mobile.commonlock.LockConfiguration;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.commonlock.TBDN;

/**
 * The classic lock commands as Lock runs them, over an in-memory link whose replies are written
 * from the wire format in BaseCommand.
 */
public class LockCommandsTest {
	/**
	 * The 16-byte key placed in TBDN. The login test rebuilds the expected challenge answer from
	 * it.
	 */
	static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	/** Holds each byte that framing escapes. */
	static final byte[] CHALLENGE = { 0x7D, (byte) 0xC0, (byte) 0xC1, 0x20, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	/**
	 * Public so SttLockConnectorTest can log in with the same key and phone.
	 */
	public static final TBDN TBDN = new TBDN(date(2024, 3, 1, 0, 0, 0), date(2024, 4, 1, 0, 0, 0), "18:E2:88:01:02:03", KEY);
	public static final LoginCommand.LoginHelper PHONE = new LoginCommand.LoginHelper() {
		public Date getDate() {
			return date(2024, 3, 5, 14, 7, 0);
		}

		// Throws so that any run falling back to server authentication fails visibly instead of
		// passing with an invented answer.
		public byte[] doServerAuthentication(Date lockDate, byte[] challengeCode, TBDN tbdnWithoutHash) {
			throw new AssertionError("The lock's date lies in the key period");
		}

		public boolean isTimeSynchronizedWithServer() {
			return true;
		}
	};

	/**
	 * clear() zeroes every field, including milliseconds, so dates built here compare equal with
	 * equals(). The month is 1-based here and shifted to Calendar's 0-based month.
	 */
	static Date date(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTime();
	}

	@Test
	public void loginAnswersTheChallengeWithMd2AndTheLockUnlocks() throws Exception {
		// The first reply carries the challenge as its data, for the login. The second, with no
		// data, is the unlock's answer.
		InMemoryLockConnection lock = new InMemoryLockConnection().reply(0, 6593, CHALLENGE).reply(0, 6593);
		UnlockCommand unlock = new UnlockCommand();

		new LoginCommand(TBDN, PHONE, unlock, 1).execute(TBDN, lock);

		List<byte[]> sent = lock.requests();
		// Only two frames: the unlock record travels inside the login frame, followed by the
		// challenge answer.
		assertEquals(2, sent.size());
		// Login (more = 1, 19 bytes: from, to, phone now, synchronized) and the Unlock record after it
		assertArrayEquals(new byte[] { 10, 1, 0, 0, 0, 19, 24, 3, 1, 0, 0, 0, 24, 4, 1, 0, 0, 0, 24, 3, 5, 14, 7, 0, 1,
				41, 0, 0, 0, 0, 0 }, sent.get(0));
		// The answer is MD2 over KEY followed by CHALLENGE. Its body is a 6-byte header with type
		// 11 and length 16, then the 16-byte hash: 22 bytes.
		MessageDigest md2 = MessageDigest.getInstance("MD2");
		md2.update(KEY);
		byte[] hash = md2.digest(CHALLENGE);
		byte[] challengeReply = new byte[22];
		System.arraycopy(new byte[] { 11, 0, 0, 0, 0, 16 }, 0, challengeReply, 0, 6);
		System.arraycopy(hash, 0, challengeReply, 6, 16);
		assertArrayEquals(challengeReply, sent.get(1));
		// The millivolts come from the unlock's reply as queued. At 6593 mV the battery is not
		// reported low.
		assertEquals(6593, unlock.lastBatteryStatus());
		assertFalse(unlock.islowBattery());
	}

	@Test
	public void unlockRefusedByTheLockThrowsItsStatus() throws Exception {
		// The unlock's reply has status 7 and 6000 mV. The status must surface as the exception's
		// code, and the voltage must still be recorded.
		InMemoryLockConnection lock = new InMemoryLockConnection().reply(0, 6593, CHALLENGE).reply(7, 6000);
		UnlockCommand unlock = new UnlockCommand();
		try {
			new LoginCommand(TBDN, PHONE, unlock, 1).execute(TBDN, lock);
			fail();
		} catch (LockException e) {
			assertEquals(7, e.getCode());
		}
		// The battery state is kept even though the unlock threw.
		assertTrue(unlock.isBadBattery());
	}

	@Test
	public void getLogReadsTheEntriesOfTheLog() throws Exception {
		// Two 16-byte entries, each a 6-byte date, the lock's 6-byte address, an event type, an
		// "other" value and two more bytes. The first has event 2 and other 0; the second has
		// event 8 and other 2.
		byte[] entries = { 24, 3, 4, 8, 30, 0, 0x18, (byte) 0xE2, (byte) 0x88, 1, 2, 3, 2, 0, 0, 0,
				24, 3, 5, 14, 6, 59, 0x18, (byte) 0xE2, (byte) 0x88, 1, 2, 3, 8, 2, 0, 0 };
		// Three replies: the challenge for login, a two-byte reply 0, 2 matching the two entries
		// that follow, and the entries themselves.
		InMemoryLockConnection lock = new InMemoryLockConnection().reply(0, 6593, CHALLENGE).reply(0, 6593, (byte) 0, (byte) 2)
				.reply(0, 6593, entries);
		GetLogCommand getLog = new GetLogCommand();

		new LoginCommand(TBDN, PHONE, getLog, true).execute(TBDN, lock);

		// The third request, after login and the challenge answer, is GetLog with an empty body.
		assertArrayEquals(new byte[] { 20, 0, 0, 0, 0, 0 }, lock.requests().get(2));
		LogEntry[] log = getLog.logEntries();
		assertEquals(2, log.length);
		assertEquals(date(2024, 3, 4, 8, 30, 0), log[0].date());
		assertEquals(2, log[0].eventType());
		assertEquals(date(2024, 3, 5, 14, 6, 59), log[1].date());
		assertEquals(8, log[1].eventType());
		assertEquals(2, log[1].other());
	}

	@Test
	public void getConfigurationReadsTheLockSettings() throws Exception {
		// Data bytes as the asserts read them: lock type 2, mounted right 1, sound 0, then a
		// 16-bit length 6 and the six ASCII characters of the serial number.
		InMemoryLockConnection lock = new InMemoryLockConnection().reply(0, 6593, (byte) 2, (byte) 1, (byte) 0,
				(byte) 0, (byte) 6, (byte) 'S', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5');
		GetConfigurationCommand get = new GetConfigurationCommand();

		// Run without a login, so the first request is the GetConfiguration frame itself.
		get.execute(TBDN, lock);

		assertArrayEquals(new byte[] { 30, 0, 0, 0, 0, 0 }, lock.requests().get(0));
		LockConfiguration configuration = get.getConfiguration();
		assertEquals(2, configuration.getLockType());
		assertTrue(configuration.isMountedRight());
		assertFalse(configuration.isSoundEnabled());
		assertEquals("S12345", configuration.serialNumber());
	}
}

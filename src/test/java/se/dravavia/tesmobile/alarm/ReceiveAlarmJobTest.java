/*
 * Checks how a pushed alarm reaches the phone. With the alarm list open, the alarm is stored as
 * Unhandled with its service user, counted, rung and listed, and a wake lock is held for ten
 * seconds. With the app on the main screen, the alarm is counted and the main screen is brought
 * forward. A priority-1 alarm opens the alarm screen and the phone vibrates.
 */
package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import se.dravavia.tesmobile.core.MainActivity;

/** Receive alarm: an AlarmMessage post goes through Dm80Client, AlarmController and ApplicationState. */
public class ReceiveAlarmJobTest extends AlarmJobTestBase {

	@Test
	public void anAlarmIsStoredAckedRungAndListedWhileTheListIsOpen() throws Exception {
		loginBo();
		// A push for a service user the server does not know reaches nobody.
		console("alarm C9 2 Fall", "unknown consumer C9");
		console("alarm C3 2 Fall in the hall", "ack of push");

		assertTrue(host.screen(), shows("Greta Holm"));
		assertTrue(host.screen().contains("Fall in the hall"));
		assertEquals(1, host.app.session().getAlarmCount());
		assertEquals("Unhandled", stored("1").status);
		assertEquals("19281212-9012", stored("1").consumer.ssn);
		assertTrue(players.get(players.size() - 1).isPlaying());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Ten simulated seconds are enough for the wake lock to be released.
		host.advance(10000);
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void anAlarmElsewhereIsCountedAndPriorityOneOpensTheAlarmScreen() throws Exception {
		login("anna", "anna123", 0);
		console("alarm C1 2 Door open");
		// Before it acks the push, the app has asked Android to bring its main screen forward.
		for (long end = System.currentTimeMillis() + 20000; !server.lines().toString().contains("ack of push")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(MainActivity.class.getName(),
				shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(1, host.app.session().getAlarmCount());

		console("alarm C1 1 Fall", "alarm 2 for C1 priority 1 pushed");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.top() instanceof AlarmActivity));
		assertTrue(host.screen(), host.screen().contains("Karin Lund"));
		assertEquals(2, host.app.session().getAlarmCount());
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}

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
import se.dravavia.tesmobile.storage.AlarmInfoStorage;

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
		Alarm stored = new AlarmInfoStorage(host.app).getAlarmByAlarmNr("1");
		assertEquals("Unhandled", stored.status);
		assertEquals("19281212-9012", stored.consumer.ssn);
		assertTrue(players.get(players.size() - 1).isPlaying());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		host.advance(10000);
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void anAlarmElsewhereIsCountedAndPriorityOneOpensTheAlarmScreen() throws Exception {
		login("anna", "anna123", 0);
		console("alarm C1 2 Door open", "ack of push");
		assertTrue(host.waitFor(10000, () -> host.app.session().getAlarmCount() == 1));
		assertTrue(host.top() instanceof MainActivity);

		console("alarm C1 1 Fall", "alarm 2 for C1 priority 1 pushed");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.top() instanceof AlarmActivity));
		assertTrue(host.screen(), host.screen().contains("Karin Lund"));
		assertEquals(2, host.app.session().getAlarmCount());
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}

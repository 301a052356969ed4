package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import se.dravavia.tesmobile.R;

/**
 * Monitored alarms: an accepted alarm not yet signed is restored at the next login and reminded of
 * through ScheduleAlarmReceiver and SenderService until it is signed.
 */
public class MonitoredAlarmJobTest extends AlarmJobTestBase {

	@Test
	public void anAssignedAlarmIsRemindedOfUntilItIsSigned() throws Exception {
		// With a secondary DM80 each login fetches the alarm reasons (see loginBoInAlarmMode).
		secondaryDm80();
		login("anna", "anna123", 0);
		console("alarm C1 2 Fall in the kitchen", "ack of push 1000000");
		console("status 1 Assigned", "ack of push 1000001");
		logout();
		// The next login to her home-care team restores the alarm to the monitor.
		login("anna", "anna123", 0);

		ScheduledAlarm reminder = reminder();
		assertNotNull(reminder);
		int before = players.size();
		host.advance(30000);
		reminder.operation.send();
		assertTrue(host.waitFor(10000, () -> players.size() > before && reminder() != null
				&& reminder().triggerAtTime > reminder.triggerAtTime));

		// Signed on the alarm list of her alarm team, from its banner of ongoing alarms.
		logout();
		login("anna", "anna123", 1);
		host.top().findViewById(R.id.alarmnotification).performClick();
		host.serve();
		pick("Karin Lund");
		assertTrue(host.screen(), host.top() instanceof AlarmActivity);
		handleByButtons("Fall");
		assertTrue(serverSaid("post TaskMessage from anna: PersonKey/AlarmCode=A1001 AlarmNr=1"));
		assertNull(reminder());
	}

	/** The reminder that the monitor has armed, if any. */
	private ScheduledAlarm reminder() {
		AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
			if (a.operation != null
					&& AlarmMonitor.ACTION_SCHEDULE_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}
}

package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import se.dravavia.tesmobile.R;

/**
 * Monitored alarms: an accepted alarm not yet signed is restored at the next login and reminded of
 * through ScheduleAlarmReceiver and SenderService until it is signed.
 */
public class MonitoredAlarmJobTest extends AlarmJobTestBase {

	/**
	 * Anna's lock support is off: only a login after one to her alarm-only team fetches the alarm
	 * reasons (see loginBoInAlarmMode), and with lock support on Session.afterFirstLogin never
	 * reports such a login as done.
	 */
	@Override
	protected String seed(String xml) {
		return xml.replace("<AccessRights>3</AccessRights>",
				"<AccessRights>3</AccessRights><SttLockSupportEnabled>false</SttLockSupportEnabled>");
	}

	@Test
	public void anAssignedAlarmIsRemindedOfUntilItIsSigned() throws Exception {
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

		// Signed on the alarm list of her alarm team, from its banner of ongoing alarms, at the
		// second login there, which has the alarm reasons.
		logout();
		login("anna", "anna123", 1);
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
		return scheduled(AlarmMonitor.ACTION_SCHEDULE_ALARM);
	}
}

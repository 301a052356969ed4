package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.TeamSelectionActivity;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;

/**
 * The monitor as TeamSelectionActivity and Alarm use it: each team selection restores the taken
 * alarms again, yet each is monitored once, and the reminder stops only with the last one signed.
 * (MonitoredAlarmJobTest follows one alarm's reminder through ScheduleAlarmReceiver and
 * SenderService.)
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmMonitorTest {

	@Test
	public void restoredAlarmsAreMonitoredOnceAndRemindedOfUntilTheLastIsSigned() {
		Session session = ((ApplicationState) RuntimeEnvironment.getApplication()).session();
		User user = new User();
		user.name = "anna";
		session.saveUserInfo(user);
		take(session, "A-17", "19400101-1234");
		take(session, "A-18", "19380202-5678");

		TeamSelectionActivity teams = Robolectric.buildActivity(TeamSelectionActivity.class).setup().get();
		teams.loadOngoingAlarms();
		teams.loadOngoingAlarms();
		AlarmMonitor monitor = session.getAlarmMonitor();
		assertEquals(2, monitor.getMonitoredAlarms().size());
		assertEquals(1, reminders());

		monitor.getMonitoredAlarms().get(0).signAlarm("3", session, "Helped up");
		assertEquals(1, monitor.getMonitoredAlarms().size());
		assertEquals(1, reminders());
		monitor.getMonitoredAlarms().get(0).signAlarm("3", session, "Helped up");
		assertEquals(0, monitor.getMonitoredAlarms().size());
		assertEquals(0, reminders());
	}

	/** An alarm the user took before the app was restarted. */
	private static void take(Session session, String alarmNr, String ssn) {
		Alarm alarm = new Alarm();
		alarm.alarmNr = alarmNr;
		alarm.alarmCode = alarmNr;
		alarm.timeRegistered = new Date();
		alarm.consumer.ssn = ssn;
		alarm.setClientIndex(Dm80ClientsCommunicator.Dm80Index.PRIMARY);
		alarm.takeAlarm(session);
	}

	/** How many monitor reminders are armed. */
	private static int reminders() {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		int reminders = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			if (AlarmMonitor.ACTION_SCHEDULE_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				reminders++;
			}
		}
		return reminders;
	}
}

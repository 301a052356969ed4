package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import se.dravavia.tesmobile.service.SenderService;

/**
 * A taken alarm stays monitored from the team selection until it is signed, with the reminder
 * armed meanwhile: its broadcast reaches ScheduleAlarmReceiver, and SenderService's check arms
 * the next one while the alarm is open.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmMonitorTest {

	@Test
	public void takenAlarmIsRemindedOfUntilSigned() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Session session = ((ApplicationState) app).session();
		User user = new User();
		user.name = "anna";
		session.saveUserInfo(user);
		session.setloginInfo(true, false);
		// An alarm the user took before the app was restarted.
		Alarm taken = new Alarm();
		taken.alarmNr = "A-17";
		taken.alarmCode = "17";
		taken.timeRegistered = new Date();
		taken.consumer.ssn = "19400101-1234";
		taken.setClientIndex(Dm80ClientsCommunicator.Dm80Index.PRIMARY);
		taken.takeAlarm(session);

		TeamSelectionActivity teams = Robolectric.buildActivity(TeamSelectionActivity.class).setup().get();
		teams.loadOngoingAlarms();
		teams.loadOngoingAlarms();
		AlarmMonitor monitor = session.getAlarmMonitor();
		assertEquals(1, monitor.getMonitoredAlarms().size());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, reminders(alarms).size());

		// The reminder fires: the receiver hands it to SenderService, which arms the next one.
		shadowOf(app).clearStartedServices();
		alarms.fireAlarm(reminders(alarms).get(0));
		assertTrue(reminders(alarms).isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SenderService.HANDLE_ALARM, started.getAction());
		Robolectric.buildService(SenderService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 100 && reminders(alarms).isEmpty(); i++) {
			Thread.sleep(50);
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().contains("Sender")) { System.err.println("THREAD " + e.getKey()); for (StackTraceElement x : e.getValue()) System.err.println("   " + x); }
		assertEquals(1, reminders(alarms).size());
		monitor.getMonitoredAlarms().get(0).signAlarm("3", session, "Helped up");
		assertTrue(monitor.getMonitoredAlarms().isEmpty());
		assertTrue(reminders(alarms).isEmpty());
	}

	private static List<ShadowAlarmManager.ScheduledAlarm> reminders(ShadowAlarmManager alarms) {
		List<ShadowAlarmManager.ScheduledAlarm> reminders = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (AlarmMonitor.ACTION_SCHEDULE_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				reminders.add(alarm);
			}
		}
		return reminders;
	}
}

package se.dravavia.tesmobile.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.AlarmInfoStorage;
import se.dravavia.tesmobile.storage.DatabaseManager;

/**
 * Keeps the alarms the user has taken but not yet signed (the monitored alarms) and the finished
 * alarms, and loads alarms from the database. While monitored alarms are open, a reminder
 * broadcast ("se.dravavia.tesmobile.SCHEDULE_ALARM", served by ScheduleAlarmReceiver and
 * SenderService) comes every monitorReminderTimeout seconds and checkMonitoredAlarms plays the
 * reminder sound.
 */
public class AlarmMonitor {
	public static final String ACTION_SCHEDULE_ALARM = "se.dravavia.tesmobile.SCHEDULE_ALARM";

	private Session session;
	private final Vector<Alarm> monitoredAlarms = new Vector<Alarm>();
	private final Vector<Alarm> finishedAlarms = new Vector<Alarm>();

	public AlarmMonitor(Session session) {
		this.session = session;
	}

	public Vector<Alarm> getFinishedAlarms() {
		return finishedAlarms;
	}

	public Vector<Alarm> getMonitoredAlarms() {
		return monitoredAlarms;
	}

	/**
	 * Alarms of the logged-in user that are taken but not closed, oldest answer first.
	 */
	public Vector<Alarm> loadMonitoredAlarms() {
		return loadAlarms(null, null);
	}

	/**
	 * Alarms of the logged-in user with the given status, in the given SQL order.
	 */
	public Vector<Alarm> loadAlarmsWithStatus(String status, String orderBy) {
		return loadAlarms(status, orderBy);
	}

	/** A null status reads the monitored alarms. */
	private Vector<Alarm> loadAlarms(String status, String orderBy) {
		Vector<Alarm> alarms = new Vector<Alarm>();
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			AlarmInfoStorage storage = new AlarmInfoStorage(ApplicationState.getContext());
			if (status == null) {
				c = storage.getMonitoredAlarmsCursor(db);
			} else {
				c = storage.getAlarmsCursor(new String[] { status }, db, orderBy);
			}
			if (c.moveToFirst()) {
				do {
					Alarm alarm = storage.getSimpleAlarmFromCursor(c, db);
					if (alarm != null)
						alarms.add(alarm);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			EventLog.addError("AlarmMonitor: failed to load alarms", e);
		} finally {
			if (c != null)
				c.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		return alarms;
	}

	/**
	 * Adds the alarm to the monitored alarms (replacing one with the same number) and arms the
	 * reminder.
	 */
	public void monitor(Alarm alarm) {
		synchronized (monitoredAlarms) {
			removeAlarm(alarm);
			monitoredAlarms.add(alarm);
		}
		scheduleReminder();
	}

	/**
	 * Drops a signed alarm; the reminder stops with the last one.
	 */
	public void clearMontioredAlarm(Alarm alarm) {
		synchronized (monitoredAlarms) {
			removeAlarm(alarm);
			if (!monitoredAlarms.isEmpty())
				return;
		}
		cancelReminder();
	}

	/**
	 * Runs on each reminder: closed alarms are dropped, and while any monitored alarm is still open
	 * (and the user logged in) the reminder sound plays and the next reminder is armed.
	 */
	public void checkMonitoredAlarms() {
		boolean open;
		synchronized (monitoredAlarms) {
			for (int i = monitoredAlarms.size() - 1; i >= 0; i--) {
				String status = monitoredAlarms.get(i).status;
				if ("Completed".equals(status) || "Revoked".equals(status) || "Rejected".equals(status))
					monitoredAlarms.remove(i);
			}
			open = !monitoredAlarms.isEmpty();
		}
		if (open && session.isLoggedIn()) {
			EventLog.add("AlarmMonitor: " + monitoredAlarms.size() + " monitored alarms open");
			session.getAlarmController().playMonitoredAlarmSound();
			scheduleReminder();
		} else {
			cancelReminder();
		}
	}

	private void removeAlarm(Alarm alarm) {
		for (int i = monitoredAlarms.size() - 1; i >= 0; i--) {
			Alarm a = monitoredAlarms.get(i);
			if (a == alarm || (a.alarmNr != null && a.alarmNr.equals(alarm.alarmNr)))
				monitoredAlarms.remove(i);
		}
	}

	private PendingIntent reminderIntent(Context context) {
		Intent intent = new Intent(ACTION_SCHEDULE_ALARM).setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void scheduleReminder() {
		Context context = ApplicationState.getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long delay = session.getSettings().monitorReminderTimeout * 1000L;
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
				reminderIntent(context));
	}

	private void cancelReminder() {
		Context context = ApplicationState.getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(reminderIntent(context));
	}
}

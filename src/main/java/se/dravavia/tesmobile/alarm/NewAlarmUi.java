package se.dravavia.tesmobile.alarm;

/**
 * The user interface side of incoming alarms: AlarmController shows each new alarm through it and
 * reports status changes (such as a revoked alarm) to it.
 */
public interface NewAlarmUi {

	void showNewAlarm(Alarm alarm);

	void updateAlarmStatus(Alarm alarm);
}

package se.dravavia.tesmobile.alarm;

/**
 * Receives each new alarm that a DM80 client reads from the server.
 */
public interface NewAlarmListener {

	void onNewAlarm(Alarm alarm);
}

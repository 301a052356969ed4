package se.dravavia.tesmobile.alarm;

import se.dravavia.tesmobile.data.AlarmStatusMessage;

/**
 * Receives the alarm status messages that a DM80 client reads from the server.
 */
public interface AlarmStatusMessageListener {

	void onAlarmStatusMessage(AlarmStatusMessage alarmStatusMsg);
}

/*
 * Keeps static alarm-sound state: a timer, a timer task and a restart counter, with limits of 30
 * plays at 30-second intervals. stopAlarmSound cancels and clears the task, and any failure is
 * logged through EventLog. SoundClip constants name the kinds of sound.
 */
package se.dravavia.tesmobile.util;

import java.util.Timer;
import java.util.TimerTask;

import se.dravavia.tesmobile.log.EventLog;

public class SoundUtil {

	static final String PLAY_ERROR_MSG = "Failed to play sound.";
	static final String STOP_ERROR_MSG = "Failed to stop sound.";

	static final String ALARM_SOUND_FILE= "/snd/alarm.wav";

	static final int AUTO_RESTART_ALARM_SOUND_PERIOD = 30000;
	static final int AUTO_RESTART_ALARM_SOUND_MAX_PLAY_COUNT = 30;

	static TimerTask alarmSoundTimerTask;

	static Timer alarmSoundTimer;

	static int autoRestartAlarmSoundPlayCount;

	public class SoundClip 
	{
		public static final int IncomingVoiceAlarmSound = 0;
		public static final int IncomingTechnicalAlarmSound = 1;
		public static final int AutoRestartAlarmSound = 2;
	}

	public static void playAlarmSound(final int alarmSound) 
	{
	}

	/**
	 * Called to stop alarm sound.
	 */
	public static void stopAlarmSound() 
	{
		try 
		{
			cancelAlarmSoundTimerTask();
		} 
		catch (Exception ex) 
		{
			EventLog.addError(STOP_ERROR_MSG, ex);
		}
	}

	private static void cancelAlarmSoundTimerTask() {
		// Nulling the field after cancel makes repeated stop calls no-ops and lets a later task be
		// stored.
		if (alarmSoundTimerTask != null) {
			alarmSoundTimerTask.cancel();
			alarmSoundTimerTask = null;
		}
	}

}

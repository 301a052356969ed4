/*
 * Serializable report of a lock event: lock address, event, personnel, time, battery and lock
 * status, result and sensor readings, plus queue timing. Queue timing matches AlarmTaskMessage: a
 * monotonic stamp is set when queuing, and elapsed seconds are derived from it. The send time
 * defaults to now when it was never set or was lost through serialization.
 */
package se.dravavia.tesmobile.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;

import se.dravavia.tesmobile.util.CalendarUtil;

public class LockMessage implements Serializable {

	private static final long serialVersionUID = -5484152178608469472L;
	public static final int UNLOCK = 0;
	public static final int LOCK = 1;
	public String lockAddress;
	public int lockEvent;
	public String personnelId;
	public String time;
	public int batteryStatus;
	public int lockStatus;

	public static final int SUCCESS=0, FAILURE=1;
	/**
	 * Each -1 lies outside its code range (SUCCESS/FAILURE, BATTERY_CODE_*), and temprature uses
	 * -100, so these values show a field was never assigned.
	 */
	public int resultCode = -1;
	public int batteryCode = -1;
	public int currentDraw = -1;
	public int temprature = -100;
	public int warnings = 0;

	
	public static final int BATTERY_CHANGE = 2;
	
 
	/**
	 * BatteryInfo.getBatteryCode returns one of these three values.
	 */
	public static final int BATTERY_CODE_GOOD = 0;
	
	public static final int BATTERY_CODE_LOW = 1;
	
	public static final int BATTERY_CODE_CRITICAL = 2;
	
	/**
	 * Holds milliseconds from elapsedRealtime, and stays 0 until setWhenPutIntoQueueTime runs.
	 */
	private long timeWhenPutIntoQueue;
	private transient Date timeToSend;

	public LockMessage() {

	}


	public int getTimeSpentInQueue() {
		// A zero stamp means the message was never queued, so the result is 0 seconds.
		if (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0) {
			return 0;
		}
	// The result is in whole seconds. For example, stamped at 2000 ms with the clock now at 62999
	// ms gives 60999 / 1000 = 60.
	return (int) (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue) / 1000;
	}

	public void setWhenPutIntoQueueTime() {
		timeWhenPutIntoQueue = SystemClock.elapsedRealtime();
	}

	public Date getTimeWhenPutIntoQueue() {
		Date date = new Date(timeWhenPutIntoQueue);
		return date;
	}

	public void setTimeToSend(Date date) {
		timeToSend = date;
	}

	public Date getTimeToSend() {
		// Fixed on the first read, and because the field is transient it resets after
		// deserialization.
		if (timeToSend == null) {
			// If time to send is not set, assume it is sent now since we do not know when it
			// was sent
			timeToSend = CalendarUtil.getTime();
		}
		return timeToSend;
	}
}

/*
 * Bundles the fields recorded for an alarm (code, reason, time spent, operator, personnel, number,
 * presence method) and tracks the message's life in a send queue. setWhenPutIntoQueueTime stamps
 * the monotonic clock, and getTimeSpentInQueue measures whole seconds from that stamp.
 * getTimeToSend falls back to the current time when no send time was set. Transient fields are not
 * kept by Java serialization, so a restored message reads as not sent and gets a fresh send time.
 */
package se.dravavia.tesmobile.data;

import android.os.SystemClock;

import java.util.Date;

import se.dravavia.tesmobile.util.CalendarUtil;

public class AlarmTaskMessage implements TaskMessage
{
	private static final long	serialVersionUID			= 6841548775293749343L;
	public String				alarmCode;
	public String				alarmReasonID;
	public int					timeSpentOnAlarm;
	public String				operator;
	public String				personnelId;
	public String				alarmNr;
	public String				presenceVerificationMethod;

	/**
	 * Transient, so this is null after deserialization until getTimeToSend fills it in.
	 */
	private transient Date		timeToSend;
	/**
	 * Holds milliseconds from SystemClock.elapsedRealtime(), and 0 means the message was never
	 * queued. It is not transient, so the stamp survives serialization.
	 */
	private long				timeWhenPutIntoQueue;

	/**
	 * Defaults to false and is transient, so a message read back from storage starts as not sent.
	 */
	transient boolean			isSuccessfullySent;

	@Override
	public void markAsSuccessfullySent()
	{
		isSuccessfullySent = true;
	}

	@Override
	public boolean isSuccessfullySent()
	{
		return isSuccessfullySent;
	}
	
	@Override
	public int getTimeSpentInQueue()
	{
		// A zero stamp means setWhenPutIntoQueueTime never ran, so the method reports 0 rather
		// than the whole uptime.
		if (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0)
		{
			return 0;
		}
		// The cast binds before the division, so the millisecond difference becomes an int and is
		// then truncated to seconds. For example, stamped at 5000 with the clock now at 17500
		// gives 12500 / 1000 = 12.
		return (int) (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue) / 1000;
	}
	
	@Override
	public void setWhenPutIntoQueueTime()
	{
		timeWhenPutIntoQueue = SystemClock.elapsedRealtime();
	}
	
	@Override
	public Date getTimeWhenPutIntoQueue()
	{
		Date date = new Date(timeWhenPutIntoQueue);
		return date;
	}
	
	@Override
	public void setTimeToSend(Date date)
	{
		timeToSend = date;
	}

	@Override
	public Date getTimeToSend()
	{
		// The time is set lazily, so the first read fixes it and later reads return the same Date.
		if (timeToSend == null)
		{
			// If time to send is not set, assume it is sent now since we do not know when it
			// was sent
			timeToSend = CalendarUtil.getTime();
		}
		return timeToSend;
	}
	
	@Override
	public long getWhenPutInQueue()
	{
		return timeWhenPutIntoQueue;
	}
}

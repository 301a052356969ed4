/*
 * Queued message carrying a LogConsumer and the time it was queued. This one stamps wall-clock
 * epoch milliseconds, so getTimeWhenPutIntoQueue yields a real calendar date.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import se.dravavia.tesmobile.activity.LogConsumer;

public class LastusedLockUserMessage implements Serializable
{
	private static final long serialVersionUID = 6339400803732027637L;
	public LogConsumer consumer;

	private long timeWhenPutIntoQueue;

	public void setWhenPutIntoQueueTime()
	{
		timeWhenPutIntoQueue = Calendar.getInstance().getTimeInMillis();
	}	

	public Date getTimeWhenPutIntoQueue()
	{
		// Before setWhenPutIntoQueueTime runs, the stamp is 0, which gives the Unix epoch.
		Date date = new Date(timeWhenPutIntoQueue);
		return date;
	}

}

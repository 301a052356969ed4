/*
 * Serializable SMS job holding a phone number and lock information, with queue timing that works
 * like RequiredVisitData's plus a send time. The send time is transient, so after deserialization
 * it is null. On first read getTimeToSend fills it with CalendarUtil.getTime() and then keeps that
 * value.
 */
package se.dravavia.tesmobile.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;

import se.dravavia.tesmobile.util.CalendarUtil;

public class SmsInfoMessage implements Serializable {
    private static final long serialVersionUID = 6115186724649594083L;

    public String phoneNumber;
    public String mLockInfo;
    private transient Date timeToSend;
    private long timeWhenPutIntoQueue;

    public int getTimeSpentInQueue() {
        // A zero stamp means never queued and yields 0 seconds.
        int timeInQueue = (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0) ? 0
                : (int) (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue) / 1000;
        return timeInQueue;
    }

    public void setWhenPutIntoQueueTime() {
        timeWhenPutIntoQueue = SystemClock.elapsedRealtime();
    }

    public Date getTimeWhenPutIntoQueue() {
        Date date = new Date(timeWhenPutIntoQueue);
        return date;
    }

    public void setTimeToSend(Date date) {
        this.timeToSend = date;
    }

    public Date getTimeToSend() {
        if (null == timeToSend) {
            timeToSend = CalendarUtil.getTime();
        }
        return timeToSend;
    }
}

/*
 * Queued visit report implementing TaskMessage: public fields carry the visit's times, status,
 * identifiers, locks, services and note, while private fields track when it entered the queue and
 * when to send it. The sent flag and send time are transient, so a deserialized message reads as
 * unsent and picks a fresh send time on first request. The queue stamp is serialized.
 */
package se.dravavia.tesmobile.data;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import se.dravavia.tesmobile.util.CalendarUtil;

public class VisitTaskMessage implements TaskMessage {

  private static final long serialVersionUID = 2899205563526466709L;

  public Date visitStartTime;
  public Date visitStopTime;
  public String teamID;
  public int status;
  public String operator = "";
  public String ssn = "";
  public String exceptionGuid = "";
  public String visitId = "";
  public String btDeviceBatteryStatus;
  public Vector<LockInfo> locks;
  public ArrayList<String> performedServices;

  public String personnelId = "";
  public Date noteTime;
  public String presenceVerificationMethod = "";
  public String noteMessage = "";

  // Queue timings
  private long timeWhenPutIntoQueue;
  private transient Date timeToSend;

  /**
   * Set only by markAsSuccessfullySent; nothing here resets it to false.
   */
  transient boolean isSuccessfullySent;

  @Override
  public void markAsSuccessfullySent() {
    isSuccessfullySent = true;
  }

  @Override
  public boolean isSuccessfullySent() {
    return isSuccessfullySent;
  }

  @Override
  public String toString() {
    // hashCode is not overridden, so the prefix is the identity hash and differs between instances
    // with the same ssn and status.
    return new StringBuilder().append(hashCode()).append(":").append(ssn).append(":").append(status)
        .toString();
  }

  @Override
  public int getTimeSpentInQueue() {
    return (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0) ? 0
        : (int) (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue) / 1000;
  }

  @Override
  public void setWhenPutIntoQueueTime() {
    timeWhenPutIntoQueue = SystemClock.elapsedRealtime();
  }

  @Override
  public Date getTimeWhenPutIntoQueue() {
    return new Date(timeWhenPutIntoQueue);
  }

  /**
   * Returns the created visit id or the generated visit id.
   */
  public String getVisitId() {
    // A null or empty visitId falls back to the start time formatted by
    // CalendarUtil.getDateTimeString.
    return (visitId != null && !TextUtils.isEmpty(visitId))
        ? visitId
        : CalendarUtil.getDateTimeString(visitStartTime);
  }

  @Override
  public void setTimeToSend(Date date) {
    this.timeToSend = date;
  }

  @Override
  public Date getTimeToSend() {
    if (null == timeToSend) {
      timeToSend = CalendarUtil.getTime();
    }
    return timeToSend;
  }

  @Override
  public long getWhenPutInQueue() {
    // Raw boot-relative milliseconds; 0 means never stamped.
    return timeWhenPutIntoQueue;
  }
}

/*
 * Serializable bundle of a user, several item lists and a service list, plus a queue timestamp
 * taken from the boot-relative clock. setWhenPutIntoQueueTime stamps it and getTimeSpentInQueue
 * measures whole seconds since then.
 */
package se.dravavia.tesmobile.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class RequiredVisitData implements Serializable {
  private static final long serialVersionUID = -6853981611213385765L;

  public User user;
  public Vector<TesListItem> alarmReasons;
  public Vector<TesListItem> visitExceptionCancel;
  public Vector<TesListItem> visitExceptionMissed;
  public Vector<PersonnelActivity> plannedActivities;
  public ArrayList<Service> serviceList;
  /**
   * Transient, so it reads false after deserialization.
   */
  public transient boolean hasUnsavedChanges = false;
  private long timeWhenPutIntoQueue;

  /**
   * Returns 0 while never stamped. Otherwise the millisecond difference is cast to int and then
   * divided by 1000; for example, stamped at 5000 and read at 12500 gives 7.
   */
  public int getTimeSpentInQueue() {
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

}

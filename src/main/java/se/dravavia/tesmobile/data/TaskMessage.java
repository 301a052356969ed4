/*
 * Contract for messages held in a send queue: a sent flag, a queue-entry stamp with elapsed
 * seconds, a send time and the raw stamp.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;
import java.util.Date;

public interface TaskMessage extends Serializable {
  void markAsSuccessfullySent();

  boolean isSuccessfullySent();

  int getTimeSpentInQueue();

  void setWhenPutIntoQueueTime();

  Date getTimeWhenPutIntoQueue();

  void setTimeToSend(Date date);

  Date getTimeToSend();

  long getWhenPutInQueue();
}

/*
 * Holds the data of one alarm from a DM80 client and carries out its handling: taking, rejecting
 * and signing it. Each handling step stamps a time, sets the status and sends a post through the
 * session's Dm80ClientsCommunicator to the client index given by setClientIndex, so that index
 * should be set before those steps. takeAlarm and setAlarmStatus persist the alarm through
 * AlarmInfoStorage, and setAlarmStatus also tells the registered AlarmObservers the previous
 * status. setStatus, takeAlarm and reject change the status without notifying observers.
 */
package se.dravavia.tesmobile.alarm;

import java.util.Date;
import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.AlarmTaskMessage;
import se.dravavia.tesmobile.data.LatestAlarm;
import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.dm80.AlarmHandlingPost;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;
import se.dravavia.tesmobile.dm80.TaskMessagePost;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.AlarmInfoStorage;
import se.dravavia.tesmobile.util.CalendarUtil;
import se.dravavia.tesmobile.visit.Visit;

public class Alarm
{
    public String alarmNr, alarmCode, senderId, senderIpAddress, senderPort, personnel;

    public Date timeRegistered, timeAnswered, timeClosed, timeVisitStarted;
    public ServiceConsumer consumer = new ServiceConsumer();
    public Vector<Service> serviceList;
    public String message, callbackNumber = "", status, mOperator, alarmReasonID, nextVisitList;


    public String alarmColor = "#f3606c";
    public String description, reasonText, reasonId;

    // Interface for classes wanting to be notified when the alarm status is changed
    public interface AlarmObserver
    {
        void alarmStatusChanged(Alarm alarm, String previousStatus);
    }

    /**
     * Guarded by synchronizing on the vector itself in add and remove; notification iterates over
     * a copy.
     */
    private Vector<AlarmObserver> alarmStatusObservers = new Vector<AlarmObserver> ();

    public boolean IPACSenabled = false;

    public boolean voiceAlarm;

    public String presenceVerificationMethod;


    public interface TakeAlarmCallBack {
        void onFailureOrTimeout();
    }

    public Vector<LatestAlarm> latestAlarms;

    public boolean isVoiceAlarm() {
        return voiceAlarm;
    }

    public boolean alarmHandled = false;

    /**
     * Client that every handling post is sent to; null until setClientIndex is called.
     */
    private Dm80ClientsCommunicator.Dm80Index mClientIndex;

    public static final int PRIORITY_EXCLUSIVE = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_NORMAL = 3;
    public static final int PRIORITY_LOW = 4;

    /**
     * Priority values run from 1 (exclusive) to 4 (low); a new alarm starts at 2 (high).
     */
    public int priority = PRIORITY_HIGH;

    // A vector with performed services on the alarm.
    public Vector<Service> performedServices = new Vector<Service>();

    public Vector<Visit> latestVisits;

    public Vector<Visit> plannedVisits;

    // Holds the current state of the alarm (see constants below)
    public int alarmState = STATE_PRESENCE;

    // Predefined (optional) alarm state constants
    public final static int STATE_PRESENCE = 0;
    public final static int STATE_REASON = 1;
    public final static int STATE_ACTION = 2;
    public final static int STATE_ACKNOWLEDGE = 3;


    // Whether this alarm was received via DM80 (registered, but without a sender IP address).
    public boolean isDm80Alarm()
    {
        return this.senderIpAddress == null && this.timeRegistered != null;
    }

    public String getAlarmNr()
    {
        return alarmNr;
    }

    public String getOperator()
    {
        return mOperator;
    }

    public Date getTimeRegistered()
    {
        return timeRegistered;
    }

    public Date getTimeAcknowledged()
    {
        // timeClosed is stamped by signAlarm, so this stays null until the alarm is signed.
        return timeClosed;
    }

    public String getStatus()
    {
        return status;
    }

    // Returns the total time spent on the alarm, in seconds.
    public int getSecondsSpentOnAlarm()
    {
        // Returns 0 if either time is missing; for example, registered at 10:00:00 and closed at
        // 10:02:30 gives 150000 ms / 1000 = 150 seconds, with any remainder truncated.
        int timeSpent = 0;
        if(timeClosed != null && timeRegistered != null)
            timeSpent = (int)((timeClosed.getTime() - timeRegistered.getTime()) / 1000);
        return timeSpent;
    }

    public boolean isVisitStarted()
    {
        return timeVisitStarted != null;
    }


    public void store()
    {
        EventLog.add("Storing alarm.");
        AlarmInfoStorage ais = new AlarmInfoStorage(ApplicationState.getContext());
        ais.storeAlarmInfo(this);
    }

    public void removeFromStorage()
    {
        EventLog.add("Removing alarm.");
    }

    public void addAlarmObserver(Alarm.AlarmObserver observer)
    {
        synchronized(alarmStatusObservers)
        {
            // Duplicate check keeps an observer from being notified twice for one change.
            if(!alarmStatusObservers.contains(observer))
            {
                System.err.println("add observer"+ observer.toString());
                alarmStatusObservers.add(observer);
            }
        }
    }

    public void removeAlarmObserver(Alarm.AlarmObserver observer)
    {
        synchronized(alarmStatusObservers)
        {
            // Removing an observer that was never added does nothing.
            if(alarmStatusObservers.contains(observer))
                alarmStatusObservers.remove(observer);
        }
    }

    public void setAlarmStatus(String status)
    {
        // Captured before overwriting so observers receive both the old and the new status.
        String previousStatus = this.status;

        this.status = status;
        EventLog.add("AlarmStatusChanged: " + status);
        onAlarmStatusChanged(previousStatus);
        // Stored after observers run, so the saved record holds the new status and any fields the
        // observers changed.
        store();
    }

    public void setStatus(String status) {
        this.status = status;
        store();
    }

    private void onAlarmStatusChanged(String previousStatus)
    {
        // Iterating a copy lets an observer add or remove observers during its callback without
        // disturbing this loop.
        for(AlarmObserver observer : new Vector<AlarmObserver>(alarmStatusObservers))
        {
            System.err.println("alarmnr: " + this.alarmNr + "observer " + observer.toString());
            observer.alarmStatusChanged(this, previousStatus);
        }
    }

    public void reject(Session session)
    {
        EventLog.add("Rejecting alarm.");
        timeAnswered = CalendarUtil.getTime();
        // Set directly rather than through setAlarmStatus, so observers are not notified and the
        // alarm is not stored here.
        status = "Rejected";
        session.getDm80ClientsCommunicator().send(new AlarmHandlingPost(this, "Rejected"), mClientIndex);
    }

    public void signAlarm(String reasonID, Session session, String reasonText)
    {
        EventLog.add("Signing alarm.");

        // Reason and close time are set before setAlarmStatus so that observers and the stored
        // record see them, and before getSecondsSpentOnAlarm so the time spent can be computed.
        this.reasonText = reasonText;
        timeClosed = CalendarUtil.getTime();
        this.alarmReasonID = reasonID;
        this.setAlarmStatus("Completed");

        // Stops monitoring of this alarm once it is completed.
        session.getAlarmMonitor().clearMontioredAlarm(this);

        // The task message copies the signed alarm's fields, including the seconds spent, and is
        // sent to the same client index as the other posts.
        AlarmTaskMessage tm = new AlarmTaskMessage();
        tm.timeSpentOnAlarm = getSecondsSpentOnAlarm();
        tm.presenceVerificationMethod = presenceVerificationMethod;
        tm.operator = getOperator();
        tm.alarmCode = alarmCode;
        tm.alarmNr = alarmNr;

        tm.alarmReasonID = alarmReasonID;
        tm.personnelId = personnel;

        session.getDm80ClientsCommunicator().send(new TaskMessagePost(tm), mClientIndex);
    }

    public void takeAlarm(Session session)
    {
        EventLog.add("Taking alarm.");
        timeAnswered = CalendarUtil.getTime();
        status = "Accepted";
        // Stored before sending, so the Accepted state persists whatever the outcome of the post.
        this.store();
        // The empty onFailureOrTimeout override means a failed or timed-out send leaves the status
        // as Accepted.
        session.getDm80ClientsCommunicator().send(new AlarmHandlingPost(this, "Accepted") {
            @Override
            public void onFailureOrTimeout() {

            }
        }, mClientIndex);
    }

    public void setClientIndex(Dm80ClientsCommunicator.Dm80Index index)
    {
        mClientIndex = index;
    }


    public Dm80ClientsCommunicator.Dm80Index getClientIndex()
    {
        return mClientIndex;
    }
}

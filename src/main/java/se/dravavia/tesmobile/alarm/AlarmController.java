/*
 * Receives new alarms and alarm status messages, keeps one active entry per alarmNr, and alerts
 * the user with looping sound or a short vibration. onNewAlarm tags and registers the alarm,
 * attaches the shared observer, alerts, stores the alarm and hands it to the UI. Later status
 * messages update the matching alarm, and its observer collects completed alarms and forwards
 * revoked ones to the UI. The ring signal URI and main media player are static, and the URI is
 * persisted in the private file RingSignal. The reason list comes from a server request and is
 * cached in memory and file storage.
 */
package se.dravavia.tesmobile.alarm;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.AlarmReasonList;
import se.dravavia.tesmobile.data.AlarmStatusMessage;
import se.dravavia.tesmobile.data.DataResponse;
import se.dravavia.tesmobile.data.TesListItem;
import se.dravavia.tesmobile.dm80.ListRequest;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.AlarmInfoStorage;
import se.dravavia.tesmobile.storage.AlarmReasonListStorage;

public class AlarmController implements NewAlarmListener, AlarmStatusMessageListener
{
	/**
	 * Static so the static stopAlarmAlert can reach the player; isPlaying keeps a second alert
	 * from starting while one loops.
	 */
	private static MediaPlayer mp;
	private static MediaPlayer mpSound;
	private static boolean isPlaying = false; 

    // Default ringing time in seconds
	private static int ALARM_RINGER_MAX_TIME = 10;
	
	/**
	 * Filled by the thread the constructor starts. Until that finishes, or when no file exists,
	 * alerts use the bundled R.raw.alarm sound.
	 */
	private static Uri ringSignal = null;
	
	private Session session;
	NewAlarmUi newAlarmUi;
	private AlarmMonitor alarmMonitor;
	
	private Vector<Alarm> finishedAlarms;

    private Vector<TesListItem> reasonList;

    /**
     * Each method here that iterates or changes this list synchronizes on the Vector itself.
     */
    Vector<Alarm> mActiveAlarms;

	private Vibrator mVibrator;
	private static final int SILENT_ALARM_VIBRATOR_DURATION_MS = 200;
	private boolean mStopSoundAlert = false;
	
    AlarmInfoStorage mAlarmInfoStorage;

	private AlarmReasonListStorage storage = null;

	AlarmReasonList alarmReasonList = new AlarmReasonList();

    private boolean isIncommingAlarm = false;

    private boolean isAlarmHandled = false;

	/**
	 * Holds a TelephonyManager CALL_STATE value. Its default 0 equals CALL_STATE_IDLE, so the
	 * phone counts as idle until setTelephoneState is called.
	 */
	private int mTelephoneState;

	public boolean isAlarmHandled()
    {
        return isAlarmHandled;
    }
    
    public void setStopSoundAlert(boolean stop)
    {
        mStopSoundAlert = stop;
    }

    public void setAlarmHandled(boolean isAlarmHandled) {
        this.isAlarmHandled = isAlarmHandled;
    }

    public boolean isIncommingAlarm() {
        return isIncommingAlarm;
    }

    public void setIncommingAlarm(boolean isIncommingAlarm) {
        this.isIncommingAlarm = isIncommingAlarm;
    }

    public AlarmMonitor getAlarmMonitor() {
	    return alarmMonitor;
    }
    
    public Vector<TesListItem> getReasonList() {
	    // An empty cached list counts as not loaded, so every call retries file storage; when
	    // storage has no list, an empty Vector is returned.
	    if(reasonList == null || reasonList.size() == 0) {
	        if (getStorage().loadData().reasonList != null) {
	            EventLog.add("GET alarm reason list from file storage");
	            reasonList = getStorage().loadData().reasonList;
	        } else {
	            reasonList = new Vector<>();
	        }
	    }
    	return reasonList;
    }
    
    public void deletAlarmReasonListFile() {
    	getStorage().delete();
    }

    public void setActiveAlarm(Alarm alarm) {
        // Replaces any entry with the same alarmNr, so a repeated number leaves one entry, the
        // newest object, at the end.
        synchronized(mActiveAlarms) {
            Alarm includedAlarm = null;
            for(Alarm am : mActiveAlarms) {
                if(am.alarmNr.equals(alarm.alarmNr)) {
                    includedAlarm = am;
                    break;
                }
            }
            if(includedAlarm != null) {
                System.err.println("remove includedalarm: " + includedAlarm.alarmNr);
                mActiveAlarms.remove(includedAlarm);
            }
            mActiveAlarms.add(alarm);
            System.err.println("add alarm: " + alarm.alarmNr);
        }
    }

    /**
     * Matches through Alarm's equals, not by alarmNr as setActiveAlarm does.
     */
    public void removeFromAlarmList(Alarm alarm) {
        synchronized(mActiveAlarms) {
            mActiveAlarms.remove(alarm);
        }
    }

    // Get the AlarmReasonListStorage and if the storage has not been created, create a new one.
	private AlarmReasonListStorage getStorage() {
		if(storage == null)
			storage = new AlarmReasonListStorage();
		return storage;
	}

    /**
     * Parses the whole RingSignal file as one URI. Any failure, including a missing file, is
     * logged and yields null, which makes alerts use the bundled sound.
     */
    public Uri getSignalURI() {
        Uri signal = null;
        try {
            FileInputStream inputStream = ApplicationState.getContext().openFileInput("RingSignal");
            InputStream in = null;
            try {
                in = new BufferedInputStream(inputStream);
                byte[] bytes = new byte[in.available()];
                while (inputStream.read(bytes) > 0);
                String signalString = new String(bytes);
                signal = Uri.parse(signalString);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            EventLog.add("exception2: "+e);
        }
        if(signal != null)
            EventLog.add(signal.toString());

        return signal;
    }

	/*
	 * Constructor
	 */
	public AlarmController(Session session, NewAlarmUi alarmUi, Context context)
	{
		this.session = session;
		alarmMonitor = new AlarmMonitor(session);
		newAlarmUi = alarmUi;
		finishedAlarms = new Vector<>();
        mActiveAlarms = new Vector<>();
        mAlarmInfoStorage = new AlarmInfoStorage(context);

		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ringSignal = getSignalURI();
            }
        }).start();
	}

    /**
     * Request the alarm reason list and store the response.
     */
    public void requestReasonList() {
        // Only a response tagged TESList with value ALARM_REASON replaces the in-memory list and
        // persists it for getReasonList. Failure or timeout only logs, leaving the cached list
        // unchanged.
        session.getDm80ClientsCommunicator().send(new ListRequest("TESList", "Category", "ALARM_REASON") {
            @Override
            public void onResponse(Object data) {
                if (data != null) {
                    DataResponse resp = (DataResponse) data;

                    if (resp.getTag().equals("TESList") && resp.getValue().equals("ALARM_REASON")) {
                        EventLog.add("Got reasonlist.");
                        alarmReasonList.reasonList = (Vector<TesListItem>) resp.getDataList();
                        reasonList = alarmReasonList.reasonList;
                        getStorage().store(alarmReasonList);
                    }
                }
            }

            @Override
            public void onFailureOrTimeout() {
                EventLog.add("Failed to get reasonlist.");
            }

            public String toString() {
                return "AlarmReasonListRequest";
            }
        });
    }
	
	private Alarm currentAlarm;
	
 	/*
	 * Handle an incoming alarm
	 */
	public void onNewAlarm(Alarm alarm)
	{
		EventLog.add("Received alarm.");
		// Add personell infomation 
		String personnel = session.getPersonnelId();
		if(personnel.equals(""))
			alarm.personnel = session.getUserName();
		else
			alarm.personnel = personnel;
		
		alarm.mOperator = session.getUserName();
				
		currentAlarm = alarm;
		EventLog.add("Alarm nr: "+alarm.alarmNr+" Received alarm status: " + alarm.status);
		// The observer lets later status updates for this alarm reach finishedAlarms or the UI.
		currentAlarm.addAlarmObserver(alarmObserver);

        setActiveAlarm(currentAlarm);

		// currentAlarm must be set first, because playAlarmAlert reads its priority.
		playAlarmAlert(currentAlarm.isVoiceAlarm());
        alarm.store();

        this.isIncommingAlarm = true;
		newAlarmUi.showNewAlarm(alarm);
	}
	
	private Alarm.AlarmObserver alarmObserver = new Alarm.AlarmObserver()
	{
		// Other statuses are ignored.
		public void alarmStatusChanged(Alarm alarm, String previousStatus)
		{
			if("Completed".equals(alarm.status))
				finishedAlarms.addElement(alarm);
			else if("Revoked".equals(alarm.status))
			{
				newAlarmUi.updateAlarmStatus(alarm);		
			}
		}
	}; 
	
	
	/**
	 * Vibration still happens when the sound alert is stopped, because that check comes after the
	 * vibrate branch.
	 */
	private synchronized void playAlarmAlert(boolean voice)
	{
		// Vibrate instead of ringing for priority 1 alarms or when the phone is not idle.
		// No sound is played if the sound alert is stopped or already playing.
		if((currentAlarm.priority == Alarm.PRIORITY_EXCLUSIVE)||(mTelephoneState!=TelephonyManager.CALL_STATE_IDLE)) {
			playSilentAlert();
			return;
		}
		if (mStopSoundAlert) 
		{
    		return;
		}
		if(isPlaying) {
			return;
		}

		// Let's get the number of ringing seconds from setting
		if(voice)
			ALARM_RINGER_MAX_TIME = session.getSettings().NumberOfBeepVoiceAlarm;
		else
			ALARM_RINGER_MAX_TIME = session.getSettings().NumberOfBeepTechnicalAlarm;
		
		// Settings give seconds; e.g. a value of 10 posts the stop 10 * 1000 = 10000 ms later.
		// MediaPlayer.create returns null when it cannot play the URI, so a bad custom signal
		// falls back to the bundled sound. If that also fails, nothing plays and isPlaying stays
		// false.
		if (ringSignal != null) {
			mp = MediaPlayer.create(ApplicationState.getContext(), ringSignal);
		} else
			mp = MediaPlayer.create(ApplicationState.getContext(), R.raw.alarm);
		if (mp == null)
			mp = MediaPlayer.create(ApplicationState.getContext(), R.raw.alarm);
		if (mp == null)
			return;
		
		isPlaying = true;
	    mp.start();
	    mp.setLooping(true);
	    // The posted stop is what clears isPlaying, so the next alarm can ring only after it runs
	    // on the main looper.
	    Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAlarmAlert();
            }
        }, ALARM_RINGER_MAX_TIME * 1000);
	}
	
	/* Stop the media player */
	public static void stopAlarmAlert()
	{
		// isPlaying is cleared first, so a later alert is not blocked even if stop or release
		// throws; such exceptions are discarded.
		isPlaying = false;
		try {
			if(mp != null)	{
				mp.stop();
                mp.release();
				mp = null;
			}
		} catch(Exception e) {
			;
		}
	}
	
	public boolean isHandlingIncomingAlarm()
	{
		// Looks only at the latest alarm from onNewAlarm.
		return (currentAlarm != null && 
				("Assigned".equals(currentAlarm.status) ||
				 "Accepted".equals(currentAlarm.status))); 
	}

	public void onAlarmStatusMessage(AlarmStatusMessage alarmStatusMsg) {

        EventLog.add("Alarm nr: "+alarmStatusMsg.alarmNo+" Received alarm status: " + alarmStatusMsg.status);

        Alarm activeAlarm = null;
        synchronized(mActiveAlarms) {
            for(Alarm alarm : mActiveAlarms) {
                if(alarm.alarmNr.equals(alarmStatusMsg.alarmNo)) {
                    activeAlarm = alarm;
                    System.err.println("found active alarm");
                    break;
                }
            }
        }

        // A known alarm receives the new status, which notifies its observers. An unknown alarm is
        // handled only when Revoked: it is loaded from AlarmInfoStorage and given the observer so
        // the UI is told, and other statuses for unknown alarms are dropped.
        if(activeAlarm != null) {
            activeAlarm.setAlarmStatus(alarmStatusMsg.status);
        } else if(alarmStatusMsg.status.equals("Revoked")) {
            System.err.println("Tobe removed error +: " + alarmStatusMsg.alarmNo);
            Alarm toBeRemoved = mAlarmInfoStorage.getAlarmByAlarmNr(alarmStatusMsg.alarmNo);
            toBeRemoved.addAlarmObserver(alarmObserver);
            toBeRemoved.setAlarmStatus(alarmStatusMsg.status);
        }
	}

	/**
	 * Takes effect in memory at once and is persisted on a background thread; write errors are
	 * only logged.
	 */
	public static void setRingSignal(Uri signal)
    {
        AlarmController.ringSignal = signal;
        new Thread(new Runnable() {
            @Override
            public void run() {
                storeRingSignal();
            }
        }).start();
    }

    private static void storeRingSignal()
    {
        try {
            // The field is read when the thread runs, so the latest value is written. A null
            // signal deletes the file, so the next load returns null.
            Uri signal = AlarmController.ringSignal;
            if (signal == null) {
                ApplicationState.getContext().deleteFile("RingSignal");
                return;
            }
            FileOutputStream fos = ApplicationState.getContext().openFileOutput("RingSignal", Context.MODE_PRIVATE);
            try {
                fos.write(signal.toString().getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            EventLog.add("exception: "+e);
        }
    }

	public synchronized void playMonitoredAlarmSound() {
		// Only when idle: plays the bundled sound looping and stops it about one second later on a
		// separate thread.
		if(mTelephoneState==TelephonyManager.CALL_STATE_IDLE) {
			mpSound = MediaPlayer.create(ApplicationState.getContext(), R.raw.alarm);
			final MediaPlayer player = mpSound;
			mpSound.start();
			mpSound.setLooping(true);
			new Thread(new Runnable() {
				// run is synchronized because wait needs this object's monitor. mpSound is cleared
				// only if it still refers to this player, so a newer one started meanwhile is
				// kept.
				public synchronized void run() {
					try {
						if(player!=null) {
							this.wait(1000);
							player.stop();
							player.release();
							if(mpSound == player)
								mpSound = null;
						}
					} catch(InterruptedException e) {
						EventLog.addError("ringer error: "+e,e);
					} catch(Exception e) {
						EventLog.addError(" ringer error: "+e,e);
					}
				}
			}).start();
		}
	}
	
	public void setTelephoneState(int state) {
		mTelephoneState = state;
	}
	
	/*
   	   Play a vibration alarm 
   	*/
   	private void playSilentAlert()
   	{
   		mVibrator.vibrate(SILENT_ALARM_VIBRATOR_DURATION_MS);
   	}

}

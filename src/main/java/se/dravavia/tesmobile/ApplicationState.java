/*
 * Sets up process-wide state when the app starts: crash reporting, the database manager, a Session
 * whose alarm callback decides how each incoming alarm is shown, the background service, and two
 * addresses read from preferences. The callback wakes the screen with a wake lock, and the handler
 * releases it 10 seconds after the latest alarm. When the alarm list screen is showing, an alarm
 * goes to its fragment through a Messenger. Otherwise the alarm count rises and either
 * AlarmActivity or MainActivity may be started. A static reference set in onCreate backs
 * getContext and isDebuggable.
 */
package se.dravavia.tesmobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.alarm.AlarmActivity;
import se.dravavia.tesmobile.alarm.AlarmListFragment;
import se.dravavia.tesmobile.alarm.NewAlarmUi;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseHelper;
import se.dravavia.tesmobile.storage.DatabaseManager;

@ReportsCrashes(
        formKey = "", 
        formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY"
    )
public class ApplicationState extends Application {

	/**
	 * Wake lock shared by the alarm callback, which creates it, and the handler, which releases
	 * and clears it; null means no lock exists, so a new one is acquired only when none is
	 * present.
	 */
	PowerManager.WakeLock wl = null;
    /**
     * Created with the default constructor, so messages are handled on the looper of the thread
     * that constructs the application.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_RELEASE_WAKE_LOCK:
                    if (wl != null) {
                        EventLog.add("MSG_RELEASE_WAKE_LOCK");
                        try {
                            // Releasing a lock that is not held throws, so isHeld is checked
                            // first; wl is then cleared so the next alarm acquires a fresh lock.
                            if (wl.isHeld()) {
                                wl.release();
                            }
                            wl = null;
                        }catch(Exception e){
                            EventLog.add("exception: "+e);
                        }
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    public Session session() {
       return session;
    }
	
	private Session session;
	
	 @Override
	  public void onCreate() {
	    // ACRA is initialised before super.onCreate so crash reporting already covers the rest of
	    // startup.
	    ACRA.init(this);
	    super.onCreate();

        // Set before the database and session are created, so getContext returns this instance for
        // anything called during the rest of onCreate.
        ApplicationState.onlyInstance = this;

        DatabaseManager.initializeInstance(new DatabaseHelper(this));
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forces ViewConfiguration's private flag to false so the system treats the device as
            // having no hardware menu key; if the field is missing or inaccessible, the exception
            // is ignored and the default stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

	  session = new Session(new se.dravavia.tesmobile.alarm.NewAlarmUi() {
		  @Override
	       public void showNewAlarm(Alarm alarm) {
              // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time;
              // acquire has no timeout, so the handler message is what releases it.
              if (wl == null) {
                  PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                  wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ALARM");
                  wl.acquire();  //released by timer
              }
              if (mHandler!=null) {
                  // Removing any pending release before posting a new one restarts the 10000 ms
                  // countdown on each alarm: alarms at 0 s and 6 s release the lock at 16 s, not
                  // at 10 s.
                  mHandler.removeMessages(MSG_RELEASE_WAKE_LOCK);
                  Message msg = mHandler.obtainMessage(MSG_RELEASE_WAKE_LOCK);
                  mHandler.sendMessageDelayed(msg, 10000);
              }

              // When the list screen is showing, the alarm is only handed to its fragment: the
              // count is not raised and no activity is started; send failures are swallowed.
              if( session.isShowingAlarmListFragmentActivity() ) {
                  try {
                      final Messenger messenger = session.getAlarmListFragment().getMessenger();
                      Message msg = Message.obtain(null, AlarmListFragment.NEW_ALARM_ARIVED);
                      msg.obj = alarm;
                      messenger.send(msg);
                  }catch(Exception e){}
                  return;
              }

              session.setAlarmCount(session.getAlarmCount()+1);

             // Exclusive-priority alarms become the session's active alarm and open AlarmActivity
             // on top of its declared parent stack, so back navigation leads to that parent
             // instead of leaving the app.
             if (alarm.priority == Alarm.PRIORITY_EXCLUSIVE) { //PRIO ONE ALARMS
                   session.setActiveAlarm(alarm);
                   final Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

                   stackBuilder.addParentStack(AlarmActivity.class);
                   stackBuilder.addNextIntent(intent);
                   stackBuilder.startActivities();
                   return;
               }
               else if(!session.isAlarmActivityVisible()){
                   // MainActivity is started only when AlarmActivity is not visible; NEW_TASK is
                   // required because the start comes from the application context, not from an
                   // activity.
                   Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   getApplicationContext().startActivity(intent);
               }
	       }

            @Override
            public void updateAlarmStatus(Alarm alarm) {
                // Only a status of exactly "Revoked" has an effect; the count drops whether or not
                // the list screen is showing, and that screen, if open, also gets an ALARM_REVOKED
                // message.
                if ("Revoked".equals(alarm.status)) {
                    session.setAlarmCount(session.getAlarmCount() - 1);
                    if (session.isShowingAlarmListFragmentActivity()) {
                        try {
                            final Messenger messenger = session.getAlarmListFragment().getMessenger();
                            Message msg = Message.obtain(null, AlarmListFragment.ALARM_REVOKED);
                            msg.obj = alarm;
                            messenger.send(msg);
                        } catch (Exception e) {}
                    }
                }
            }
      }
        ,this);

          // Starts the background service by action, with setPackage limiting the intent to this
          // app's own package.
          final Intent serviceIntent = new Intent("stt.com.service.START");
          startService(serviceIntent.setPackage(getPackageName()));

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Each address comes from the default shared preferences, with the given default used when
	    // the key is unset.
	    session.getDm80ClientsCommunicator().setPrimaryAddress(prefs.getString("setting_dm80_1", ""));
	    session.getDm80ClientsCommunicator().setSecondaryAddress(prefs.getString("setting_dm80_2", ""));
}

    public static Context getContext() {
        return onlyInstance;
    }

    private static ApplicationState onlyInstance;

    private static final int MSG_RELEASE_WAKE_LOCK = 300;

    /**
     * Non-zero when the FLAG_DEBUGGABLE bit is set in this app's ApplicationInfo; relies on
     * onCreate having set the instance first.
     */
    public static boolean isDebuggable() {
        return ( 0 != ( getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }


}

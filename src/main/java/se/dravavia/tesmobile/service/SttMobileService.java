/*
 * Long-running foreground service that, while alive, registers broadcast receivers and phone-state
 * listeners and turns system events into Session actions. Wifi and mobile-data changes reconnect
 * the session or log in again to the primary and secondary DM80 clients, screen on and off times
 * are recorded, shutdown clears the stored login flags, call-state changes update the active
 * alarm's status, and app broadcasts trigger a re-login or a log upload. onCreate sets everything
 * up and then reconnects the stored session; onDestroy unregisters the same five receivers and
 * both listeners. All handlers share the Session from ApplicationState, and the call listener
 * keeps an off-hook flag across callbacks.
 */
package se.dravavia.tesmobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.dm80.AlarmHandlingPost;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.log.LogHandler;

/**
 * This class is our service used to receive the state of  the sim card, wifi and user screen.
 *
 */
public class SttMobileService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so get() returns null whenever the service is not
	 * running.
	 */
	static SttMobileService onlyInstance;
	/**
	 * Remembers that a call went off-hook so that the following IDLE state is treated as a
	 * finished call; an IDLE after ringing alone leaves alarms untouched.
	 */
	private boolean offhook = false;

	/**
	 * Preference file and key for the one-time login reset; the key defaults to true and is
	 * written false after the reset.
	 */
	private static final String PREF_VERSION_FIX = "versionfix";
	private static final String PREF_VALUE = "variabel";
	
	ApplicationState application;
	private WifiReceiver wifireceiver;
	private ScreenStatusReceiver screenReceiver;
	private ShutdownReceiver shutdownreceiver;
	private MailReceiver mailReceiver;
	private ConnectingReceiver connectingReceiver;
	private EndCallListener callListener;
	private SttPhoneStateListener phonelistener;
	StringBuilder statusValue = new StringBuilder();
	
	static SttMobileService get() {
		return onlyInstance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		onlyInstance = this;
		//application must be set before we get any incoming updates!!
		application = (ApplicationState)getApplication();
		wifireceiver = new WifiReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		// Each receiver registered here must be unregistered in onDestroy, or the registration
		// outlives the service.
		this.registerReceiver(wifireceiver, filter);
		
		shutdownreceiver = new ShutdownReceiver();
		this.registerReceiver(shutdownreceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
			
		callListener = new EndCallListener();
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		// Call-state changes go to EndCallListener, which updates the alarm controller and the
		// active alarm.
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		screenReceiver = new ScreenStatusReceiver();
		 IntentFilter screenFilter = new IntentFilter();
		 screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		 screenFilter.addAction(Intent.ACTION_SCREEN_ON);
	
		 this.registerReceiver(screenReceiver, screenFilter);
		 
		mailReceiver = new MailReceiver();		
		IntentFilter mailFilter = new IntentFilter();
		// Both app actions are handled by MailReceiver and start the same log upload.
		mailFilter.addAction("com.sttcondigi.com.Mail");
		mailFilter.addAction("com.sttcondigi.ble");
		this.registerReceiver(mailReceiver, mailFilter);
		
		connectingReceiver = new ConnectingReceiver();
		IntentFilter conFilter = new IntentFilter("com.sttcondigi.com.Connect");
		this.registerReceiver(connectingReceiver, conFilter);
		
		//one-time reset of the stored login info for version 3.2.0
		String version = null;
		// If the package lookup fails, version stays null and the reset is skipped.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The reset runs only when versionName is exactly "3.2.0" and the flag is still true, so
		// later onCreate calls on the same install skip it.
		if (version != null && version.equals("3.2.0")) {
			SharedPreferences settings = getSharedPreferences(PREF_VERSION_FIX, 0);
			boolean value = settings.getBoolean(PREF_VALUE, true);
			if(value){
				application.session().storeLogginInfo(false, false);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(PREF_VALUE, false);
				editor.commit();
			}			
		}
		
		//Reconnect the stored session
		application.session().reconnectSession();
		
		phonelistener = new SttPhoneStateListener();
		TelephonyManager phonemanager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		phonemanager.listen(phonelistener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}
	
	  @Override  
	    public int onStartCommand(Intent intent, int flags, int startId) {  
	        Log.i("LocalService", "Received start id " + startId + ": " + intent);          
	        NotificationManager mNotificationManager =
	                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        int icon = R.drawable.t_bar_new;
	        CharSequence tickerText = "";
	        long when = 0;

	        Context context = getApplicationContext();
	        CharSequence contentTitle = getString(R.string.app_name);
	        CharSequence contentText = "";
	        Intent notificationIntent = new Intent(this, LoginActivity.class);
	        // Tapping the service's notification opens the login screen.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	        Notification notification = new Notification(icon, tickerText, when);

	        notification.setLatestEventInfo(context, contentTitle,
		                           contentText, contentIntent);
	        // The same id 1 is used for notify and startForeground, so a single notification marks
	        // the service as running in the foreground.
	        mNotificationManager.notify(1, notification);
	        startForeground(1, notification);
	        
	        // We want this service to continue running until it is explicitly  
	        // stopped, so return sticky.  
	        return START_STICKY;  
	    }
	
	void handleStart(Intent intent, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
	}

	@Override
	public void onDestroy() {
		onlyInstance = null;
		// Unregisters exactly the receivers registered in onCreate and stops both phone listeners
		// by re-listening with LISTEN_NONE.
		unregisterReceiver(wifireceiver);
		unregisterReceiver(shutdownreceiver);
		unregisterReceiver(screenReceiver);
		unregisterReceiver(mailReceiver);
		unregisterReceiver(connectingReceiver);
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
		telephonyManager.listen(phonelistener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Class for clients to access. Because we know this service always runs in the same process
	 * as its clients, we don't deal with IPC
	 */
    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, which only works for clients in the same process.
         */
        public SttMobileService getService() {
            return SttMobileService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    private final IBinder mBinder = new LocalBinder();
	
	private class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
				intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			}else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Acts only when wifi becomes connected while mobile data is not; with mobile data
				// up, the data-connection listener handles reconnection instead.
				if (info.isConnected()) {
					//we have established connection to a wifi
					ConnectivityManager cmb = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					android.net.NetworkInfo mMobile = cmb.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					
					if (mMobile != null && !mMobile.isConnected()) {				
						// If the session does not consider internet available, a full reconnect is
						// done and the per-client checks below are skipped.
						if (!application.session().internetConnected) {
							application.session().reconnectSession();
							return;
						}
						//If we get here, we are not connected to Dm80 servers, but have an internet connection
						if (!application.session().getDm80ClientsCommunicator().isConnected()) {
							// Each client is connected only if its stored login flag is set and it
							// is not already connected; for example, with only the primary flag
							// set, only PRIMARY is connected.
							if (application.session().getPrimaryLogginInfo() && !application.session().getDm80ClientsCommunicator().getConnectionStatus(Dm80Index.PRIMARY)) {
								application.session().getDm80ClientsCommunicator().connect(Dm80Index.PRIMARY);
							}
							if (application.session().getSecondaryLogginInfo() && !application.session().getDm80ClientsCommunicator().getConnectionStatus(Dm80Index.SECONDARY)) {
								application.session().getDm80ClientsCommunicator().connect(Dm80Index.SECONDARY);
							}
						}
					}
				}
			}
	    }		
	}
	
	private class ScreenStatusReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// elapsedRealtime counts from boot including deep sleep, so the stored times are
				// unaffected by changes to the wall clock.
				application.session().setOffTime(SystemClock.elapsedRealtime());
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				application.session().setOnTime(SystemClock.elapsedRealtime());
			}

		}
	}
	
	private class ShutdownReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
				// Stores both login flags as false, then blocks this receiver for two seconds
				// before returning.
				application.session().storeLogginInfo(false, false);
				try {
				      Thread.sleep(2000);
				    } catch (InterruptedException e) {
				      e.printStackTrace();
				    }
		}
	}

	
	private class SttPhoneStateListener extends PhoneStateListener {

	    @Override
	    public void onDataConnectionStateChanged(int state, int networkType) {
	        switch (state) {
	        case TelephonyManager.DATA_DISCONNECTED:
	        		// Losing mobile data matters only when wifi is also down; then the session is
	        		// marked offline.
	        		android.net.ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					android.net.NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					boolean isConnected = mWifi.isConnected();
					if(!isConnected){
						application.session().internetConnected = false;
						//disconnect from the remote system only in alarm mode
						if(application.session().getSettings().isAlarmMode() && application.session().getDm80ClientsCommunicator().isConnected()){
							application.session().getDm80ClientsCommunicator().disconnect();
						}
					}
	        	break;
	        case TelephonyManager.DATA_CONNECTED:
	        	// Regained mobile data is handled only in alarm mode: if the session already has
	        	// internet, any missing clients are connected with the same flag checks as the
	        	// wifi receiver, otherwise the whole session is reconnected.
	        	if(application.session().getSettings().isAlarmMode()){
	        		if(application.session().internetConnected){  
		        		//if we already have connection to remote system then dont try to log on again
		        		if(!application.session().getDm80ClientsCommunicator().isConnected()){
							if (application.session().getPrimaryLogginInfo() && !application.session().getDm80ClientsCommunicator().getConnectionStatus(Dm80Index.PRIMARY)) {
								EventLog.add("*****************************connect************************");
								application.session().getDm80ClientsCommunicator().connect(Dm80Index.PRIMARY);
							}
							if (application.session().getSecondaryLogginInfo() && !application.session().getDm80ClientsCommunicator().getConnectionStatus(Dm80Index.SECONDARY)) {
								application.session().getDm80ClientsCommunicator().connect(Dm80Index.SECONDARY);
							}
						}
	        		}else
	        			application.session().reconnectSession();
	        	}
	        		
	        	break;
	        default:
	        	break;
	        }
	    }
	}
	
	private class ConnectingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, and any value other than PRIMARY's ordinal leads to the
			// secondary login.
			int client = intent.getIntExtra("DM80Client", 0);
			//log in again on the client given by the broadcast
	    	if(client == Dm80Index.PRIMARY.ordinal()){
	    		application.session().loginUserAgain();
	    	} 
	    	else { 	    			
	    		application.session().loginUserToSecondaryDm80();
	    	}
		}
		
	}
	
	private class MailReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// The connection check and log upload run on a new thread because onReceive runs on
			// the main thread; each broadcast starts its own thread.
			Thread thread = new Thread(new Runnable() {
			    @Override
			    public void run() {
			   
					if(application.session().checkInternetConnection()){
						LogHandler.sendBLELogToPhone(application.session().getDm80ClientsCommunicator(),context);
					}
						
			    }
			});
	
			thread.start(); 
		}
	}

	private class EndCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			//the alarm controller must be aware of the current telephone state
			application.session().getAlarmController().setTelephoneState(state);
			// Going off-hook marks the active alarm as "CallAnswered" and sets the flag checked on
			// the next IDLE.
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				Alarm alarm = application.session().getActiveAlarm();
	    		if(alarm != null)
	    			alarm.setAlarmStatus("CallAnswered");
				offhook = true;
			}
			// Example: RINGING, then OFFHOOK, then IDLE gives "CallAnswered" and then
			// "CallFinished", or for an IPACS alarm it sends an "IPACSCallFinished" post to the
			// alarm's own client index first; a revoked alarm keeps its status.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (offhook == true) {
					offhook = false;
					Alarm alarm = application.session().getActiveAlarm();
			    	if(alarm != null && !alarm.status.equals("Revoked")){
						if(alarm.IPACSenabled){
							application.session().getDm80ClientsCommunicator().send(new AlarmHandlingPost(alarm, "IPACSCallFinished"), alarm.getClientIndex());
							alarm.setAlarmStatus("IPACSCallFinished");
						}
						else
							alarm.setAlarmStatus("CallFinished");
			    	}
				}
			}
		}
	}
}

/*
 * Runs start requests one at a time on the IntentService worker thread and dispatches each by its
 * action to the Session held by ApplicationState. The alarm action asks the alarm monitor to check
 * monitored alarms, the keep-alive action first checks the mobile internet connection and wakes
 * the phone if it is down before sending a keep-alive, and the send-data action sends buffered
 * data through the offline communicator when connected. Requests arriving while the application or
 * its session is null are dropped without work.
 */
package se.dravavia.tesmobile.service;

import android.app.IntentService;
import android.content.Intent;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.log.EventLog;

/**
 * This class handle schedule alarm and keep alive message requests from broadcast receivers.
 * 
 */
public class SenderService extends IntentService {

	/**
	 * Action strings used by the receivers in this app to start the service; they set the package
	 * explicitly so only this app's service receives them.
	 */
	public static final String HANDLE_ALARM = "stt.com.senderservice.SCEDULE_ALARM";
	public static final String HANDLE_KEEPALIVE = "stt.com.senderservice.SEND_KEEPALIVE";
	public static final String HANDLE_SEND_MESSAGE_DATA = "stt.com.senderservice.SEND_MESSAGE_DATA";

	
	@Override
	public void onCreate() {
		super.onCreate();

	}

	public SenderService() {
		// The name given to IntentService's worker thread.
		super("SenderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		EventLog.add("++++++++GOT message");
		final ApplicationState application = (ApplicationState)getApplication();
		EventLog.add("++++++++GOT message++++++++++++++");
		if (intent.getAction().equals(HANDLE_ALARM)) {
			if (application != null && application.session() != null) {
				EventLog.add("Service checkMonitoredAlarms");
				application.session().getAlarmMonitor().checkMonitoredAlarms();
			}
		} else if (intent.getAction().equals(HANDLE_KEEPALIVE)) {
			if (application != null && application.session() != null) {
				EventLog.add("Sending keep alive");
				// A failed connection check only wakes the phone; the keep-alive is still sent in
				// both cases.
				boolean ret = application.session().checkInternetConnection();				
				EventLog.add("Is Mobile Internet connected: " + ret);
				if (!ret) {
					application.session().wakePhone();									
				}
				//Send keep alive message to DM80 server
				application.session().getDm80ClientsCommunicator().sendKeepAlive();				
			}
		} else if (intent.getAction().equals(HANDLE_SEND_MESSAGE_DATA)) {
			// The offline communicator must exist, otherwise the request is ignored like a missing
			// session.
			if (application != null && application.session() != null && application.session().getDm80ClientsCommunicatorOffline() != null) {
				EventLog.add("sendDataWhenNotConnected");
				// Without a connection nothing is sent now; the work is passed back to the
				// session's sendDataIntent instead.
				if(application.session().checkInternetConnection())
					application.session().getDm80ClientsCommunicatorOffline().sendDataWhenNotConnected();
				else
					application.session().sendDataIntent();
			}
		}
	}
}

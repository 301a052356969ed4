/*
 * Handles incoming SMS broadcasts and treats each message whose whole body equals one of a fixed
 * set of command words, ignoring case, as a remote command. A match stops the ordered broadcast
 * from reaching lower-priority receivers and runs one action on the shared Session: wipe the
 * stored data and login and show the login screen, turn the log off or on, send the log, reset the
 * upgrade state, or reply with the stored login and logout times. Replies go back by SMS only when
 * the sender's address is known.
 */
package se.dravavia.tesmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.Date;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.util.CalendarUtil;

/**
 * Receive sms text from remote user
 * 
 */
public class SMSReceiver extends BroadcastReceiver {

	/**
	 * Only broadcasts with this action are handled; any other action returns at once.
	 */
	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";	
	/**
	 * Command words are compared against the entire body after lower-casing both sides, so
	 * "sttturnofflog" matches but "SttTurnOffLog now" does not.
	 */
	private static final String SMS_TEXT = "SttDeletePersonInfo";
	private static final String SMS_TURNOFF_LOG = "SttTurnOffLog";
	private static final String SMS_RESET_UPDATE = "SttResetUpdate";
	private static final String SMS_TURNON_LOG = "SttTurnOnLog";
	private static final String SMS_GET_LOG = "SttGetLogFromPhone";
	private static final String SMS_GET_LOGINOUT_INFO = "SttGetLoginoutinfo";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null || !intent.getAction().equals(SMS_ACTION)) {
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		// The "pdus" extra holds one byte array per message part, and each part is parsed and
		// compared on its own, so a command split across parts never matches.
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		// The cast requires the app's application class to be ApplicationState; the Session it
		// returns is shared by all commands below.
		ApplicationState application = (ApplicationState) context.getApplicationContext();
		Session session = application.session();
		SmsMessage[] messages = new SmsMessage[pdus.length];
		if (messages == null) {
			return;
		}
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}
		for (SmsMessage message : messages) {
			if (message != null && message.getMessageBody() != null) {
				if (message.getMessageBody().toLowerCase()
						.equals(SMS_TEXT.toLowerCase())) {
					// Stops this ordered broadcast here so later receivers do not get the command
					// text.
					abortBroadcast();
					session.deleteDataBase();						
					session.deleteLoginInfo();
					// The login screen is started from a receiver context, which has no task of
					// its own, so FLAG_ACTIVITY_NEW_TASK is required.
					Intent dialogIntent = new Intent(context, LoginActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(dialogIntent);				
					// Sends "OK" back to the sender once the database and login info have been
					// deleted.
					SmsManager sman = SmsManager.getDefault();
					if(message.getOriginatingAddress() != null)
						sman.sendTextMessage(message.getOriginatingAddress(), null, "OK", null, null);
				}else if(message.getMessageBody().toLowerCase()
						.equals(SMS_TURNOFF_LOG.toLowerCase())){
					abortBroadcast();
					session.cancelLog();
				}else if(message.getMessageBody().toLowerCase()
						.equals(SMS_TURNON_LOG.toLowerCase())){
					abortBroadcast();
					session.turnonLog();
				}
				else if(message.getMessageBody().toLowerCase()
						.equals(SMS_GET_LOG.toLowerCase())){
					abortBroadcast();
					session.sendlog();
				}else if(message.getMessageBody().toLowerCase()
						.equals(SMS_RESET_UPDATE.toLowerCase())){
					abortBroadcast();
					Session.resetUpgradeAction();
				}else if(message.getMessageBody().toLowerCase()
						.equals(SMS_GET_LOGINOUT_INFO.toLowerCase())){
					abortBroadcast();
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
					// A stored time of 0 means none was saved and is reported as "empty" instead
					// of being formatted as a date.
					Long intime = p.getLong("logginTime",0L);
					Long outtime = p.getLong("logoutTime",0L);
					String inTime = "empty";
					if(intime != 0)
						inTime = CalendarUtil.getFormattedDateTime(new Date(intime));
					String outTime = "empty";
					if(outtime != 0)
						outTime = CalendarUtil.getFormattedDateTime(new Date(outtime));
					
					// Example reply: "LoginTid: <formatted login> LogoutTime: empty" when only a
					// login time is stored.
					SmsManager sman = SmsManager.getDefault();
					if(message.getOriginatingAddress() != null)
						sman.sendTextMessage(message.getOriginatingAddress(), null, "LoginTid: " + inTime + "  LogoutTime: " + outTime, null, null);
				}
			}
		}
	}
}

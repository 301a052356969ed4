/*
 * Sets up Android NFC foreground dispatch for an activity: the mode given at construction picks
 * which activity, if any, receives tag intents while this activity is in front. enableForeground
 * builds that intent, wraps it in a PendingIntent and registers it with the default adapter.
 * disableForeground unregisters the dispatch. Calls are expected in pairs around the activity's
 * foreground period.
 */
package se.dravavia.tesmobile.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import se.dravavia.tesmobile.activity.TagRegistrationActivity;
import se.dravavia.tesmobile.alarm.AlarmActivity;
import se.dravavia.tesmobile.log.EventLog;

public class NfcIntentHandler {

	/**
	 * Mode values passed as openclass. Only the alarm and register modes build an intent, so modes
	 * 0 and 1 leave dispatch off.
	 */
	public static int INTENT_NFC_TAG_VIEWER = 0;
	public static int INTENT_VISIT_ACTIVITY = 1;
	public static int INTENT_ALARM_ACTIVITY = 2;
	public static int INTENT_REGISTER_NFC_TAG = 3;

	private Activity mActivity;
	private int mOpenClass;
	private NfcAdapter mNfcAdapter;	
	private PendingIntent mPendingIntent;	
	
	public NfcIntentHandler(Activity activity, int openclass) {
		mOpenClass = openclass;
		mActivity = activity;
		// Null on devices without NFC. enableForeground then throws inside its try and logs the
		// error, and disableForeground skips the call.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());		 
	}	
	
	public static String[][] getTechListArray() {
		// Each inner array is one alternative, so a tag offering any one of these four
		// technologies matches.
		String[][] techListArray = new String[][] { 
				new String[] { NfcF.class.getName() },
				new String[] { NfcA.class.getName() }, 
				new String[] { NfcB.class.getName() },
				new String[] { NfcV.class.getName() } };
		
		return techListArray;
	}
	
	public void enableForeground() {
		
		Intent intent = null;
		try {
			
			if (mOpenClass == INTENT_VISIT_ACTIVITY) 
			{				
				// No foreground dispatch for the visit activity
			}
			else if (mOpenClass == INTENT_ALARM_ACTIVITY) 
			{								
				intent = new Intent(mActivity, AlarmActivity.class);
				// Asks the alarm activity to load its deviation view when a tag arrives.
				intent.putExtra("LoadAvikkelse", true);
				// CLEAR_TOP with SINGLE_TOP delivers the tag to an existing instance through
				// onNewIntent instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			else if (mOpenClass == INTENT_REGISTER_NFC_TAG) 
			{				
				intent = new Intent(mActivity, TagRegistrationActivity.class);				
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			
	
			if(intent != null) {
				mPendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// Null intent filters together with the tech list limits dispatch to tags using
				// the listed technologies.
				mNfcAdapter.enableForegroundDispatch(mActivity, mPendingIntent, null, getTechListArray());
			}
			
		} catch (Exception e) {
			EventLog.addError("NFC error:", e);
		}
	}

	public void disableForeground() {
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(mActivity);
		}
	}
	
}

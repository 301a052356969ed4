package se.dravavia.tesmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * This receiver receives boot completed actions from the Android System. We want to start
 * the stt service after boot is completed.
 * 
 */
public class BootReceiver extends BroadcastReceiver {
	private static final String PREF_LOGIN_FILE = "logginfile";
	private static final String PREF_LOGIN_PRIMARY = "loggedinprim";
	private static final String PREF_LOGIN_SECONDARY = "loggedinsec";
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		//need to set this after shutdown, otherwise we will not login again when service restarts 
		SharedPreferences settings = context.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_LOGIN_PRIMARY, false);
		editor.putBoolean(PREF_LOGIN_SECONDARY, false);
		editor.commit();
		
		Intent startservice = new Intent("stt.com.service.START");
		context.startService(startservice.setPackage(context.getPackageName()));
	}

}

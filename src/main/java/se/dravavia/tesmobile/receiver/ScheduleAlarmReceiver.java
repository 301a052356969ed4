package se.dravavia.tesmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.dravavia.tesmobile.service.SenderService;

/**
 * This class starts the senderservice that schedule alarm monitor task on stt phone if stt app is active. 
 * 
 */
public class ScheduleAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		
		//Start SenderService class		
		Intent sendIntent = new Intent(SenderService.HANDLE_ALARM);				
		context.startService(sendIntent.setPackage(context.getPackageName()));		
	}
}

package se.dravavia.tesmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.dravavia.tesmobile.service.SenderService;

/**
 * This class starts the senderservice that send keep alive message to DM80 server.
 * 
 */
public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		
		//Start SenderService class		
		Intent sendIntent = new Intent(SenderService.HANDLE_KEEPALIVE);				
		context.startService(sendIntent.setPackage(context.getPackageName()));		
	}
}

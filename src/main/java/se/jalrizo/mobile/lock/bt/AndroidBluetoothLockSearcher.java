/*
 * Runs a classic Bluetooth discovery and reports each device it finds to a LockSearchEventListener
 * as a BluetoothDeviceInfo. searchForLocks checks that an adapter exists and is switched on, then
 * registers the shared receiver for found-device and discovery-finished broadcasts and starts
 * discovery. The receiver turns each found device into a lock report. When discovery finishes, it
 * stops discovery, unregisters itself and reports completion. The receiver reads the listener
 * field when each broadcast arrives, so setEventListener changes where later results go.
 */
package se.jalrizo.mobile.lock.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.LockSearcher;
import se.jalrizo.mobile.lock.util.Log;
import se.dravavia.tesmobile.log.EventLog;

public class AndroidBluetoothLockSearcher implements LockSearcher {
	private LockSearchEventListener eventListener;
	private BluetoothAdapter btAdapter;
	/**
	 * Codes passed to onSearchFailed: 2 when the device has no adapter, 3 when the adapter is
	 * switched off.
	 */
	private static final int BT_NOT_SUPPORTED = 2;
	private static final int BT_NOT_ACTIVATED = 3;
	/**
	 * Markers looked for inside a found device's name to set its battery status.
	 */
	private static final String BATTERY_NORMAL = "nSTT";
	private static final String BATTERY_LOW = "lSTT";
	public static final String RFCOMM = "3";
	public static final String L2CAP = "00000100";
	private Context context;
	
	public AndroidBluetoothLockSearcher(Context context,
			LockSearchEventListener eventListener) throws LockException {
		super();
		this.eventListener = eventListener;
		this.context = context;
	}
	public void setEventListener(LockSearchEventListener eventListener) {
		this.eventListener = eventListener;
	}
	@Override
	public void searchForLocks(int timoutMs) throws IOException, LockException {
		Log.debug("Starting Bluetooth search...");
		// The adapter is looked up on each search and kept in a field, because the receiver uses
		// it to cancel discovery when the search ends.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (btAdapter == null) {
	    	// No return is needed here, because the else branch holds the whole search.
	    	eventListener.onSearchFailed(BT_NOT_SUPPORTED);
			
			EventLog.add("Bluetooth not supported");
			
	    }
	    else
	    {
	    	if (!btAdapter.isEnabled()) {
	    		eventListener.onSearchFailed(BT_NOT_ACTIVATED);
	    		EventLog.add("Bluetooth not activated");
	    		return;
	    	    
	    	}
	    	// The results come on this search's own thread, where the listener ends the search.
	    	Handler handler = new Handler();
	    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    	// The same receiver is registered under two filters, so the single unregisterReceiver
	    	// call in the finished branch removes both.
	    	context.registerReceiver(mReceiver, filter, null, handler);
	    	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    	context.registerReceiver(mReceiver, filter, null, handler);
	    	
	    	// A discovery that is already running is cancelled first, so startDiscovery begins a
	    	// fresh one.
	    	if(btAdapter.isDiscovering())
	    		btAdapter.cancelDiscovery();
			btAdapter.startDiscovery();
	    }
	}

	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            
	            EventLog.add("ACTION_FOUND");
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            BluetoothDeviceInfo foundLock = new BluetoothDeviceInfo();
	            if(device !=null) {
	            // The null check guards only the battery markers. A name with neither marker, or
	            // no name at all, leaves the status unset, and the address is still reported for
	            // every non-null device.
	            if(device.getName()!=null)
	            	if(device.getName().contains(BATTERY_NORMAL))
	            		foundLock.setBatterySatus("Normal");
	            	else if (device.getName().contains(BATTERY_LOW))
	            		foundLock.setBatterySatus("Low");
	                foundLock.setAddress(device.getAddress());
	                eventListener.onLockFound(foundLock);
	            }
	            else
	            	EventLog.add("The device found is null"); 
	            
	        }
	        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
	        	try{
	        		// Discovery is cancelled and the receiver removed before the listener hears of
	        		// completion, so no further found-device broadcasts reach this receiver.
	        		btAdapter.cancelDiscovery();
	        		context.unregisterReceiver(this);
	            eventListener.onSearchCompleted();
	        	}catch(Exception e){}
	        }
	    }
	};
	
	@Override
	public void cancel() {
		
	

	}

}

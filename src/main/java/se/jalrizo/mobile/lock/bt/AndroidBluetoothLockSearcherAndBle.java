/*
 * Searches for locks first with a Bluetooth Low Energy scan and then, if that finds no BLE lock,
 * with a classic discovery, reporting each hit to a LockSearchEventListener. On devices with the
 * BLE feature, searchForLocks starts the LE scan and posts a timed message to mHandler. When that
 * message fires, the scan stops and either the search completes or classic discovery begins with
 * its own timed stop message. mHandler, mReceiver and mLeScanCallback share the adapter, the
 * listener and the bleAdminFound flag, which the LE callback sets and the handler reads. Devices
 * without the BLE feature go straight to classic discovery.
 */
package se.jalrizo.mobile.lock.bt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.LockSearcher;
import se.jalrizo.mobile.lock.util.Log;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.log.EventLog;

@SuppressLint("NewApi")
@TargetApi(18)
public class AndroidBluetoothLockSearcherAndBle implements LockSearcher {
	private LockSearchEventListener eventListener;
	private BluetoothAdapter btAdapter;
	/**
	 * Codes passed to onSearchFailed. The values 4 and 5 below are mHandler message kinds, not
	 * failure codes.
	 */
	private static final int BT_NOT_SUPPORTED = 2;
	private static final int BT_NOT_ACTIVATED = 3;
	private static final int CANCEL_DISCOVERY = 4;
	private static final int CANCEL_OLD_BLE_DISCOVERY = 5;
	private static final String BATTERY_NORMAL = "nSTT";
	private static final String BATTERY_LOW = "lSTT";
	public static final String RFCOMM = "3";
	public static final String L2CAP = "00000100";
	private Context context;
	/**
	 * Milliseconds the LE scan runs before CANCEL_DISCOVERY fires, and that classic discovery runs
	 * before CANCEL_OLD_BLE_DISCOVERY fires.
	 */
	private static final long SCAN_PERIOD = 5000;
	private static final long SCAN_PERIOD_OLD_BLE = 8000;
	/**
	 * Set by the LE callback on a matching advertisement and never cleared in this class, so once
	 * it is true every later search by the same object ends after its LE scan.
	 */
	private boolean bleAdminFound = false;	
	
	
	public AndroidBluetoothLockSearcherAndBle(Context context,
			LockSearchEventListener eventListener) throws LockException {
		super();
		this.eventListener = eventListener;
		this.context = context;
		   // The adapter is chosen once, here. It comes through BluetoothManager when the BLE
		   // feature is present, otherwise from the default adapter, which may be null on a device
		   // without Bluetooth.
		   if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		        final BluetoothManager bluetoothManager =
		                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		        btAdapter = bluetoothManager.getAdapter();
		   } else
			   btAdapter = BluetoothAdapter.getDefaultAdapter();
		      
	}
	public void setEventListener(LockSearchEventListener eventListener) {
		this.eventListener = eventListener;
	}
	@Override
	public void searchForLocks(int timoutMs) throws IOException, LockException {
		Log.debug("Starting Bluetooth search...");
		
	    if (btAdapter == null) {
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
	    	
	    	// This is the same feature check the constructor makes, so the adapter source and the
	    	// scan type always agree.
	    	if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {    	
	    	 scanLeDevice(true);
	    	}
	    	else
	    		startBTdiscovery();
	
	    }
	}
	
	private void startBTdiscovery(){
    	// The results come on mHandler's thread, the search's own, where the listener ends the search.
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    	context.registerReceiver(mReceiver, filter, null, mHandler);
    	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	context.registerReceiver(mReceiver, filter, null, mHandler);
    	
    	if(btAdapter.isDiscovering())
    		btAdapter.cancelDiscovery();
    	// Classic discovery can end either through the discovery-finished broadcast or through
    	// this message 8 seconds later. Both paths stop discovery and report completion.
    	Message msg = mHandler.obtainMessage(CANCEL_OLD_BLE_DISCOVERY);
        mHandler.sendMessageDelayed(msg, SCAN_PERIOD_OLD_BLE);
		btAdapter.startDiscovery();
		
	}
	
	/**
	 * Built in a field initializer, so it binds to the Looper of the thread that constructs the
	 * searcher, and handleMessage runs on that thread.
	 */
	Handler mHandler = new Handler(){
public void handleMessage(android.os.Message msg) {
			
			switch(msg.what){
				
			case CANCEL_DISCOVERY:
					 // Stops the scan started by scanLeDevice. It must be passed the same callback
					 // object that was given to startLeScan.
					 btAdapter.stopLeScan(mLeScanCallback);
					 EventLog.add("CANCEL_DISCOVERY");
					 // If a BLE lock was seen, the search ends here. Otherwise classic discovery
					 // follows after a half-second pause, which blocks this handler's thread.
					 if(bleAdminFound)
						 eventListener.onSearchCompleted();
					 else {
						try{
							 Thread.sleep(500);
							}catch(Exception e){}
						 startBTdiscovery();
					 }
					 
				    break;
			case CANCEL_OLD_BLE_DISCOVERY:
				  if(mReceiver !=null){
					  try{
				       // Unregistering throws if the discovery-finished branch has already removed
				       // the receiver. That exception is ignored, so discovery is still cancelled
				       // and completion still reported.
				       context.unregisterReceiver(mReceiver);
					  }catch(Exception e){}
				    }
				    btAdapter.cancelDiscovery();
					eventListener.onSearchCompleted();
					break;
				default:
					super.handleMessage(msg);
					break;
			}
			}};
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            
	            EventLog.add("ACTION_FOUND");
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            BluetoothDeviceInfo foundLock = new BluetoothDeviceInfo();
	            if(device !=null) {
	            if(device.getName()!=null)
	            	if(device.getName().contains(BATTERY_NORMAL))
	            		foundLock.setBatterySatus("Normal");
	            	else if (device.getName().contains(BATTERY_LOW))
	            		foundLock.setBatterySatus("Low");
	            	boolean add = true;
	            	// getType exists only from API 18 on. Pure LE devices are left out of the
	            	// classic results because the LE scan covers them, while dual-mode and classic
	            	// devices are still reported.
	            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
	            		if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE)	
	            			add = false;
	            	}
	            	
	            	if(add){
	                    foundLock.setAddress(device.getAddress());
		                eventListener.onLockFound(foundLock);
	            		}
	            }
	            else
	            	EventLog.add("The device found is null"); 
	            
	        }
	        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
	        	 	EventLog.add("ACTION_DISCOVERY_FINISHED");
	        	try{
	        			btAdapter.cancelDiscovery();
	        			context.unregisterReceiver(this);
	        	 eventListener.onSearchCompleted();
	        	 }
	        	 catch(Exception e){}
	        }
	       
	    }
	};
	
	@Override
	public void cancel() {
       	
	}
	 private void scanLeDevice(final boolean enable) {
	        if (enable) {
	 
	            // The scan runs until CANCEL_DISCOVERY arrives SCAN_PERIOD milliseconds later.
	            btAdapter.startLeScan(mLeScanCallback);
	            Message msg = mHandler.obtainMessage(CANCEL_DISCOVERY);
	            mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
	        } else {
	        	
	        	btAdapter.stopLeScan(mLeScanCallback);
	        	
	        }
	    }
	 private BluetoothAdapter.LeScanCallback mLeScanCallback =  new BluetoothAdapter.LeScanCallback() {
		    @Override
		    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		    	
		    	
		    	int len = scanRecord.length;
		    	
		    	try{
		    		if(len>0){
		    			
		    			// Builds uppercase two-digit hex pairs joined by colons; for example,
		    			// bytes 0x09 and 0x12 give "09:12". This lets byte patterns be found with
		    			// indexOf.
		    			StringBuilder st = new StringBuilder();
		    			for (int i = 0; i < scanRecord.length; i++) {
		    			    st.append(String.format("%02X", scanRecord[i]));
		    			    if(i < scanRecord.length - 1)
		    			    st.append(":");
		    			}
		    			 String advertisment = st.toString();
		    			 EventLog.add(advertisment);
		    			 // Each byte takes three characters including its colon, so a match always
		    			 // starts on a byte boundary.
		    			 int tunIdix = advertisment.indexOf("18:E2:88");
		    			 if(tunIdix!= -1){
		    				 
		    				 String adress = device.getAddress();
		    				 // Takes the two bytes just before the match, without the colon that
		    				 // follows them. Example: a record starting 09 12 18 E2 88 becomes
		    				 // "09:12:18:E2:88", the match is at index 6, and substring(0, 5)
		    				 // gives "09:12". A match before index 6 makes substring throw, and
		    				 // the catch below logs it.
		    				 String sub = advertisment.substring(tunIdix-6,tunIdix-1);
		    				    if(sub.equals("09:12")){
		    				    BluetoothDeviceInfo foundLock = new BluetoothDeviceInfo();
		    				    	foundLock.setLockType(LockInfo.LOCK_TYPE_BLE);
		    				        foundLock.setAddress(adress);
		    				        // Both the address and bleAdress take the scanned device's
		    				        // address.
		    				        foundLock.bleAdress = device.getAddress();
		    				        bleAdminFound = true;
		    				        eventListener.onLockFound(foundLock);
		    				        	
		    				    } 
		    				 
		    			 }
		    			
		    		}
		    		
		    	}
		    	catch(Exception e){
		    		// A failure while parsing one advertisement is logged and that result is
		    		// dropped, while the scan itself keeps running.
		    		EventLog.add(e.getMessage());
		    	}
		    	
		    }
		};
	
}

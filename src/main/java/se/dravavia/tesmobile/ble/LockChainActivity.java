/*
 * Runs one Bluetooth LE command against a single lock, then returns the outcome to the calling
 * activity through setResult. The requested operation and lock come from the starting intent. Once
 * the GATT service is bound, the activity scans for the lock's address, connects and enables
 * notifications. It then either authenticates with a challenge-response before locking or
 * unlocking, or sends a lock, unlock or calibrate command directly. Replies arrive as broadcasts
 * in mGattReadNewReceiver, which feeds the serialized descriptor and characteristic write queues.
 * Delayed messages on MyHandler act as watchdogs: a reconnect timeout that power-cycles the
 * adapter, and an overall timeout that cancels the activity.
 */
package se.dravavia.tesmobile.ble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.SttMobileActivity;
import se.dravavia.tesmobile.ble.data.BleConfigurationValues;
import se.dravavia.tesmobile.ble.data.Utility;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.BLEValues;

public class LockChainActivity extends SttMobileActivity {

    /**
     * Length of each scan in milliseconds; a CANCEL_DISCOVERY message stops the scan after this
     * time if the lock has not been seen.
     */
    private static final long SCAN_PERIOD = 1000;
	/**
	 * Operation codes read from the OPERATION_LOCK extra. UNLOCK_OPERATION and LOCK_OPERATION
	 * authenticate first, while the WITHOUT_AUTHENTICATION codes and CALIBRATE_OPERATION send the
	 * command straight away.
	 */
	public static final int UNLOCK_OPERATION = 1;
	public static final int LOCK_OPERATION = 2;
    public static final int CALIBRATE_OPERATION = 3;
    private static final int DEFAULT_OPERATION = 0;
    public static String OPERATION_LOCK = "lockoperation";
    public static String BATTERY_OBJECT = "batteryobject";
    public static String LOCK_ADRESS = "lockadress";
    public static final int UNLOCK_WITHOUT_AUTHENTICATION = 21;
    public static final int LOCK_WITHOUT_AUTHENTICATION = 22;
    
    /**
     * Watchdog delay for the first connection attempt; if no service discovery happens within it,
     * NO_RESPONSE resets the adapter and rescans.
     */
    private static final long TIME_OUT = 1000*7;
    private static final int DIALOG_ENTER_DOOR = 1;
    /**
     * Overall limit of 40 s set in onCreate; when it fires, the activity finishes with
     * RESULT_CANCELED. Later branches move it to lockHoldTime plus 20 s.
     */
    private static final int TIME_EXPIRED_DELAY = 40000;
    /**
     * What codes for MyHandler; they only need to be distinct from each other.
     */
    private static final int NO_RESPONSE = 8;
    private static final int ENABLE_BT = 9;
    private static final int START_SCAN = 10;
    private static final int TIME_EXPIRED = 11;
    private static final int END_ACTIVITY = 12;
    private static final int CANCEL_DISCOVERY = 6;
    private static final int CONNECT_LATCH_LOCK = 13;

    Lock mLock;
    /**
     * Holds the current operation code, then drops to 0 once its command has been queued, so that
     * a reconnect after a disconnect only re-enables notifications and waits for the status.
     */
    private int LOCK_STATE = 0;
    /**
     * Operation tag passed to BLEValues.WriteStatusMessage: "l" for lock, "u" for unlock, and
     * empty for the operations that skip authentication.
     */
    private String mOperation="";
    ArrayList<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Both queues serialize GATT writes; the head stays in place until the matching success
     * broadcast arrives, and characteristic writes wait until no descriptor write is pending.
     */
    private Queue<BluetoothGattCharacteristic> descriptorWriteQueue = new LinkedList<BluetoothGattCharacteristic>();
    private Queue<WriteCharInformation> characteristicWriteQueue = new LinkedList<WriteCharInformation>();

    /**
     * Characteristics found by UUID during service discovery: authChar carries the login and
     * challenge exchange, and dataChar carries commands and status.
     */
    BluetoothGattCharacteristic authChar = null;
    BluetoothGattCharacteristic dataChar = null;

    ProgressDialog dialog = null;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * mOperationOngoing is true from the start of an operation until a final reply arrives, and it
     * decides whether a disconnect triggers a reconnect. mScanning tracks whether an LE scan is
     * running.
     */
    private boolean mOperationOngoing,mScanning;

    private String mLockAddress;

    int SILENT_BIT=128;

    BluetoothDevice mBTDevice;
    /**
     * Set on the first services-discovered broadcast of each connection, so that a repeated
     * broadcast does not queue its writes twice. It is also required before a disconnect leads to
     * a reconnect.
     */
    private boolean mDiscovered = false;

    /**
     * Lock key code captured during login; sendChallengeResponse puts its first 16 bytes in front
     * of the challenge.
     */
    byte[] mLockKeyCode;

	private Vibrator mVibrator;

    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity through a WeakReference, so queued delayed messages do not keep a
     * finished activity alive; messages that arrive after it is collected are ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<LockChainActivity> mActivity;

        public MyHandler(LockChainActivity activity) {
            mActivity = new WeakReference<LockChainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	LockChainActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                case CANCEL_DISCOVERY:
                    activity.mScanning = false;
                    activity.mBluetoothAdapter.stopLeScan(activity.mLeScanCallback);
                	break;
                // Recovery chain after a timeout: close GATT, turn the adapter off, turn it on
                // after 3 s with ENABLE_BT, then after another 3 s reinitialize and rescan with
                // START_SCAN.
                case NO_RESPONSE:
                	
                    activity.mBluetoothLeService.close();
                    activity.mBluetoothAdapter.disable();
                    Message msg1 = obtainMessage(ENABLE_BT);
                    sendMessageDelayed(msg1, 3000);
              
                	break;
                case ENABLE_BT:
                    activity.mBluetoothAdapter.enable();
                    Message msg2 = obtainMessage(START_SCAN);
                    sendMessageDelayed(msg2, 3000);
                	break;
                case START_SCAN:
                    activity.mBluetoothLeService.initialize();
                    activity.scanLeDevice(true);
                	break;
                case TIME_EXPIRED:
                	// Dismissal is wrapped because DIALOG_ENTER_DOOR may never have been shown,
                	// and dismissDialog throws in that case.
                	try{
                        if(activity.dialog!=null) {
                            activity.dialog.dismiss();
                        }
                	    activity.dismissDialog(DIALOG_ENTER_DOOR);
                    }catch(Exception e){}
                	if(activity.mCallingIntent==null)
                		activity.mCallingIntent = new Intent();
                	// A freshly created BleConfigurationValues is recorded and returned, so on
                	// timeout the caller receives empty status values together with
                	// RESULT_CANCELED.
                	BleConfigurationValues batteryValues = new BleConfigurationValues();
                	BLEValues.WriteStatusMessage(activity.mLockAddress,activity.mOperation, batteryValues);
                    activity.mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
                    activity.mCallingIntent.putExtra("Lock",activity.mLock);
                    activity.setResult(RESULT_CANCELED, activity.mCallingIntent);
                    activity.finish();
                	break;
                // Closes the door dialog after the 2 s display that follows an unlock without a
                // latch-open stage; the result has already been set.
                case END_ACTIVITY:
                    try {
                        activity.dismissDialog(DIALOG_ENTER_DOOR);
                    } catch(Exception e){}
                    activity.finish();
                    break;
        	    // Reconnects after the lock hold time so that the final status can be read, and
        	    // arms the 7 s NO_RESPONSE watchdog for this new connection.
        	    case CONNECT_LATCH_LOCK:
        		    Message msgConnect = obtainMessage(NO_RESPONSE);
                    sendMessageDelayed(msgConnect, TIME_OUT);
                    activity.mBluetoothLeService.initialize();
                    activity.mBluetoothLeService.connect(activity.mLockAddress);
        		    break;
                default:
                        super.handleMessage(msg);
                }            	
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventLog.add("ondestroy called");
        // A pending ENABLE_BT means NO_RESPONSE has just turned the adapter off; it is turned back
        // on here because the next line drops that pending message.
        if(mHandler.hasMessages(ENABLE_BT))
            mBluetoothAdapter.enable();
        mHandler.removeCallbacksAndMessages(null);
        if(mScanning)
            scanLeDevice(false);
        if(mGattReadNewReceiver != null)
        unregisterReceiver(mGattReadNewReceiver);
        if(mBluetoothLeService != null)
        mBluetoothLeService.close();
        
        unbindService(mServiceConnection);
    }
    Intent mCallingIntent=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Starts the overall 40 s timeout before any Bluetooth work begins, so every path either
        // finishes on its own or gets cancelled.
        Message msg = mHandler.obtainMessage(TIME_EXPIRED);
        mHandler.sendMessageDelayed(msg, TIME_EXPIRED_DELAY);
    	final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mCallingIntent = getIntent();

        // An absent extra gives DEFAULT_OPERATION (0), which follows the scan path in
        // onServiceConnected without showing a progress dialog.
        LOCK_STATE = mCallingIntent.getIntExtra(OPERATION_LOCK, DEFAULT_OPERATION);

        // Operations that skip authentication receive only an address string and show their own
        // progress dialog here. The authenticated ones need the serialized Lock, and lock() or
        // unlock() show the dialog later.
        if(LOCK_STATE == UNLOCK_WITHOUT_AUTHENTICATION || LOCK_STATE== LOCK_WITHOUT_AUTHENTICATION ||LOCK_STATE== CALIBRATE_OPERATION)
        {
            if(LOCK_STATE == UNLOCK_WITHOUT_AUTHENTICATION)
        	    dialog = ProgressDialog.show(this, "",getText(R.string.ALERT_UNLOCKING), true);
            else if(LOCK_STATE == LOCK_WITHOUT_AUTHENTICATION)
        	    dialog = ProgressDialog.show(this, "",getText(R.string.ALERT_LOCKING), true);
            else if(LOCK_STATE == CALIBRATE_OPERATION)
                dialog = ProgressDialog.show(this, "",getText(R.string.calibrate_lock), true);
            mLockAddress = mCallingIntent.getStringExtra(Utility.DRAVAVIA_LOCK_ADDRESS);
        }
        else
        {
        	mLock =  (Lock) mCallingIntent.getSerializableExtra("Lock");
            // The BLE address comes from the lock's info; the scan callback compares it exactly
            // against each device it finds.
            mLockAddress = mLock.getLockInfo().address;
        }

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // The receiver is registered after bindService, so broadcasts can arrive before the
        // service connects; they are only expected after connect is called, which needs
        // mBluetoothLeService.
        registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());

    }
    @Override
    protected Dialog onCreateDialog(int id) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_ENTER_DOOR:
        	
            builder.setMessage(getText(R.string.enter_door))
            .setCancelable(false);
                builder.setIcon(R.drawable.ic_ab_bottom_lock_open) ;
            builder.setTitle(R.string.unlocked);
            
            AlertDialog alert = builder.create(); 
            alert.setCanceledOnTouchOutside(false);
            return alert;
            
        default:
            return null;
        }
    }


    /**
     * Scanning starts only once the BLE service is bound and initialized, because the scan
     * callback connects through mBluetoothLeService. If initialization fails, the activity
     * finishes without setting a result.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                if (dialog != null)
                    dialog.dismiss();
                finish();
                return;
            }
            if(LOCK_STATE == UNLOCK_OPERATION)
            {
                unlock();
            }
            else if(LOCK_STATE == LOCK_OPERATION)
            {
                lock();
            }
            else
            {
                mOperationOngoing = true;
                Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
                mHandler.sendMessageDelayed(msg1, TIME_OUT);
                scanLeDevice(true);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * Shows the locking progress dialog, arms the 7 s NO_RESPONSE watchdog, records the operation
     * and starts scanning; authentication follows service discovery.
     */
    private void lock()
    {
        dialog = ProgressDialog.show(this, "",getText(R.string.ALERT_LOCKING), true);
        mOperationOngoing = true;
        Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
        mHandler.sendMessageDelayed(msg1, TIME_OUT);
        LOCK_STATE = LOCK_OPERATION;
        mOperation = "l";
        scanLeDevice(true);
    }

    /**
     * Same steps as lock(), but tagged "u"; the unlock command is sent only after the lock accepts
     * the challenge response.
     */
    private void unlock() {
        dialog = ProgressDialog.show(this, "",getText(R.string.ALERT_UNLOCKING), true);
        mOperationOngoing = true;
        Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
        mHandler.sendMessageDelayed(msg1, TIME_OUT);
        LOCK_STATE = UNLOCK_OPERATION;
        mOperation = "u";
        scanLeDevice(true);
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    //                        This can be a result of read or notification operations.
    private boolean mIsunlock = false;
    private boolean mLockSent = false,mDialogShown = false;
    /**
     * Drives the whole exchange from the service's broadcasts: connect, then discover, then
     * subscribe, then authenticate or send the command, then read the status, then finish. All
     * callbacks run on the main thread, in the same thread as MyHandler.
     */
    private final BroadcastReceiver mGattReadNewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
        	BleConfigurationValues batteryValues;
        	WriteCharInformation gattinformation;
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            	// Cleared for each new connection, so its first services-discovered broadcast is
            	// processed.
            	mDiscovered = false;
                mBluetoothLeService.discoverServices();
            } 
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            	// Only an unexpected disconnect during an operation, after services were found, is
            	// handled; disconnects started by this class come after mOperationOngoing has been
            	// set to false.
            	if(mOperationOngoing && mDiscovered)
            	{
            		// Hold-time path, for example with lockHoldTime 5: the enter-door dialog is
            		// shown, the reconnect runs after 5000 ms, and the overall timeout moves to
            		// (5+20)*1000 = 25000 ms.
            		if(mLock != null && mLock.getLockInfo().lockHoldTime >0)
            		{
                        mBluetoothLeService.close();
                        characteristicWriteQueue.clear();
                        descriptorWriteQueue.clear();
                        mHandler.removeMessages(NO_RESPONSE);
                        mHandler.removeMessages(TIME_EXPIRED);
                        Message msg = mHandler.obtainMessage(TIME_EXPIRED);
                        mHandler.sendMessageDelayed(msg,  (mLock.getLockInfo().lockHoldTime+20)*1000);
                        try{
                            dialog.dismiss();
                        }catch(Exception e){}
                        showDialog(DIALOG_ENTER_DOOR);
                        Message msg1 = mHandler.obtainMessage(CONNECT_LATCH_LOCK);
                        mHandler.sendMessageDelayed(msg1, mLock.getLockInfo().lockHoldTime*1000);
            		}
            		else
            		{
                        mBluetoothLeService.close();
                        characteristicWriteQueue.clear();
                        descriptorWriteQueue.clear();
                        mHandler.removeMessages(NO_RESPONSE);
                        Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
                        mHandler.sendMessageDelayed(msg1, 15000);
                        mBluetoothLeService.initialize();
                        mBluetoothLeService.connect(mLockAddress);
            		}
            	}
            }

            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            	// Discovery ends the connection watchdog; the watchdogs armed later cover the
            	// reply phase.
            	mHandler.removeMessages(NO_RESPONSE);
            	if(mDiscovered == false){
            	mDiscovered = true;
            	BluetoothGattService service = mBluetoothLeService.getGattService(GattAttributes.ACE_SERVICE);
            	characteristicWriteQueue.clear();
                descriptorWriteQueue.clear();
            	// On a reconnect after the command was already sent (LOCK_STATE is 0), the
            	// characteristics are not looked up again; only dataChar notifications are
            	// re-enabled so the status can arrive.
            	if(mOperationOngoing && LOCK_STATE == 0)
            		
            		writeGattDescriptor(dataChar);
            	else 
            	{
            		if(null != service){
            			List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
            			// Queues notification enabling for each characteristic it finds. Any login
            			// or command written below waits in characteristicWriteQueue until these
            			// descriptor writes finish.
            			for (BluetoothGattCharacteristic ch : chars) {
            				String uuid = ch.getUuid().toString();
            				if (uuid.equals(GattAttributes.AUTH_AND_STREAM_CHAR)) {
            					authChar = ch;
                                writeGattDescriptor(authChar);
            				} 
            				else if (uuid.equals(GattAttributes.DATA_AND_COMMAND_CHAR)) {
            					dataChar = ch;
                                writeGattDescriptor(dataChar);
            				}
            			}

            		}
            		switch (LOCK_STATE) {
                    case UNLOCK_OPERATION:
                    case LOCK_OPERATION:
                    	sendAuthenticationLogin();
                        break;
            		case LockChainActivity.LOCK_WITHOUT_AUTHENTICATION:
            		case LockChainActivity.CALIBRATE_OPERATION:
            		case LockChainActivity.UNLOCK_WITHOUT_AUTHENTICATION:
                        if(null != dataChar ){
                        	mLockSent = true;
                        	// Unauthenticated command: three bytes with byte 1 selecting 0x00
                        	// lock, 0x01 unlock or 0x02 calibrate, and bytes 0 and 2 left at zero.
                        	byte []arryCommand = new byte[3];
	    					if(LOCK_STATE == LockChainActivity.LOCK_WITHOUT_AUTHENTICATION)
	    						arryCommand[1]=0x00;
	    					
	    					else if(LOCK_STATE == LockChainActivity.UNLOCK_WITHOUT_AUTHENTICATION)
	    						arryCommand[1]=0x01;
	    					else
	    						arryCommand[1]=0x02;

	    					WriteCharInformation info = new WriteCharInformation(dataChar, arryCommand);
	    					writeGattCharacteristic(info);
    						LOCK_STATE = 0;
                        }
            			break;
                    }
            		
                }

            	}
            } 
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            	// Replies are told apart by the UUID extra: authChar carries the 16-byte challenge
            	// and the 1-byte login verdict, and dataChar carries the 10-byte status.
            	String authUUID = authChar.getUuid().toString();
            	String dataUUID = dataChar.getUuid().toString();
                final String charUUID = intent.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
                final byte[] charData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if(authUUID.equals(charUUID)){
                	// A 16-byte notification is the challenge; the caller checks its length, and
                	// sendChallengeResponse relies on it filling the second half of its 32-byte
                	// buffer.
                	if(charData.length==16)
                	{
                		sendChallengeResponse(charData);

                	}
                	else if(charData.length==1) 
                	{
                		// Verdict 0x00 means accepted: the command goes out with a 20 s
                		// NO_RESPONSE watchdog. Lock is all zero bytes, and unlock sets byte 1 to
                		// 0x01 and marks mIsunlock.
                		if(charData[0]==0x00)
                		{
                            byte [] arryCommand = null;
                            Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
                            mHandler.sendMessageDelayed(msg1, 20000);
                			if(LOCK_STATE == LOCK_OPERATION)
                				arryCommand = new byte[3];
                			else if(LOCK_STATE == UNLOCK_OPERATION){
                				arryCommand = new byte[3];
                				arryCommand[1]=0x01;
                				mIsunlock = true;
                			}
                			if(arryCommand!=null){
	    					writeGattCharacteristic(new WriteCharInformation(dataChar, arryCommand));
	    					mLockSent = true;
    						LOCK_STATE = 0;
                			}
                			
                		}
                		else
                		{
                			mOperationOngoing=false;
                            mBluetoothLeService.disconnect();
                			// Here charData[0] is never 0x00, so ResultCode is 0 when the verdict
                			// is 0x01 and 1 for any other value.
                			final int response = (charData[0]==0x00 ? 1 : (charData[0]==0x01 ? 0 : 1));
                            Handler handler = new Handler();
                            // close and the result are deferred by 500 ms so that the disconnect
                            // requested above is issued first.
                            handler.postDelayed(new Runnable() {
                				@Override
                				public void run() {
                                    mBluetoothLeService.close();
                				    mHandler.removeMessages(NO_RESPONSE);
                				    try{
                                        if(dialog!=null) {
                                            dialog.dismiss();
                                        }
                				    }catch(Exception e){}
                				    mHandler.removeMessages(TIME_EXPIRED);
                				    BleConfigurationValues bleConfigValues = new BleConfigurationValues();
                            	    if(mCallingIntent==null)
                            		    mCallingIntent = new Intent();
                				    BLEValues.WriteStatusMessage(mLockAddress,mOperation, bleConfigValues);
                                    mCallingIntent.putExtra(BATTERY_OBJECT, bleConfigValues);
                                    mCallingIntent.putExtra("Lock",mLock);
                                    mCallingIntent.putExtra("ResultCode", response);
                                    LockChainActivity.this.setResult(RESULT_CANCELED, mCallingIntent);
                                    finish();
                				}
                			}, 500);
                		}
                	}
                	
                }
                else if(dataUUID.equals(charUUID)){
                	// A status frame is 10 bytes with the header 0x00 0x03; the remaining 8 bytes
                	// are copied out and parsed by BleConfigurationValues.readValues.
                	if(charData.length==10){
                		byte[] lockResult = new byte[8];
                		if(charData[0] == 0x00 && charData[1]==0x03)
                		{
                			System.arraycopy(charData, 2, lockResult, 0, 8);
                			
                			// Status frames are handled only after a command was sent, so
                			// unrelated notifications before that point are ignored.
                			if(mLockSent)
                			{ 
                				mOperationOngoing=false;
                				int res;
            					batteryValues = new BleConfigurationValues();
            	            	batteryValues.readValues(lockResult);
            	            	res = batteryValues.status;

                				// Latch open is an intermediate status: the connection stays up,
                				// the door dialog and vibration are shown, and mLockSent stays
                				// true so the later final status is still processed. The timeout
                				// is hold time plus 20 s, or 60 s with no Lock or a hold time of
                				// -1.
                				if(res == BleConfigurationValues.APP_LOCKING_STATUS_LATCH_OPEN)
            					{
            						mHandler.removeMessages(NO_RESPONSE);
            						mHandler.removeMessages(TIME_EXPIRED);
            						try{
                                        dialog.dismiss();
                                    }catch(Exception e){}
            						Message msg = mHandler.obtainMessage(TIME_EXPIRED);
            						if(mLock != null &&  mLock.getLockInfo().lockHoldTime != -1)
            							mHandler.sendMessageDelayed(msg, (mLock.getLockInfo().lockHoldTime+20)*1000);
            						else
            							mHandler.sendMessageDelayed(msg, 60*1000);
                                    showDialog(DIALOG_ENTER_DOOR);
            						mDialogShown = true;
    								if(mVibrator!= null)
                    					mVibrator.vibrate(LockInfo.VIBRATE_PATTERN,-1);
                    				return;
            					}
    							mLockSent = false;
                    			try{
		            				dismissDialog(DIALOG_ENTER_DOOR);
                    			}catch(Exception e){}
                    			// Final success. After a lock, or an unlock whose dialog was
                    			// already shown at latch-open, the activity disconnects and
                    			// finishes with RESULT_OK after 500 ms. Otherwise it goes to the
                    			// branch below.
                    			if(res==BleConfigurationValues.APP_LOCKING_STATUS_OK)
            					{
            						if(!mIsunlock || mDialogShown)
            						{        						
            							mBluetoothLeService.disconnect();
                                        Handler handler = new Handler();
            							handler.postDelayed(new Runnable() {
            								@Override
            								public void run() {
                                                mBluetoothLeService.close();
            									mHandler.removeMessages(NO_RESPONSE);
												mHandler.removeMessages(TIME_EXPIRED);
            									try{
                                                    dialog.dismiss();
                                                } catch(Exception e){}
                                                if(mCallingIntent==null)
                                                    mCallingIntent = new Intent();
                                                BLEValues.WriteStatusMessage(mLockAddress,mOperation, batteryValues);
                                                mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
                                                mCallingIntent.putExtra("Lock",mLock);
                                                LockChainActivity.this.setResult(RESULT_OK, mCallingIntent);
                                                finish();
                                				
            								}
            							}, 500);
            						}
            						else
            						{       
                                        // An unlock that reports OK without a latch-open stage
                                        // sets RESULT_OK at once, then shows the door dialog and
                                        // vibrates for 2 s before END_ACTIVITY finishes.
                                        mBluetoothLeService.close();
                                        mHandler.removeMessages(NO_RESPONSE);
                                        mHandler.removeMessages(TIME_EXPIRED);
                                        try{
                                            dialog.dismiss();
                                        }catch(Exception e){}
                				        if(mCallingIntent==null)
                							mCallingIntent = new Intent();
                				        BLEValues.WriteStatusMessage(mLockAddress,mOperation, batteryValues);
    	                                mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
    	                                mCallingIntent.putExtra("Lock",mLock);
    	                                LockChainActivity.this.setResult(RESULT_OK, mCallingIntent);
    									showDialog(DIALOG_ENTER_DOOR);
    									
    									if(mVibrator!= null)
                        					mVibrator.vibrate(LockInfo.VIBRATE_PATTERN,-1);
    									Message msg = mHandler.obtainMessage(END_ACTIVITY);
    									mHandler.sendMessageDelayed(msg, 2000);
            						}
            					}               				
            					else
            					{                    				
            						// Any other status ends with RESULT_CANCELED after the same
            						// disconnect, 500 ms delay and close sequence, and the parsed
            						// values are still returned.
            						mBluetoothLeService.disconnect();
                                    Handler handler2 = new Handler();
                                    handler2.postDelayed(new Runnable() {
        			    				@Override
        			    				public void run() {
                                            mBluetoothLeService.close();
        			    					mHandler.removeMessages(NO_RESPONSE);
											mHandler.removeMessages(TIME_EXPIRED);

                                            try{
                                                dialog.dismiss();
                                            }catch(Exception e){}
        			    					if(mCallingIntent==null)
        			        					mCallingIntent = new Intent();
        			        					
        			    					BLEValues.WriteStatusMessage(mLockAddress,mOperation, batteryValues);
        			                        mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
        			                        mCallingIntent.putExtra("Lock",mLock);
        			                        LockChainActivity.this.setResult(RESULT_CANCELED, mCallingIntent);
        			                        finish();
        			    				}
        			    			}, 500);
            					}
            					mDialogShown = false;
                			}
                			mIsunlock=false;
                		}
                	}
                }
            } 
            else if ("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS".equals(action)) {
            	// The finished descriptor write is popped; the next descriptor write takes
            	// priority, and only once none remain does the first queued characteristic write
            	// start.
            	descriptorWriteQueue.remove();  //pop the item that we just finishing writing
        		//Check if there is more to write
    			if(descriptorWriteQueue.size() > 0)
    			{
    				// element() only peeks, so the characteristic stays at the head until its own
    				// success broadcast pops it.
    				mBluetoothLeService.setCharacteristicNotification(descriptorWriteQueue.element(), true);
                    mBluetoothLeService.setDescriptor(descriptorWriteQueue.element());
    			}
    			else if (characteristicWriteQueue.size() > 0)
    			{
    				gattinformation = characteristicWriteQueue.element();
                    mBluetoothLeService.writeCharacteristicInfomation(gattinformation.mGattChar, gattinformation.mArryInfo);

    			}
            }
            else if ("com.example.bluetooth.le.ACTION_WRITE_SUCCESS".equals(action)) {
            	// Pops the completed write if there is one, then sends the next queued payload, so
            	// only one characteristic write is outstanding at a time.
            	if(characteristicWriteQueue.size() > 0)
            		characteristicWriteQueue.remove();
        		if(characteristicWriteQueue.size() > 0)
            	{
            		gattinformation = characteristicWriteQueue.element();
                    mBluetoothLeService.writeCharacteristicInfomation(gattinformation.mGattChar, gattinformation.mArryInfo);
                }
            }
        }
    };
    
    /**
     * Builds 32 bytes as the 16-byte key code followed by the 16-byte challenge, hashes them with
     * Utility.hashnew and sends the first 16 bytes of the hash on authChar. mLockKeyCode must
     * already have been set by sendAuthenticationLogin.
     */
    public void sendChallengeResponse(byte[] dataValue) {  
    	// Key code followed by the received challenge
		byte [] code = new byte[32];
		System.arraycopy(mLockKeyCode, 0, code, 0, 16);
		System.arraycopy(dataValue, 0, code, 16, dataValue.length);
		// Hash key code and challenge
		byte [] challengeAnswerCode = Utility.hashnew(code);
		// Only the first 16 bytes of the hash are sent.
		byte [] firstpart = new byte[16];
		System.arraycopy(challengeAnswerCode, 0, firstpart, 0, 16);
		// Send challenge response.
		if(authChar != null){
    		WriteCharInformation info = new WriteCharInformation(authChar, firstpart);
    		writeGattCharacteristic(info);    		
    	}
	}
    
    /**
     * Sends the login blob built from mLock and stores the lock's key code for the challenge that
     * the lock sends back. The Lock extra must be present, so this only runs for authenticated
     * operations.
     */
    public void sendAuthenticationLogin(){
		
		byte[] codeKey = null;
		try {
			codeKey = Utility.createLoginInfo(mLock);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mLockKeyCode = mLock.getLockInfo().getLockKeyCode();
		
    	if(authChar !=null){    		
    		WriteCharInformation info = new WriteCharInformation(authChar, codeKey);
    		writeGattCharacteristic(info);    		
    	}
    }
    
    /**
     * Starts a descriptor write only when the queue was empty before this call; otherwise the
     * ACTION_DESCRIPTOR_SUCCESS handler issues it once the earlier writes complete.
     */
    public void writeGattDescriptor(BluetoothGattCharacteristic gattCharacteristic){

        descriptorWriteQueue.add(gattCharacteristic);  //put the characteristic into the queue
        if(descriptorWriteQueue.size() == 1)  //If there is only 1 item in the queue, then write it.  If more than 1, we handle asynchronously in the callback above
        {
            mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
            mBluetoothLeService.setDescriptor(gattCharacteristic);
        }
    }
    
    public void writeGattCharacteristic(WriteCharInformation gattInformation){
        characteristicWriteQueue.add(gattInformation);  //put the characteristic into the queue
        // Starts a write only when it is the sole queued write and no descriptor write is pending;
        // otherwise it waits for a write or descriptor success broadcast.
        if(characteristicWriteQueue.size() == 1 && descriptorWriteQueue.size() == 0)  //If there is only 1 item in the queue, then write it.  If more than 1, we handle asynchronously in the callback above
        {
            mBluetoothLeService.writeCharacteristicInfomation(gattInformation.mGattChar, gattInformation.mArryInfo);

        }
    }
    /**
     * Lists each action the receiver handles; a broadcast not listed here never reaches it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE_SUCCESS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }
    /**
     * Pairs a characteristic with the payload to write to it while the pair waits in
     * characteristicWriteQueue.
     */
    private class WriteCharInformation{
    	BluetoothGattCharacteristic mGattChar;
    	byte []mArryInfo;
    	public WriteCharInformation(BluetoothGattCharacteristic gattChar,byte[] arryInfo){
    		this.mGattChar = gattChar;
    		this.mArryInfo = arryInfo;
    	}
    }
    /**
     * BEGIN OF SCAN BLUETOOTH
     */
    
    private void scanLeDevice(final boolean enable) {
        // Each new scan forgets the last matched device. A scan already in progress is left
        // running and its existing CANCEL_DISCOVERY message is kept.
        if (enable) {
        	mBTDevice = null;
            if (!mScanning) {
                Message msg = mHandler.obtainMessage(CANCEL_DISCOVERY);
                mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
    
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results are moved onto the UI thread, so mScanning, the handler and the GATT
            // calls are only used from one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	try{
                		// The first device whose address matches exactly ends the scan early and
                		// connects; exceptions raised while handling a result are swallowed.
                		if(device!=null && device.getAddress()!=null &&mLockAddress
                                .equals(device.getAddress())) {
                        	mBTDevice = device;
                	        mHandler.removeMessages(CANCEL_DISCOVERY);
                			mScanning = false;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);

                            connect();  
                		}
                	}catch(Exception e){
                	}
                }
            });
        }
    };
    /**
     * Connects by the stored address through the service; later progress arrives as broadcasts in
     * mGattReadNewReceiver.
     */
    private void connect() {
        mBluetoothLeService.connect(mLockAddress);
    }

    /*
     * END OF BLUETOOTH CODE
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
        EventLog.add("onBackPressed");
    }
}

/*
 * Drives a one-shot Bluetooth LE session with a lock to read or write its configuration, then
 * finishes with the result in an Intent. onCreate picks the action and target address, binds
 * BluetoothLeService, registers for its GATT broadcasts and starts a 15 s overall timer; the bound
 * service starts a scan, and a scan hit connects. Once services are found, notifications are
 * enabled on the data characteristic, and each device reply in the broadcast receiver sends the
 * next command, so the steps form a chain that ends in RESULT_OK. Timeouts and failures go through
 * MyHandler messages that retry the next queued address or finish with RESULT_CANCELED.
 */
package se.dravavia.tesmobile.ble;

import android.app.Activity;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Button;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.ble.data.GenericValues;
import se.dravavia.tesmobile.ble.data.Utility;
import se.dravavia.tesmobile.log.EventLog;

public class ConfigurationActivity extends Activity {
	/**
	 * Message codes for MyHandler. BT_DISCONNECT fires when a connect gets no GATT_CONNECTED
	 * within TIME_OUT, START_DISC_EXPIRED when discovery takes over 10 s, and TIME_EXPIRED ends
	 * the whole session.
	 */
	private static final int BT_DISCONNECT = 14;
	private static final int TIME_EXPIRED = 15;
	private static final int START_DISC_EXPIRED = 16;
	/**
	 * Counted from onCreate and never reset by retries, so every address tried shares this one 15
	 * s budget; only the success path and return_on_activity_failed cancel it.
	 */
	private static final long TIME_EXPIRED_TIME_OUT = 15 * 1000;

	private static final int CANCEL_DISCOVERY = 6;
	private static final int ENABLE_BT_AND_SCAN = 9;
	private static final int SCAN = 10;
	/**
	 * A scan is stopped after this many ms by CANCEL_DISCOVERY; if the lock was not seen by then,
	 * nothing restarts it and only TIME_EXPIRED ends the activity.
	 */
	private static final long SCAN_PERIOD = 3000;
	private static final long TIME_OUT = 7000;

	public static final String CONFIGURATION_STATUS = "configurationStatus";
	public static final String CONFIGURATION_ACTION = "configurationaction";
	public static String LIST_OF_DRAVAVIA_DEVICES = "listOftunstalldevices";
	public static final String CONFIGURATION_VALUES = "configurationValues";

	public static final int READ_CONFIGURATION = 27;
	public static final int WRITE_CONFIGURATION = 28;

	private int mConfigurationAction;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeService mBluetoothLeService;
	private String mDravaviaLockAddress;
	private boolean mScanning;

	private BluetoothGattCharacteristic mDataChar;
	private Queue<BluetoothGattCharacteristic> descriptorWriteQueue = new LinkedList<BluetoothGattCharacteristic>();
	private Queue<WriteCharInformation> characteristicWriteQueue = new LinkedList<WriteCharInformation>();

	/**
	 * Addresses still to try after the current one. For a read it is replaced by the caller's list
	 * in onCreate; for a write it stays empty, so a failed write never moves on to another lock.
	 */
	ArrayList<String> bleLockInfoDravaviaListAddress = new ArrayList<String>();
	ProgressDialog dialog = null;
	Intent mCallingIntent = null;
	GenericValues genericValues = new GenericValues();
	Button mReadValues;
	Button mWriteValues;
	/**
	 * Values supplied by the caller for a write; genericValues above collects what a read
	 * receives.
	 */
	private GenericValues values;

	/**
	 * Holds the activity weakly so queued delayed messages do not keep a finished activity alive;
	 * messages that arrive after it is gone are dropped.
	 */
	private final static class MyHandler extends Handler {
		private final WeakReference<ConfigurationActivity> mActivity;

		public MyHandler(ConfigurationActivity activity) {
			mActivity = new WeakReference<ConfigurationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ConfigurationActivity activity = mActivity.get();
			if (activity == null) // owner activity no longer exists
				return;
			switch (msg.what) {
			case CANCEL_DISCOVERY:
				activity.mScanning = false;
				activity.mBluetoothAdapter.stopLeScan(activity.mLeScanCallback);
				break;

			case ENABLE_BT_AND_SCAN:
				// Bluetooth is switched on before retrying, and the scan waits 4 s for the adapter
				// to come up.
				activity.mBluetoothAdapter.enable();
				Message msg2 = this.obtainMessage(SCAN);
				this.sendMessageDelayed(msg2, 4000);
				break;

			case SCAN:
				activity.scanLeDevice(true);
				break;

			// Reached when TIME_OUT passes after connect() without GATT_CONNECTED. The next
			// address, if any, is tried 3 s later through ENABLE_BT_AND_SCAN; with none left the
			// activity ends as cancelled, carrying only the action.
			case BT_DISCONNECT:
				activity.mBluetoothLeService.disconnect();
				activity.mBluetoothLeService.close();
				if (!(activity.bleLockInfoDravaviaListAddress.isEmpty())) {
					activity.mDravaviaLockAddress = activity.bleLockInfoDravaviaListAddress
							.remove(0);
					this.sendMessageDelayed(this.obtainMessage(ENABLE_BT_AND_SCAN),
							3000);
				} else {
					try {
						activity.dialog.dismiss();
					} catch (Exception e) {
					}
					if (activity.mCallingIntent == null) {
						activity.mCallingIntent = new Intent();
					}
					activity.mCallingIntent.putExtra(CONFIGURATION_ACTION,
							activity.mConfigurationAction);
					activity.setResult(RESULT_CANCELED,
							activity.mCallingIntent);
					activity.finish();
				}
				break;

			// Same retry-or-cancel handling as BT_DISCONNECT, but for a connection whose service
			// discovery did not finish within 10 s.
			case START_DISC_EXPIRED:
				activity.mBluetoothLeService.disconnect();
				activity.mBluetoothLeService.close();
				if (!(activity.bleLockInfoDravaviaListAddress.isEmpty())) {
					activity.mDravaviaLockAddress = activity.bleLockInfoDravaviaListAddress
							.remove(0);
					this.sendMessageDelayed(this.obtainMessage(ENABLE_BT_AND_SCAN),
							3000);
				} else {
					try {
						activity.dialog.dismiss();
					} catch (Exception e) {
					}
					if (activity.mCallingIntent == null) {
						activity.mCallingIntent = new Intent();
					}
					activity.mCallingIntent.putExtra(CONFIGURATION_ACTION,
							activity.mConfigurationAction);
					activity.setResult(RESULT_CANCELED,
							activity.mCallingIntent);
					activity.finish();
				}
				break;
			// The overall deadline: no retry, just a cancelled result.
			case TIME_EXPIRED:
				try {
					activity.dialog.dismiss();
				} catch (Exception e) {
				}
				if (activity.mCallingIntent == null) {
					activity.mCallingIntent = new Intent();
				}
				activity.mCallingIntent.putExtra(CONFIGURATION_ACTION,
						activity.mConfigurationAction);
				activity.setResult(RESULT_CANCELED, activity.mCallingIntent);
				activity.finish();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * One handler owns every timer; onDestroy clears all its messages, so none fires after
	 * teardown.
	 */
	private final MyHandler myHandler = new MyHandler(this);

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Scanning needs the service, so the first scan starts only here; if initialize fails
			// the activity finishes without a result being set.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				finish();
				return;
			}
			// Start scanning for the lock once the service is ready.
			scanLeDevice(true);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Receives the service's GATT events and turns each into the next step of the session; all
	 * protocol state lives in the activity's fields.
	 */
	private final BroadcastReceiver mGattReadNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// The connect timer is swapped for a discovery timer so each phase has its own
				// deadline.
				myHandler.removeMessages(BT_DISCONNECT);
				Message msg = myHandler
						.obtainMessage(START_DISC_EXPIRED, null);
				myHandler.sendMessageDelayed(msg, 10000);
				if (mBluetoothLeService != null) {
					mBluetoothLeService.discoverServices();
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Nothing to do on disconnect.
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Only the data-and-command characteristic of the service is used; if it is
				// missing, no descriptor write starts and the session waits for a timer.
				myHandler.removeMessages(START_DISC_EXPIRED);
				BluetoothGattService gattService = mBluetoothLeService
						.getGattService(GattAttributes.ACE_SERVICE);
				if (gattService != null) {
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService
							.getCharacteristics();
					for (BluetoothGattCharacteristic ch : gattCharacteristics) {
						String uuid = ch.getUuid().toString();
						if (uuid.equals(GattAttributes.DATA_AND_COMMAND_CHAR)) {
							mDataChar = ch;
							writeGattDescriptor(mDataChar);
						}
					}
				}

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] charData = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				boolean done = false;
				// Read chain: get commands for addresses 2, 4, ... 20, then a get for the time,
				// then get2 for firmware, serial, svn and battery; each reply names the next
				// request.
				if (mConfigurationAction == READ_CONFIGURATION) {
					// A get reply is six bytes: marker 1,0, the 16-bit address at offset 2 and the
					// 16-bit value at offset 4.
					if ((charData.length == 6) && (charData[0] == 1)
							&& (charData[1] == 0)) { // Response from
														// FSCC_BLE_Get Command
						int address = Utility.getIntValue(Utility.FORMAT_UINT16, 2, charData);
						int value = Utility.getIntValue(Utility.FORMAT_UINT16, 4, charData);

						switch (address) {
						case 10:
							genericValues.lock_flags = value;
							break;
						case 12:
							genericValues.lock_hold_time_s = value;
							break;
						case 20:
							genericValues.low_battery_warning = value;
							break;
						case 14:
							genericValues.magnetic_sensor_on = value;
							break;
						case 18:
							genericValues.temp_log_interval_h = value;
							break;
						case 8:
							genericValues.lock_type = value;
							break;
						case 16:
							genericValues.user_button_action = value;
							break;
						case 2:
							genericValues.audio_on = value;
							break;
						case 4:
							genericValues.audio_silent_first_hour = value;
							break;
						case 6:
							genericValues.audio_silent_last_hour = value;
							break;

						default:
							break;
						}
						// Addresses step by two. A reply for 12 stores lock_hold_time_s and
						// requests 14; the reply for 20 stores low_battery_warning and instead
						// sends the two-byte time request 1,2.
						if (address < 20) {
							byte[] cmdArray = new byte[4];
							cmdArray[0] = 1;
							cmdArray[1] = 0;
							address = address + 2;
							byte[] value2 = Utility.getbyteValue(address,
									Utility.FORMAT_UINT16, 0);
							cmdArray[2] = value2[0];
							cmdArray[3] = value2[1];
							writeGattCharacteristic(new WriteCharInformation(
									mDataChar, cmdArray));
						} else {
							writeGattCharacteristic(new WriteCharInformation(
									mDataChar, new byte[] {
											1, 2 }));
						}
					} else if ((charData.length == 6) && (charData[0] == 1)
							&& (charData[1] == 2)) { // Response from
														// FSCC_BLE_Get Command
						genericValues.time = Utility.getIntValue(Utility.FORMAT_UINT32, 2,
								charData);
						writeGattCharacteristic(new WriteCharInformation(
								mDataChar, new byte[] {
										2, 4 }));
					} else if ((charData.length >= 4)
							&& (charData[0] == 2)) { // Response from 	FSCC_BLE_Get2 Command
						// Each get2 reply names the next sub-code: 4 firmware asks for 2, 2 serial
						// asks for 5, 5 svn asks for 0, and 0 battery ends the read; any other
						// sub-code also ends it.
						byte val = 0;
						switch (charData[1]) {
						case 0:
							genericValues.battery_level_mv = Utility.getIntValue(Utility.FORMAT_UINT16, 4, charData);
							done = true;
							break;
						case 2:
							// The text after the two header bytes is decoded with the platform
							// default charset.
							genericValues.serialNumber = new String(charData, 2, charData.length - 2);
							val = 5;
							break;
						case 4:
							genericValues.firmware = new String(charData, 2, charData.length - 2);
							val = 2;
							break;
						case 5:
							genericValues.svn = new String(charData, 2, charData.length - 2);
							val = 0;
							break;
						default:
							done = true;
							break;
						}
						if (!done)
							writeGattCharacteristic(new WriteCharInformation(mDataChar, new byte[] {
									2, val }));
					}
				} else if (mConfigurationAction == WRITE_CONFIGURATION
						&& values != null) {
					// Write chain: set commands for addresses 2 to 20 taken from
					// values.getValues(), then the time, then the blacklist step; each
					// acknowledgement carries the address just written.
					if ((charData.length == 6) && (charData[0] == 1)
							&& (charData[1] == 1)) {// Response from
													// FSCC_DATA_TYPE_SET
													// command
						int address = Utility.getIntValue(Utility.FORMAT_UINT16, 2, charData);
						// The next address's two data bytes sit at index address-2. An ack for 2
						// gives address 4 and sends data[2], data[3]; an ack for 18 sends address
						// 20 with data[18], data[19].
						if (address < 20) {
							try {
								byte[] data = values.getValues();
								byte[] cmdArray = new byte[6];
								cmdArray[0] = 1;
								cmdArray[1] = 1;
								address = address + 2;
								byte[] value2 = Utility.getbyteValue(address,
										Utility.FORMAT_UINT16, 0);
								cmdArray[2] = value2[0];
								cmdArray[3] = value2[1];
								cmdArray[4] = data[address - 2];
								cmdArray[5] = data[address-1];
								writeGattCharacteristic(new WriteCharInformation(
										mDataChar, cmdArray));
							} catch (Exception e) {
							}

						} else {
							byte[] cmdArray = new byte[6];
							cmdArray[0] = 1;
							cmdArray[1] = 3;
							// A time of -1 means no time command is written here, so the write
							// chain goes straight on to the blacklist steps.
							if (values.time != -1) {
								try {
									byte[] time = values.getTime();
									cmdArray[2] = time[0];
									cmdArray[3] = time[1];
									cmdArray[4] = time[2];
									cmdArray[5] = time[3];
									writeGattCharacteristic(new WriteCharInformation(
											mDataChar, cmdArray));
								} catch (Exception e) {
								}
							} else {
								done = !writeBlacklistStep();
							}
						}

					} else if ((charData.length == 6) && (charData[0] == 1)
							&& (charData[1] == 3)) {// Response from
													// FSCC_DATA_TYPE_SET
													// command
						done = !writeBlacklistStep();

					} else if ((charData.length == 3)
							&& (charData[0] == 5)) {
						// Response from a successful complete blacklist update
						done = true;
					} else if ((charData.length == 2)
							&& (charData[0] == 5)) {
						// Response from an unsuccessful complete blacklist
						// update
						mBluetoothLeService.close();
						return_on_activity_failed(WRITE_CONFIGURATION,
								charData[1]);
					}
				}
				// Reached by the last read reply or the last write acknowledgement. The disconnect
				// is issued first and close waits 500 ms before the result is returned.
				if (done) {
					myHandler.removeMessages(TIME_EXPIRED);
					mBluetoothLeService.disconnect();
					Handler handler = new Handler();
					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							mBluetoothLeService.close();
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
							if (mCallingIntent == null) {
								mCallingIntent = new Intent();
							}
							mCallingIntent.putExtra(
									Utility.DRAVAVIA_LOCK_ADDRESS,
									mDravaviaLockAddress);
							mCallingIntent.putExtra(CONFIGURATION_ACTION,
									mConfigurationAction);
							// A read returns what it collected; a write echoes back the values it
							// was given.
							if (mConfigurationAction == READ_CONFIGURATION) {
								mCallingIntent.putExtra(CONFIGURATION_VALUES,
										genericValues);
							} else{
								mCallingIntent.putExtra(CONFIGURATION_VALUES,
										values);
							}
							ConfigurationActivity.this.setResult(RESULT_OK, mCallingIntent);
							finish();
						}
					};
					handler.postDelayed(myRunnable, 500);
				}

			} else if ("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS"
					.equals(action)) {
				// The head of the queue is the descriptor write that just finished; the next one,
				// if any, is started now.
				descriptorWriteQueue.remove();
				if (descriptorWriteQueue.size() > 0) {
					mBluetoothLeService.setCharacteristicNotification(
							descriptorWriteQueue.element(), true);
					mBluetoothLeService.setDescriptor(descriptorWriteQueue
							.element());
				} else if (mConfigurationAction == READ_CONFIGURATION) {
					// Index 1 stays 0, so this is the get command for address 2, the first step of
					// the read chain.
					byte[] cmdArray = new byte[4];
					cmdArray[0] = 1;
					byte[] value2 = Utility.getbyteValue(2,
							Utility.FORMAT_UINT16, 0);
					cmdArray[2] = value2[0];
					cmdArray[3] = value2[1];
					writeGattCharacteristic(new WriteCharInformation(mDataChar,
							cmdArray));
				} else if (mConfigurationAction == WRITE_CONFIGURATION
						&& values != null) {
					try {
						byte[] data = values.getValues();
						// Starts the write chain with address 2 and the first two data bytes;
						// later steps follow the acknowledgements.
						byte[] cmdArray = new byte[6];
						cmdArray[0] = 1;
						cmdArray[1] = 1;
						byte[] value2 = Utility.getbyteValue(2,
								Utility.FORMAT_UINT16, 0);
						cmdArray[2] = value2[0];
						cmdArray[3] = value2[1];
						cmdArray[4] = data[0];
						cmdArray[5] = data[1];
						writeGattCharacteristic(new WriteCharInformation(mDataChar,
								cmdArray));
					} catch (IOException e) {
					}
				}

			} else if ("com.example.bluetooth.le.ACTION_WRITE_SUCCESS".equals(action)) {
				// The head is the write that just finished; the next queued write is sent only
				// after this confirmation, so at most one is in flight.
				characteristicWriteQueue.remove();

				if (characteristicWriteQueue.size() > 0) {
					WriteCharInformation gattinfo = characteristicWriteQueue
							.element();
					mBluetoothLeService.writeCharacteristicInfomation(
							gattinfo.mGattChar, gattinfo.mArryInfo);
				}
			} else if ("com.example.bluetooth.le.ACTION_READ_FAIL".equals(action)) {
				// On a read failure the queues are cleared so stale commands do not leak into the
				// next attempt, then the next address is scanned for 1 s later, or the activity
				// ends with status -1.
				mBluetoothLeService.close();
				characteristicWriteQueue.clear();
				descriptorWriteQueue.clear();
				if (!(bleLockInfoDravaviaListAddress.isEmpty())) {
					mDravaviaLockAddress = bleLockInfoDravaviaListAddress
							.remove(0);
					mBluetoothLeService.initialize();

					Message msg = myHandler.obtainMessage(SCAN, null);
					myHandler.sendMessageDelayed(msg, 1000);

				} else {
					return_on_activity_failed(mConfigurationAction);
				}
			}
		}
	};

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Scan results are handled on the UI thread, where the handler and the other state are
			// also used.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any exception here, such as one when no target address is set, is swallowed
					// and the scan simply goes on.
					try {
						if ((device != null)
								&& (device.getAddress() != null)
								&& (mDravaviaLockAddress.equals(device
										.getAddress()))) {
							// The pending scan stop is cancelled since the scan is stopped here by
							// hand.
							myHandler.removeMessages(CANCEL_DISCOVERY);
							mScanning = false;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							connect();
						}
					} catch (Exception e) {
					}
				}
			});

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing all messages first keeps timers and retries from acting on a destroyed
		// activity.
		myHandler.removeCallbacksAndMessages(null);
		if (mScanning) {
			scanLeDevice(false);
		}

		if (null != mGattReadNewReceiver) {
			unregisterReceiver(mGattReadNewReceiver);

		}

		if (null != mBluetoothLeService) {
			mBluetoothLeService.close();
		}

		unbindService(mServiceConnection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallingIntent = getIntent();
		// Any action other than the two known codes shows no dialog and sets no address, so the
		// session only ends by TIME_EXPIRED.
		mConfigurationAction = mCallingIntent.getIntExtra(CONFIGURATION_ACTION,
				0);
		if (mConfigurationAction == READ_CONFIGURATION) {
			bleLockInfoDravaviaListAddress = mCallingIntent
					.getStringArrayListExtra(LIST_OF_DRAVAVIA_DEVICES);
			dialog = ProgressDialog.show(this, "", this.getText(
					R.string.ALERT_GETTING_SETTINGS), true);
			// The first address becomes the current target; the rest remain for retries.
			if (!(bleLockInfoDravaviaListAddress.isEmpty()))
				mDravaviaLockAddress = bleLockInfoDravaviaListAddress.remove(0);
		} else if (mConfigurationAction == WRITE_CONFIGURATION) {
			mDravaviaLockAddress = mCallingIntent
					.getStringExtra(Utility.DRAVAVIA_LOCK_ADDRESS);
			values = (GenericValues) mCallingIntent
					.getSerializableExtra(CONFIGURATION_VALUES);
			dialog = ProgressDialog.show(this, "", this.getText(
					R.string.ALERT_SAVING_SETTINGS), true);
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// From Android 13 a runtime receiver must state whether it is exported; these broadcasts
		// come only from the app's own service, so it is not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());
		}
		// Starts the session-wide deadline that all retries share.
		Message msg = myHandler.obtainMessage(TIME_EXPIRED, null);
		myHandler.sendMessageDelayed(msg, TIME_EXPIRED_TIME_OUT);
	}

	/**
	 * Writes the blacklist step of a write: the address to block, or else a clear. Returns false
	 * when the values ask for neither, so the write is done.
	 */
	private boolean writeBlacklistStep() {
		// Blocking a six-byte address takes precedence over clearing the list; the device replies
		// with three bytes starting with 5 on success or two on failure.
		if (values.blacklist_addr != null) {
			byte[] cmdArray = new byte[8];
			cmdArray[0] = 5;
			cmdArray[1] = 1;
			cmdArray[2] = values.blacklist_addr[0];
			cmdArray[3] = values.blacklist_addr[1];
			cmdArray[4] = values.blacklist_addr[2];
			cmdArray[5] = values.blacklist_addr[3];
			cmdArray[6] = values.blacklist_addr[4];
			cmdArray[7] = values.blacklist_addr[5];
			writeGattCharacteristic(new WriteCharInformation(
					mDataChar, cmdArray));
		} else if (values.blacklist_clear) {
			// Index 1 stays 0, so the clear command is 5,0.
			byte[] cmdArray = new byte[2];
			cmdArray[0] = 5;
			writeGattCharacteristic(new WriteCharInformation(
					mDataChar, cmdArray));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Used when no device status exists; the caller then sees -1.
	 */
	private void return_on_activity_failed(int config_action) {
		return_on_activity_failed(config_action, -1);
	}

	/**
	 * Ends the session as cancelled with the action and status; the overall timer is removed so it
	 * cannot fire on a finishing activity.
	 */
	private void return_on_activity_failed(int config_action, int status) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
		if (mCallingIntent == null) {
			mCallingIntent = new Intent();
		}
		mCallingIntent.putExtra(CONFIGURATION_ACTION, config_action);
		mCallingIntent.putExtra(CONFIGURATION_STATUS, status);
		myHandler.removeMessages(TIME_EXPIRED);
		setResult(RESULT_CANCELED, mCallingIntent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * These are the action strings the receiver compares against, so every branch handled there
	 * needs its action listed here.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE_SUCCESS");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_READ_FAIL");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	/**
	 * Queues a notification enable; only the first entry is started at once, and each later one is
	 * started by ACTION_DESCRIPTOR_SUCCESS.
	 */
	public void writeGattDescriptor(BluetoothGattCharacteristic gattChar) {

		descriptorWriteQueue.add(gattChar);
		if (descriptorWriteQueue.size() == 1) {
			mBluetoothLeService.setCharacteristicNotification(gattChar, true);
			mBluetoothLeService.setDescriptor(gattChar);
		}

	}

	/**
	 * A command goes out at once only when it is the only one queued and no descriptor write is
	 * pending, since the service handles one GATT operation at a time; otherwise
	 * ACTION_WRITE_SUCCESS sends it later.
	 */
	public void writeGattCharacteristic(WriteCharInformation gattinfo) {

		characteristicWriteQueue.add(gattinfo);
		if ((characteristicWriteQueue.size() == 1)
				&& (descriptorWriteQueue.size() == 0)) {
			mBluetoothLeService.writeCharacteristicInfomation(
					gattinfo.mGattChar, gattinfo.mArryInfo);

		}

	}

	/**
	 * The BT_DISCONNECT timer is armed before connecting and is removed by GATT_CONNECTED, so it
	 * fires only if that event does not come within 7 s.
	 */
	private void connect() {
		Message msg = myHandler.obtainMessage(BT_DISCONNECT, null);
		myHandler.sendMessageDelayed(msg, TIME_OUT);
		EventLog.add("connect to mDeviceAddress" + mDravaviaLockAddress);
		mBluetoothLeService.connect(mDravaviaLockAddress);
	}

	/**
	 * Starting is ignored while a scan runs, so no second CANCEL_DISCOVERY timer is queued;
	 * stopping always clears the flag.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			if (!mScanning) {
				Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY, null);
				myHandler.sendMessageDelayed(msg, SCAN_PERIOD);

				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

	}

	/**
	 * Pairs a characteristic with the bytes to write to it, for the write queue.
	 */
	private class WriteCharInformation {
		BluetoothGattCharacteristic mGattChar;
		byte[] mArryInfo;

		public WriteCharInformation(BluetoothGattCharacteristic gattChar,
				byte[] array) {
			mGattChar = gattChar;
			mArryInfo = array;
		}
	}

}

/*
 * Upgrades a lock's firmware over Bluetooth LE and returns the outcome to the caller as an
 * activity result. A background task loads the recommended firmware image and its CRC, then the
 * activity binds BluetoothLeService and listens to its GATT broadcasts. The lock is found by scan
 * and connected, notifications are enabled, and the lock is authenticated and rebooted into DFU
 * mode; admin mode goes straight to the reboot on the service's existing connection. After the DFU
 * reboot the lock is scanned and connected again, and the image is streamed in 20-byte writes and
 * then committed. Every delay, watchdog and retry runs through messages on one Handler, and the
 * broadcast receiver and the Handler share the activity's flags.
 */
package se.dravavia.tesmobile.ble;

import android.annotation.SuppressLint;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

import se.jalrizo.mobile.commonlock.FirmwareReader;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage;
import se.jalrizo.mobile.lock.SttLockFirmwareReader;
import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.ble.data.Utility;
import se.dravavia.tesmobile.log.EventLog;

@SuppressLint("NewApi")
public class FirmwareUpgradeActivity extends Activity {
	/**
	 * Caps adapter restarts after a connect watchdog fires. With 2, the first two timeouts restart
	 * Bluetooth and scan again, and the third ends in failure.
	 */
	private static final int BT_ADAPTER_RESTART_RETRIES_COUNT = 2;
	/**
	 * Handler message codes. The arithmetic gives CANCEL_DISCOVERY 6, SCAN 11,
	 * ENABLE_AND_RETURN_ERROR 15, SEND_DATA 16, BT_RESTART_ADAPTER 4, ENABLE_BT_AND_FINISH 13,
	 * ENABLE_BT 17 and TIME_EXPIRED 14. They must stay distinct because MyHandler switches on
	 * them.
	 */
	private static final int CANCEL_DISCOVERY = 6;
	private static final int SCAN = CANCEL_DISCOVERY + 5;
	private static final int ENABLE_AND_RETURN_ERROR = SCAN + 4;
	private static final int SEND_DATA = ENABLE_AND_RETURN_ERROR + 1;
	private static final int BT_RESTART_ADAPTER = 4;
	private static final int ENABLE_BT_AND_FINISH = SEND_DATA - 3;
	private static final int ENABLE_BT = ENABLE_BT_AND_FINISH + 4;
	private static final int TIME_EXPIRED = 14;
	/**
	 * Milliseconds to wait for a connection or for service discovery before the adapter is
	 * restarted.
	 */
	private static final int BT_RESTART_ADAPTER_TIME_OUT = 7000;
	/**
	 * Milliseconds a scan may run without finding the lock before the upgrade fails.
	 */
	private static final long SCAN_PERIOD = 5000;
	/**
	 * 
	 * 11 for success
	 */
	public static int RESULT_UPGRADE_OK = 11;
	/**
	 * Result extra key holding 0 on failure or RESULT_UPGRADE_OK on success.
	 */
	public static String UPGRADE_STATUS = "upgradestatus";
	private String mLockAddress;
	private Lock mLock;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGattCharacteristic mAuthAndStreamChar;
	private BluetoothGattCharacteristic mDataAndCommandChar;
	/**
	 * Whole firmware image, filled by GetFirmwareFile before any Bluetooth work starts.
	 */
	private byte[] mFirmwareFile;
	/**
	 * Key code saved by sendAuthLogin and needed later to answer the lock's challenge.
	 */
	private byte[] mLockKeyCode;
	private boolean mScanning;
	BluetoothDevice mBTDevice;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Set once the commit command is sent, so the next disconnect is reported as success.
	 */
	private boolean mReadyToCommit = false;
	/**
	 * True while the lock is expected to run its DFU bootloader. It decides whether a disconnect
	 * leads to a rescan and whether a new connection sends setup instead of login.
	 */
	private boolean mDfuMode = false;
	/**
	 * True from the lock's start reply until the last chunk is sent. A disconnect in this window
	 * fails the upgrade.
	 */
	private boolean mDataTransferStarted = false;
	/**
	 * Records that the service was bound and the receiver registered, so onDestroy undoes them
	 * only then.
	 */
	private boolean mIsBleRegistered = false;
	Button mUpgradeButton;
	/**
	 * Index of the next firmware byte to send. It is reset to 0 by sendSetupFW.
	 */
	int mOffset = 0;
	Intent mCallingIntent = null;
	ProgressDialog dialog;
	ProgressDialog initDialog;
	private int mFirmwareSize;
	private int mFirmwareCrc;
	private int mBtAdapterRestartedCount = 0;
	private boolean isLockInAdminMode = false;
	FirmwareVersion mFirmwareVersion;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The adapter comes from BluetoothManager, and the lock to upgrade comes from the "Lock"
		// extra. The init dialog stays up until the lock accepts the setup or the upgrade ends.
		super.onCreate(savedInstanceState);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mCallingIntent = getIntent();
		mLock = (Lock) mCallingIntent.getSerializableExtra("Lock");

		initDialog = new ProgressDialog(this);
		initDialog.setCanceledOnTouchOutside(false);
		initDialog.setMessage(getString(R.string.init));
		initDialog.show();
		// Bluetooth setup waits for this task, because setup needs the firmware size and CRC.
		new GetFirmwareFile().execute();
	}

	private boolean registerServices() {
		// Reads the target address and admin-mode flag, binds the service and registers the
		// receiver. It also arms an overall limit of 600000 ms (10 minutes) on the whole upgrade.
		// It always returns true.
		mLockAddress = mCallingIntent
				.getStringExtra(Utility.DRAVAVIA_LOCK_ADDRESS);
		isLockInAdminMode = mCallingIntent.getBooleanExtra("inadminmode", false);
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());
		Message msg1 = myHandler.obtainMessage(TIME_EXPIRED);
		myHandler.sendMessageDelayed(msg1, 1000 * 60 * 10);
		return true;
	}

	private void failAndReturn() {
		// Cancels the overall limit first so it cannot fire after the failure result is set.
		// Dialog dismiss errors are ignored so the result is still delivered.
		myHandler.removeMessages(TIME_EXPIRED);
		try {
			if (initDialog != null)
				initDialog.dismiss();
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
		}
		if (mCallingIntent == null)
			mCallingIntent = new Intent();

		mCallingIntent.putExtra(UPGRADE_STATUS, 0);
		mCallingIntent.putExtra("Lock", mLock);
		mCallingIntent.putExtra("Firmewareversion", mFirmwareVersion);
		setResult(RESULT_CANCELED, mCallingIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending ENABLE_BT or ENABLE_AND_RETURN_ERROR means the adapter was turned off and is
		// waiting to be turned on again. Those messages are removed just below, so the adapter is
		// enabled here, and this check must come before the removal.
		if (myHandler.hasMessages(ENABLE_BT) || myHandler.hasMessages(ENABLE_AND_RETURN_ERROR))
			mBluetoothAdapter.enable();
		myHandler.removeCallbacksAndMessages(null);
		if (mScanning)
			scanLeDevice(false);
		EventLog.add("ondestroy called");
		// Unbinds and unregisters only if registerServices ran, so a failed firmware load does not
		// unregister something never registered.
		if (mIsBleRegistered) {
			mIsBleRegistered = false;
			if (mGattReadNewReceiver != null) {
				unregisterReceiver(mGattReadNewReceiver);
			}

			if (mBluetoothLeService != null)
				mBluetoothLeService.close();

			unbindService(mServiceConnection);
		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// In admin mode the characteristics come from the service's current GATT without
			// scanning or connecting, and the DFU reboot is sent at once. Otherwise the service is
			// initialized and a scan begins, and a failed initialize just finishes without setting
			// a result.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();

			if (isLockInAdminMode) {
				BluetoothGattService mBluetoothGattService = mBluetoothLeService
						.getGattService(GattAttributes.ACE_SERVICE);
				mAuthAndStreamChar = mBluetoothGattService
						.getCharacteristic(UUID
								.fromString(GattAttributes.AUTH_AND_STREAM_CHAR));
				mDataAndCommandChar = mBluetoothGattService
						.getCharacteristic(UUID
								.fromString(GattAttributes.DATA_AND_COMMAND_CHAR));
				myHandler.removeMessages(CANCEL_DISCOVERY);
				mDfuMode = true;
				sendRebootDFU();
			} else {
				if (!mBluetoothLeService.initialize()) {
					finish();
					return;
				}
				// Start scanning for the lock after the service is initialized.
				Message msg = myHandler.obtainMessage(SCAN);
				myHandler.sendMessage(msg);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read
	private final BroadcastReceiver mGattReadNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connected: the 7 s watchdog set by connect is restarted so that service discovery
			// gets its own time limit.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

				myHandler.removeMessages(BT_RESTART_ADAPTER);
				Message msg = myHandler.obtainMessage(BT_RESTART_ADAPTER);
				myHandler.sendMessageDelayed(msg, BT_RESTART_ADAPTER_TIME_OUT);
				mBluetoothLeService.discoverServices();

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Disconnected: pending restart and data messages are dropped. The flags then
				// choose the outcome: success after a commit, failure in mid-transfer, or a rescan
				// 2 s later to reach the lock again after its DFU reboot.
				mBluetoothLeService.close();

				myHandler.removeMessages(BT_RESTART_ADAPTER);
				myHandler.removeMessages(SEND_DATA);
				
				if (mReadyToCommit) {
					Message msg = myHandler.obtainMessage(ENABLE_BT_AND_FINISH);
					myHandler.sendMessage(msg);
					mReadyToCommit = false;

				}

				if (mDataTransferStarted) {
					myHandler.removeMessages(SEND_DATA);
					myHandler.removeMessages(TIME_EXPIRED);
					// The adapter is turned off here, and ENABLE_AND_RETURN_ERROR turns it back on
					// 1 s later before reporting failure.
					mBluetoothAdapter.disable();
					Message msg3 = myHandler
							.obtainMessage(ENABLE_AND_RETURN_ERROR);
					myHandler.sendMessageDelayed(msg3, 1000);
				} else if (mDfuMode) {
						Message msg = myHandler.obtainMessage(SCAN);
						myHandler.sendMessageDelayed(msg, 2000);
					
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {

				// Discovery finished, so the watchdog is cancelled. A missing service or
				// characteristic raises an exception, which ends the upgrade through
				// failAndReturn.
				myHandler.removeMessages(BT_RESTART_ADAPTER);
				BluetoothGattService mBluetoothGattService;
				try {
					mBluetoothGattService = mBluetoothLeService
							.getGattService(GattAttributes.ACE_SERVICE);
					mAuthAndStreamChar = mBluetoothGattService
							.getCharacteristic(UUID
									.fromString(GattAttributes.AUTH_AND_STREAM_CHAR));
					mDataAndCommandChar = mBluetoothGattService
							.getCharacteristic(UUID
									.fromString(GattAttributes.DATA_AND_COMMAND_CHAR));
					if (mAuthAndStreamChar == null || mDataAndCommandChar == null)
						throw new Exception();
				} catch (Exception e) {
					failAndReturn();
					return;
				}
				mBluetoothLeService.setCharacteristicNotification(
						mAuthAndStreamChar, true);
				// Notifications are enabled one descriptor at a time. The second one is written
				// only after the first reports success.
				mBluetoothLeService.setDescriptor(mAuthAndStreamChar);

			} else if ("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS"
					.equals(action)) {

				String dataUUID = intent
						.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
				// After the auth characteristic's descriptor, the data characteristic's descriptor
				// is written. After that one, the first command is sent: login before DFU, or
				// firmware setup once in DFU.
				if (dataUUID.equals(GattAttributes.AUTH_AND_STREAM_CHAR)) {
					mBluetoothLeService.setCharacteristicNotification(
							mDataAndCommandChar, true);
					mBluetoothLeService.setDescriptor(mDataAndCommandChar);
				} else if (dataUUID
						.equals(GattAttributes.DATA_AND_COMMAND_CHAR)) {

					if (!mDfuMode) {
						sendAuthLogin();
					} else
						sendSetupFW();
				}

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				final String dataUUID = intent
						.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
				final byte[] data = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				parseResponse(dataUUID, data);
			} else if ("com.example.bluetooth.le.ACTION_WRITE_SUCCESS".equals(action)) {
				String dataUUID = intent
						.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
				// Each acknowledged write on the stream characteristic sends the next chunk, so
				// only one chunk is in flight at a time.
				if (dataUUID.equals(GattAttributes.AUTH_AND_STREAM_CHAR)) {
					if (mDataTransferStarted) {
						sendData();
					}
				}
			}
		}
	};

	/**
	 * Registers the intent and their actions which needs to be registered for
	 * receiving the broadcast events.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Lists the same six actions that mGattReadNewReceiver checks, so any action added to the
		// receiver must also be added here.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE_SUCCESS");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	private void parseResponse(String UUID, byte[] response) {
		// On the auth characteristic, a 16-byte value is a challenge and a 1-byte value is the
		// login result. A result of 0 moves on to the DFU reboot, and any other value disconnects
		// and fails. Values of other lengths are ignored.
		if (GattAttributes.AUTH_AND_STREAM_CHAR.equals(UUID)) {
			if (response.length == 16) {
				sendChallengeResponse(response);
			} else if (response.length == 1) {
				int res = response[0];
				if (res == 0) {
					mDfuMode = true;
					sendRebootDFU();
				} else {
					mBluetoothLeService.disconnect();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					mBluetoothLeService.close();
					failAndReturn();
				}
			}
		} else if (GattAttributes.DATA_AND_COMMAND_CHAR.equals(UUID)) {
			// On the data characteristic, the first byte is a status. 1 starts streaming, 2
			// triggers the commit, 3 and 10 to 13 are ignored, and any other value aborts.
			int result = response[0];
			switch (result) {
			case 1:

				try {
					initDialog.dismiss();
				} catch (Exception e) {
				}

				dialog = new ProgressDialog(this);

				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
				dialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));

				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMax(100);
				dialog.show();
				
				mDataTransferStarted = true;
				// Default write type means each write is acknowledged, and that acknowledgement is
				// the ACTION_WRITE_SUCCESS that drives sendData.
				mAuthAndStreamChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				sendData();
				break;
			case 2:
				mDfuMode = false;
				mReadyToCommit = true;
				sendCommit();
				break;
			case 3:
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			default:
				mDfuMode = false;
				try {
					initDialog.dismiss();
				} catch (Exception e) {
				}
				if (mCallingIntent == null)
					mCallingIntent = new Intent();
				myHandler.removeMessages(TIME_EXPIRED);
				// Abort path: the adapter is turned off, and TIME_EXPIRED fires 500 ms later and
				// then schedules the failure result, which turns Bluetooth back on.
				mBluetoothAdapter.disable();
				Message msg3 = myHandler.obtainMessage(TIME_EXPIRED);
				myHandler.sendMessageDelayed(msg3, 500);
			}
		}
	}

	private void sendAuthLogin() {
		// If createLoginInfo throws IOException, codeKey stays null and null is what gets written.
		byte[] codeKey = null;
		try {
			codeKey = Utility.createLoginInfo(mLock);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mLockKeyCode = mLock.getLockInfo().getLockKeyCode();
		mBluetoothLeService
				.writeCharacteristicInfomation(mAuthAndStreamChar, codeKey);
	}

	private void sendRebootDFU() {
		// Builds the three bytes {0x04, 0x00, 0x01} and writes them to the command characteristic.
		// The lock is then expected to disconnect and come back in DFU mode.
		byte[] command = new byte[3];
		command[0] = 0x04;
		command[2] = 0x01;
		mBluetoothLeService.writeCharacteristicInfomation(mDataAndCommandChar,
				command);
	}

	private void sendSetupFW() {
		// Writes opcode 0, then the image size as UINT32, then the CRC as UINT16, and restarts the
		// stream offset at 0 for the transfer that follows.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mOffset = 0;
			out.write(0);
			out.write(Utility.getbyteValue(mFirmwareSize, Utility.FORMAT_UINT32, 0));
			out.write(Utility.getbyteValue(mFirmwareCrc, Utility.FORMAT_UINT16, 0));

			mBluetoothLeService.writeCharacteristicInfomation(
					mDataAndCommandChar, out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendChallengeResponse(byte[] dataValue) {

		// Forms a 32-byte buffer from the 16-byte key code and the 16-byte challenge, hashes it
		// with Utility.hashnew, and sends the first 16 bytes of the hash. It relies on
		// sendAuthLogin having already set mLockKeyCode.
		byte[] code = new byte[32];
		System.arraycopy(mLockKeyCode, 0, code, 0, 16);
		System.arraycopy(dataValue, 0, code, 16, dataValue.length);

		byte[] challengeAnswerCode = Utility.hashnew(code);

		byte[] firstpart = new byte[16];
		System.arraycopy(challengeAnswerCode, 0, firstpart, 0, 16);
		mBluetoothLeService.writeCharacteristicInfomation(mAuthAndStreamChar,
				firstpart);
	}

	private void sendData() {
		// Sends at most 20 bytes from mOffset and updates the progress percentage. For a 45-byte
		// image the writes are 20, 20 and 5 bytes, and progress goes 44, 88 and 100. The write
		// after the last chunk finds mOffset equal to the length, ends the transfer and leaves
		// progress at 100.
		int count = mFirmwareFile.length - mOffset;
		byte[] data;
		if (count > 20) {
			count = 20;
			data = new byte[count];
		} else {
			data = new byte[count];
		}

		if (mOffset != mFirmwareFile.length) {
			System.arraycopy(mFirmwareFile, mOffset, data, 0, count);
			mBluetoothLeService.writeCharacteristicInfomation(mAuthAndStreamChar,
					data);
			mOffset = mOffset + count;
			int value = mOffset * 100 / mFirmwareFile.length;
			dialog.setProgress(value);
		} else {
			mDataTransferStarted = false;
			dialog.setProgress(100);
		}
	}

	private void sendCommit() {
		// The one-byte commit follows the lock's status 2. The lock's later disconnect is what
		// reports success.
		byte[] command = new byte[] { 0x01 };
		mBluetoothLeService.writeCharacteristicInfomation(mDataAndCommandChar,
				command);
	}

	private byte[] getFirmwareFile(InputStream is, int length) {
		// Reads until `length` bytes are filled or the stream ends. mFirmwareSize is set to the
		// requested length, not to the count read. Any exception returns null after closing the
		// stream.
		byte[] bs = null;
		try {
			bs = new byte[length];
			int offset = 0;
			int numRead = 0;
			while (offset < bs.length
					&& (numRead = is.read(bs, offset, bs.length - offset)) >= 0) {
				offset += numRead;
			}
			is.close();
			mFirmwareSize = bs.length;
		} catch (Exception e) {
			bs = null;
			try {
				is.close();
			} catch (Exception e2) {
			}
		}
		return bs;
	}

	private int calculateCRC(byte[] firmwareFile) {
		// Byte-wise 16-bit CRC in the CCITT form, starting from 0 and masked to 16 bits after each
		// byte. Bits shifted above bit 15 never move back down, so the mask gives the right value.
		// Example: the single byte 0x01 gives 0x0001, then 0x1001, then 0x1021.
		int val = 0;
		for (byte value : firmwareFile) {
			val = (val >> 8) | (val << 8);
			val ^= value & 0xFF;
			val ^= (val & 0xFF) >> 4;
			val ^= (val << 8) << 4;
			val ^= ((val & 0xFF) << 4) << 1;
			val &= 0xffff;
		}
		return val;
	}

	private void scanLeDevice(final boolean enable) {
		// Clears any earlier match and starts a scan only if one is not already running. The scan
		// is limited to SCAN_PERIOD by a CANCEL_DISCOVERY message.
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mBTDevice = null;
			if (!mScanning) {
				Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY);
				myHandler.sendMessageDelayed(msg, SCAN_PERIOD);
				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}

		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Scan results are handled on the UI thread, like the Handler and the receiver, so the
			// shared flags are only touched from that thread. The first device whose address
			// matches stops the scan and its timeout, and then the connection starts.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (device != null && device.getAddress() != null) {
							System.err.println("mLockAdress: " + mLockAddress);
							System.err.println("device.getAddress(): "
									+ device.getAddress());
							if (mLockAddress.equals(device.getAddress())) {

								mBTDevice = device;
								myHandler.removeMessages(CANCEL_DISCOVERY);
								mScanning = false;
								mBluetoothAdapter
										.stopLeScan(mLeScanCallback);
								connect();

							}
						}
					} catch (Exception e) {
					}
				}
			});
		}
	};

	private void connect() {
		// Arms the 7 s watchdog that restarts the adapter if ACTION_GATT_CONNECTED does not
		// arrive.
		mDataTransferStarted = false;
		Message msg = myHandler.obtainMessage(BT_RESTART_ADAPTER);
		myHandler.sendMessageDelayed(msg, BT_RESTART_ADAPTER_TIME_OUT);
		mBluetoothLeService.connect(mLockAddress);
	}

	private final MyHandler myHandler = new MyHandler(this);

	/**
	 * Holds the activity weakly, so pending delayed messages do not keep it in memory. Messages
	 * that arrive after the activity is gone are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<FirmwareUpgradeActivity> mActivity;

		public MyHandler(FirmwareUpgradeActivity activity) {
			mActivity = new WeakReference<FirmwareUpgradeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FirmwareUpgradeActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// The connection or discovery watchdog fired. Bluetooth is turned off, and 3 s
				// later it is either turned back on for a retry or the upgrade fails. With a limit
				// of 2 the counter goes 0→1 and 1→2, and the third timeout resets it and fails.
				case BT_RESTART_ADAPTER:
					EventLog.add("BT_RESTART_ADAPTER");
					activity.mBluetoothLeService.close();
					activity.mBluetoothAdapter.disable();
					if (activity.mBtAdapterRestartedCount < BT_ADAPTER_RESTART_RETRIES_COUNT) {
						activity.mBtAdapterRestartedCount++;
						Message msg3 = obtainMessage(ENABLE_BT);
						sendMessageDelayed(msg3, 3000);
					} else {
						activity.mBtAdapterRestartedCount = 0;
						sendMessageDelayed(obtainMessage(ENABLE_AND_RETURN_ERROR), 3000);
					}
					break;
				case ENABLE_BT:
					activity.mBluetoothAdapter.enable();
					// Waits 3 s after enabling so the adapter can come up before scanning.
					this.sendMessageDelayed(this.obtainMessage(SCAN), 3000);
					break;
				case ENABLE_AND_RETURN_ERROR:
					try {
						if (activity.initDialog != null)
							activity.initDialog.dismiss();
						if (activity.dialog != null)
							activity.dialog.dismiss();
					} catch (Exception e) {
					}
					if (activity.mCallingIntent == null)
						activity.mCallingIntent = new Intent();
					// Turns Bluetooth back on, because every path that reaches here may have
					// turned it off.
					activity.mBluetoothAdapter.enable();
					activity.mCallingIntent.putExtra(UPGRADE_STATUS, 0);
					activity.mCallingIntent.putExtra("Lock", activity.mLock);
					activity.mCallingIntent.putExtra("Firmewareversion", activity.mFirmwareVersion);
					activity.setResult(Activity.RESULT_CANCELED, activity.mCallingIntent);
					activity.finish();

					break;
				case CANCEL_DISCOVERY:
					// Scan timed out without finding the lock, so the upgrade fails 3 s later.
					activity.mScanning = false;
					activity.mBluetoothAdapter.stopLeScan(activity.mLeScanCallback);
					this.sendMessageDelayed(this.obtainMessage(ENABLE_AND_RETURN_ERROR), 3000);

					break;
				case SCAN:
					activity.scanLeDevice(true);
					break;
				case ENABLE_BT_AND_FINISH:

					try {
						if (activity.dialog != null)
							activity.dialog.dismiss();
					} catch (Exception e) {
					}
					if (activity.mCallingIntent == null)
						activity.mCallingIntent = new Intent();
					activity.mCallingIntent.putExtra(UPGRADE_STATUS,
							RESULT_UPGRADE_OK);
					activity.setResult(Activity.RESULT_OK, activity.mCallingIntent);
					// Extras added after setResult still reach the caller here, because the same
					// Intent object is passed to setResult.
					activity.mCallingIntent.putExtra("Firmewareversion", activity.mFirmwareVersion);
					activity.mCallingIntent.putExtra("Lock", activity.mLock);
					this.removeMessages(TIME_EXPIRED);
					activity.mBluetoothAdapter.enable();
					activity.finish();
					break;
				case SEND_DATA:
					activity.sendData();
					break;
				case TIME_EXPIRED:
					// Overall limit or abort: Bluetooth is turned off, and the failure result
					// follows 3 s later.
					if (activity.mCallingIntent == null)
						activity.mCallingIntent = new Intent();
					activity.mBluetoothAdapter.disable();
					Message msg4 = obtainMessage(ENABLE_AND_RETURN_ERROR);
					sendMessageDelayed(msg4, 3000);
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	};

	private class GetFirmwareFile extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread. Any failure, including a null image that makes
			// calculateCRC throw, returns false.
			Boolean result = true;
			FirmwareVersion fwVersion = FirmwareVersion
					.parseVersion(((ApplicationState) getApplication())
							.session().getRecommendedVersion("lockHwIdAce"));

			InputStream is = null;
			try {
				LockFirmwareRecordStoreStorage firmwareStorage = new LockFirmwareRecordStoreStorage();
				// Set before the image is read, so failure results still carry the version that
				// was tried.
				mFirmwareVersion = fwVersion;
				FirmwareReader firmwareReader = new SttLockFirmwareReader(
						fwVersion, firmwareStorage);
				is = firmwareReader.openStream();

				mFirmwareFile = getFirmwareFile(is, firmwareReader.size());
				mFirmwareCrc = calculateCRC(mFirmwareFile);
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. Bluetooth work starts only after the image and CRC are ready.
			if (result)
				mIsBleRegistered = registerServices();
			else
				failAndReturn();
		}
	}
}

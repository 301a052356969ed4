package se.dravavia.tesmobile.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

import se.dravavia.tesmobile.log.EventLog;

/**
 * Holds the GATT connection to one ACE lock for the activities and fragments bound to it, and
 * broadcasts every GATT callback as an intent. The connection survives between bindings, so a
 * second client can use the one the first has opened.
 * <ul>
 * <li>ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED: no
 * extras.</li>
 * <li>ACTION_DATA_AVAILABLE: a notification; EXTRA_DATA its bytes, CHAR_UUID_DATA the
 * characteristic.</li>
 * <li>ACTION_WRITE_SUCCESS: a characteristic write completed; CHAR_UUID_DATA.</li>
 * <li>ACTION_DESCRIPTOR_SUCCESS: notifications were enabled; CHAR_UUID_DATA the descriptor's
 * characteristic.</li>
 * <li>ACTION_READ_FAIL: discovery or a write failed.</li>
 * </ul>
 * Discovery is started by the client, on ACTION_GATT_CONNECTED.
 */
public class BluetoothLeService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_WRITE_SUCCESS = "com.example.bluetooth.le.ACTION_WRITE_SUCCESS";
	public static final String ACTION_DESCRIPTOR_SUCCESS = "com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS";
	public static final String ACTION_READ_FAIL = "com.example.bluetooth.le.ACTION_READ_FAIL";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	public static final String CHAR_UUID_DATA = "com.example.bluetooth.le.CHAR_UUID_DATA";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(new Intent(ACTION_GATT_CONNECTED));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			broadcastResult(status, new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			broadcastResult(status, new Intent(ACTION_WRITE_SUCCESS)
					.putExtra(CHAR_UUID_DATA, characteristic.getUuid().toString()));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcast(new Intent(ACTION_DATA_AVAILABLE)
					.putExtra(EXTRA_DATA, characteristic.getValue())
					.putExtra(CHAR_UUID_DATA, characteristic.getUuid().toString()));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			broadcastResult(status, new Intent(ACTION_DESCRIPTOR_SUCCESS)
					.putExtra(CHAR_UUID_DATA, descriptor.getCharacteristic().getUuid().toString()));
		}
	};

	private void broadcastResult(int status, Intent success) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			broadcast(success);
		} else {
			EventLog.add("GATT " + success.getAction() + " failed with status " + status);
			broadcast(new Intent(ACTION_READ_FAIL));
		}
	}

	private void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * @return false when the phone has no Bluetooth
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Opens a new GATT connection to the address, closing any previous one. The outcome arrives
	 * as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void discoverServices() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.discoverServices();
		}
	}

	/**
	 * @return null before discovery, or when the lock has no such service
	 */
	public BluetoothGattService getGattService(String uuid) {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(uuid));
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
	}

	/**
	 * Enables the lock's notifications in the characteristic's configuration descriptor; the
	 * outcome arrives as ACTION_DESCRIPTOR_SUCCESS.
	 */
	public void setDescriptor(BluetoothGattCharacteristic characteristic) {
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Writes the bytes with response; the outcome arrives as ACTION_WRITE_SUCCESS.
	 */
	public void writeCharacteristicInfomation(BluetoothGattCharacteristic characteristic, byte[] value) {
		characteristic.setValue(value);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}
}

/*
 * GattLink: joins one GATT connection that the app opened under Robolectric (ShadowBluetoothGatt)
 * to a stand-in ACE door lock (StandInLock, AceSession; not a real lock). It stands between the
 * shadow and the app's BluetoothGattCallback: it connects, offers the lock's service (0000fff0
 * with characteristics fff1 and fff2, each with descriptor 2902) for discovery, passes every
 * callback on, hands what the app writes to the lock, and sends the lock's answers as
 * notifications on the characteristics whose notifications the app has enabled. Answers and a
 * drop by the lock are posted to the main looper, after the write's own callback.
 */
package lockstub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

final class GattLink extends BluetoothGattCallback {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final StandInLock lock;
	private final BluetoothGattCallback app;
	private final ShadowBluetoothGatt shadow;
	private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final AceSession session;
	private final Handler main = new Handler(Looper.getMainLooper());

	private GattLink(StandInLock lock, ShadowBluetoothGatt shadow) {
		this.lock = lock;
		this.shadow = shadow;
		app = shadow.getGattCallback();
		session = new AceSession(lock);
		for (UUID uuid : new UUID[] { AceSession.AUTH, AceSession.DATA }) {
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(characteristic);
			shadow.allowCharacteristicNotification(characteristic);
		}
	}

	/**
	 * Takes over a new connection to the lock; the app hears it connect on the main looper.
	 */
	static void attach(final StandInLock lock, BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		GattLink link = new GattLink(lock, shadow);
		shadow.setGattCallback(link);
		shadow.addDiscoverableService(link.service);
		link.main.post(new Runnable() {
			@Override
			public void run() {
				if (!shadow.isClosed()) {
					shadow.notifyConnection(lock.address());
				}
			}
		});
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		app.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		app.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		app.onDescriptorWrite(gatt, descriptor, status);
	}

	@Override
	public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		app.onCharacteristicWrite(gatt, characteristic, status);
		final List<AceSession.Reply> replies = session.write(characteristic.getUuid(), characteristic.getValue().clone());
		final boolean drop = session.dropsLink();
		main.post(new Runnable() {
			@Override
			public void run() {
				for (AceSession.Reply reply : replies) {
					notifyApp(gatt, reply);
				}
				if ((drop || !LockRange.contains(lock)) && shadow.isConnected()) {
					shadow.notifyDisconnection(lock.address());
				}
			}
		});
	}

	private void notifyApp(BluetoothGatt gatt, AceSession.Reply reply) {
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(reply.characteristic);
		byte[] config = characteristic.getDescriptor(NOTIFICATION_CONFIG).getValue();
		if (shadow.isConnected() && !shadow.isClosed() && LockRange.contains(lock)
				&& Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			characteristic.setValue(reply.value);
			app.onCharacteristicChanged(gatt, characteristic);
		}
	}
}

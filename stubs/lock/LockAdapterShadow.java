/*
 * LockAdapterShadow: Robolectric's BluetoothAdapter shadow, with discovery and LE scans that find
 * the stand-in door locks in LockRange (StandInLock; not real locks). Discovery broadcasts
 * ACTION_FOUND (EXTRA_DEVICE, EXTRA_NAME, EXTRA_RSSI = the lock's signal) for each classic lock
 * half a second after it starts, and ACTION_DISCOVERY_FINISHED when it is cancelled or after 12 s.
 * An LE scan reports each ACE lock to the scan's callback (with its signal) 100 ms after it
 * starts, with an advertisement holding the flags, the lock's maker data (length 9, type 0x12:
 * 18 E2 88, the last three bytes of its address, u16 battery mV) and its name. Everything arrives
 * on the main looper.
 */
package lockstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class LockAdapterShadow extends ShadowBluetoothAdapter {
	private static final long FOUND_AFTER = 500;
	private static final long INQUIRY = 12000;
	private static final long ADVERTISED_AFTER = 100;

	@RealObject
	private BluetoothAdapter adapter;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** Counts discoveries, so that a finished one ends no later one. */
	private volatile int discovery;

	@Implementation
	@Override
	protected boolean startDiscovery() {
		if (!isEnabled() || !super.startDiscovery()) {
			return false;
		}
		final int run = ++discovery;
		for (final StandInLock lock : LockRange.locks()) {
			if (lock.deviceType() != StandInLock.ACE) {
				main.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (run == discovery && isDiscovering() && LockRange.contains(lock)) {
							Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
							found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(lock.address()));
							found.putExtra(BluetoothDevice.EXTRA_NAME, lock.bluetoothName());
							found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) lock.signal());
							RuntimeEnvironment.getApplication().sendBroadcast(found);
						}
					}
				}, FOUND_AFTER);
			}
		}
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (run == discovery) {
					cancelDiscovery();
				}
			}
		}, INQUIRY);
		return true;
	}

	@Implementation
	@Override
	protected boolean cancelDiscovery() {
		if (isDiscovering()) {
			discovery++;
			super.cancelDiscovery();
			main.post(new Runnable() {
				@Override
				public void run() {
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}
			});
		}
		return true;
	}

	@Implementation
	@Override
	protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
		if (!super.startLeScan(serviceUuids, callback)) {
			return false;
		}
		for (final StandInLock lock : LockRange.locks()) {
			if (lock.deviceType() == StandInLock.ACE) {
				main.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getLeScanCallbacks().contains(callback) && LockRange.contains(lock)) {
							callback.onLeScan(adapter.getRemoteDevice(lock.address()), lock.signal(), advertisement(lock));
						}
					}
				}, ADVERTISED_AFTER);
			}
		}
		return true;
	}

	private static byte[] advertisement(StandInLock lock) {
		byte[] address = lock.addressBytes();
		int mv = lock.batteryMillivolts();
		byte[] name = lock.bluetoothName().getBytes(Charset.forName("UTF-8"));
		ByteArrayOutputStream ad = new ByteArrayOutputStream();
		ad.write(new byte[] { 2, 0x01, 0x06, 9, 0x12, 0x18, (byte) 0xE2, (byte) 0x88, address[3], address[4], address[5],
				(byte) mv, (byte) (mv >> 8), (byte) (name.length + 1), 0x09 }, 0, 15);
		ad.write(name, 0, name.length);
		return ad.toByteArray();
	}
}

/*
 * LockDeviceShadow: Robolectric's BluetoothDevice shadow, joined to the stand-in door locks in
 * LockRange (StandInLock; not real locks). A device at a stand-in lock's address shows the lock's
 * name and type; each RFCOMM socket to a classic lock gets a fresh socket whose streams that lock
 * serves (ClassicSession), so reconnects reach it again; a GATT connection to an ACE lock is
 * joined to it (GattLink). Any other socket fails to connect, as with nothing in range.
 */
package lockstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class LockDeviceShadow extends ShadowBluetoothDevice {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected String getName() {
		StandInLock lock = LockRange.find(device.getAddress());
		return lock != null ? lock.bluetoothName() : super.getName();
	}

	@Implementation
	@Override
	protected int getType() {
		StandInLock lock = LockRange.find(device.getAddress());
		if (lock == null) {
			return super.getType();
		}
		return lock.deviceType() == StandInLock.ACE ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC;
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		StandInLock lock = LockRange.find(device.getAddress());
		if (lock != null && lock.deviceType() != StandInLock.ACE && SERIAL_PORT.equals(uuid) && adapterOn()) {
			new SocketLink(lock, socket).start();
		} else {
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			shadow.setConnectException(new IOException("No lock answers at " + device.getAddress()));
			socket.close();
		}
		return socket;
	}

	@Implementation
	@Override
	protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
		BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
		StandInLock lock = LockRange.find(device.getAddress());
		if (lock != null && lock.deviceType() == StandInLock.ACE && adapterOn()) {
			GattLink.attach(lock, gatt);
		}
		return gatt;
	}

	static boolean adapterOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Serves one socket: the app's writes go to the lock, its replies back to the app.
	 */
	private static final class SocketLink extends Thread {
		private final StandInLock lock;
		private final BluetoothSocket socket;

		SocketLink(StandInLock lock, BluetoothSocket socket) {
			super("stand-in lock link");
			setDaemon(true);
			this.lock = lock;
			this.socket = socket;
		}

		@Override
		public void run() {
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			try {
				new ClassicSession(lock, new AppBytes(shadow), shadow.getInputStreamFeeder()).serve();
			} catch (IOException e) {
				// The link has ended.
			}
		}

		/**
		 * What the app writes to the socket. It ends once the app has closed the socket (or
		 * never connected it within a minute), the lock has left the range or Bluetooth is off.
		 * Reading only what is there keeps the pipe from failing when an app thread ends.
		 */
		private final class AppBytes extends InputStream {
			private final ShadowBluetoothSocket shadow;
			private final long created = System.currentTimeMillis();
			private boolean connected;

			AppBytes(ShadowBluetoothSocket shadow) {
				this.shadow = shadow;
			}

			@Override
			public int read() throws IOException {
				while (shadow.getOutputStreamSink().available() == 0) {
					if (socket.isConnected()) {
						connected = true;
					} else if (connected || System.currentTimeMillis() - created > 60000) {
						return -1;
					}
					if (!LockRange.contains(lock) || !adapterOn()) {
						return -1;
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				return shadow.getOutputStreamSink().read();
			}
		}
	}
}

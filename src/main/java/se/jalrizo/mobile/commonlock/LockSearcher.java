package se.jalrizo.mobile.commonlock;

import java.io.IOException;

import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;

/**
 * Searches for locks nearby and reports them to a LockSearchEventListener.
 */
public interface LockSearcher {
	void searchForLocks(int timeoutMs) throws IOException, LockException;

	void cancel();

	public interface LockSearchEventListener {
		void onLockFound(BluetoothDeviceInfo deviceInfo);

		void onSearchCompleted();

		/**
		 * @param errorCode 2 when the phone has no Bluetooth, 3 when Bluetooth is off
		 */
		void onSearchFailed(int errorCode);

		void onLogEvent(String logEvent);
	}
}

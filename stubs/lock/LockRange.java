/*
 * LockRange: the stand-in door locks (StandInLock) that are in Bluetooth range of the app running
 * under Robolectric. Not real locks. A lock in range is found by discovery (classic) or LE scans
 * (ACE), takes RFCOMM connections (classic) or GATT connections (ACE), and answers the app from
 * its state. This needs the two shadows of this folder, e.g. in robolectric.properties:
 *   shadows=lockstub.LockDeviceShadow,lockstub.LockAdapterShadow
 * Bluetooth must be on (Robolectric starts with it off): BluetoothAdapter.getDefaultAdapter()
 * .enable(). Robolectric resets its Bluetooth state between tests but not this list: clear() it
 * after each.
 */
package lockstub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LockRange {
	private static final List<StandInLock> locks = new CopyOnWriteArrayList<StandInLock>();

	/**
	 * Puts the lock in range, in place of any other at its address.
	 */
	public static StandInLock add(StandInLock lock) {
		StandInLock old = find(lock.address());
		if (old != null) {
			locks.remove(old);
		}
		locks.add(lock);
		return lock;
	}

	/**
	 * Takes the lock out of range; its open links end.
	 */
	public static void remove(StandInLock lock) {
		locks.remove(lock);
	}

	public static void clear() {
		locks.clear();
	}

	static List<StandInLock> locks() {
		return locks;
	}

	static boolean contains(StandInLock lock) {
		return locks.contains(lock);
	}

	static StandInLock find(String address) {
		for (StandInLock lock : locks) {
			if (lock.address().equalsIgnoreCase(address)) {
				return lock;
			}
		}
		return null;
	}
}

package se.jalrizo.mobile.lock.bt;

/**
 * A device found by a lock search.
 */
public class BluetoothDeviceInfo {
	/**
	 * The BLE address of a type 3 (ACE) lock.
	 */
	public String bleAdress;

	private String address;
	private int lockType;
	private String batterySatus;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 3 for a BLE lock, 0 when the search does not know.
	 */
	public int getLockType() {
		return lockType;
	}

	public void setLockType(int lockType) {
		this.lockType = lockType;
	}

	/**
	 * "Normal", "Low", or null when the device name does not tell.
	 */
	public String getBatterySatus() {
		return batterySatus;
	}

	public void setBatterySatus(String batterySatus) {
		this.batterySatus = batterySatus;
	}
}

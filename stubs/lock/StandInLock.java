/*
 * StandInLock: a stand-in for a Bluetooth door lock device, for running and testing the app under
 * Robolectric. It is not a real lock and runs no lock firmware. It keeps one lock's state and
 * changes it as the app's commands say; ClassicSession answers the classic (RFCOMM) frames,
 * AceSession the GATT bytes of an ACE lock, and LockRange puts the lock in range of the app.
 *
 * The battery scale is the stand-in's own: from 6500 mV good, from 6100 low, from 5800 critical,
 * below that dead. The motor does not run on a critical or dead battery.
 */
package lockstub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StandInLock {
	/** Device types, as LockInfo.deviceType: classic lock, classic gate lock, ACE (BLE) lock. */
	public static final int CLASSIC = 1;
	public static final int GATE = 2;
	public static final int ACE = 3;

	/** Log event types, as the app's LogEntryFormatter reads them. */
	public static final int EVENT_LOCKED = 1;
	public static final int EVENT_UNLOCKED = 2;
	public static final int EVENT_BATTERY_CHANGED = 3;
	public static final int EVENT_FAILED_LOGIN = 4;
	public static final int EVENT_TIME_SET = 6;
	public static final int EVENT_OPERATION_FAILED = 8;

	/** One entry of the lock's log. */
	public static class Event {
		public final Date date;
		public final int type;
		public final int param;

		Event(Date date, int type, int param) {
			this.date = date;
			this.type = type;
			this.param = param;
		}
	}

	private final String address;
	private final String name;
	private final int deviceType;
	private final byte[] key;
	private final List<Event> log = new ArrayList<Event>();
	private boolean locked = true;
	private long clockOffset;
	private int batteryMillivolts = 6800;
	private int signal = -60;
	private int energyUsage;
	private String firmwareVersion = "1.0";
	private byte[] firmwareImage = new byte[0];
	private boolean upgradeToReport;
	private boolean bootloader;

	// Classic configuration; the lock type, serial number and gate time are the factory's.
	final int lockType;
	final String serialNumber;
	final int maxTimeUnlock;
	private boolean mountedRight;
	private boolean soundEnabled = true;
	private int hardCurrentBoostTime;
	private int holdTimeUnlock;

	// ACE settings at addresses 2, 4, ... 20: sound, silent hours from and to, lock type, flags,
	// hold time, magnetic sensor, button action, temperature log interval, low battery warning.
	private final int[] settings = { 1, 22, 7, 1, 0, 5, 0, 0, 24, 0xC000 };
	private final List<String> blacklist = new ArrayList<String>();

	/**
	 * @param address "18:E2:88:00:00:01" style, as the app stores it
	 * @param deviceType CLASSIC, GATE or ACE
	 * @param key the lock's 16-byte key, the one the server hands out Base64-encoded
	 */
	public StandInLock(String address, String name, int deviceType, byte[] key) {
		this.address = address.toUpperCase();
		this.name = name;
		this.deviceType = deviceType;
		this.key = key.clone();
		lockType = deviceType == GATE ? 2 : deviceType == ACE ? 5 : 1;
		serialNumber = "S" + this.address.replace(":", "").substring(6);
		maxTimeUnlock = deviceType == GATE ? 3000 : -2;
	}

	public String address() {
		return address;
	}

	public int deviceType() {
		return deviceType;
	}

	/**
	 * The name the lock shows; a classic lock adds the battery mark the app reads, nSTT (normal)
	 * or lSTT (low).
	 */
	public synchronized String bluetoothName() {
		return deviceType == ACE ? name : name + (batteryState() == 0 ? " nSTT" : " lSTT");
	}

	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized Date clock() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	public synchronized void setClock(Date date) {
		clockOffset = date.getTime() - System.currentTimeMillis();
	}

	public synchronized int batteryMillivolts() {
		return batteryMillivolts;
	}

	public synchronized void setBatteryMillivolts(int millivolts) {
		int before = batteryState();
		batteryMillivolts = millivolts;
		if (batteryState() != before) {
			addEvent(EVENT_BATTERY_CHANGED, batteryState());
		}
	}

	/**
	 * The signal strength (dBm) that discovery and LE scans report for the lock.
	 */
	public synchronized int signal() {
		return signal;
	}

	public synchronized void setSignal(int dBm) {
		signal = dBm;
	}

	public synchronized String firmwareVersion() {
		return firmwareVersion;
	}

	public synchronized void setFirmwareVersion(String version) {
		firmwareVersion = version;
	}

	public synchronized byte[] firmwareImage() {
		return firmwareImage.clone();
	}

	public synchronized List<Event> log() {
		return new ArrayList<Event>(log);
	}

	public synchronized boolean isMountedRight() {
		return mountedRight;
	}

	public synchronized boolean isSoundEnabled() {
		return soundEnabled;
	}

	public synchronized int hardCurrentBoostTime() {
		return hardCurrentBoostTime;
	}

	public synchronized int holdTimeUnlock() {
		return holdTimeUnlock;
	}

	/**
	 * An ACE setting, by the address the app reads and writes it at (2 to 20), or -1.
	 */
	public synchronized int setting(int settingAddress) {
		int i = settingAddress / 2 - 1;
		return settingAddress % 2 == 0 && i >= 0 && i < settings.length ? settings[i] : -1;
	}

	/**
	 * The phones on an ACE lock's blacklist, "AA:BB:CC:DD:EE:FF" style.
	 */
	public synchronized List<String> blacklist() {
		return new ArrayList<String>(blacklist);
	}

	/**
	 * 0 good, 1 low, 2 critical, 3 dead (the ACE battery states).
	 */
	synchronized int batteryState() {
		return batteryMillivolts >= 6500 ? 0 : batteryMillivolts >= 6100 ? 1 : batteryMillivolts >= 5800 ? 2 : 3;
	}

	synchronized int energyUsage() {
		return energyUsage;
	}

	/**
	 * Runs the motor to lock or unlock, or (calibrate) to both ends and back to locked. False
	 * when the battery is too weak.
	 */
	synchronized boolean operate(boolean lock, boolean calibrate) {
		if (batteryState() >= 2) {
			addEvent(EVENT_OPERATION_FAILED, lock ? 1 : 2);
			return false;
		}
		locked = lock || calibrate;
		energyUsage += calibrate ? 6 : 3;
		if (!calibrate) {
			addEvent(lock ? EVENT_LOCKED : EVENT_UNLOCKED, 0);
		}
		return true;
	}

	/**
	 * Checks a login against the key's period; a refused one is logged.
	 */
	synchronized boolean login(boolean keyMatches, long fromMs, long toMs) {
		long now = clock().getTime();
		if (keyMatches && now >= fromMs && now < toMs) {
			return true;
		}
		addEvent(EVENT_FAILED_LOGIN, 0);
		return false;
	}

	byte[] key() {
		return key.clone();
	}

	synchronized void timeSet(Date date) {
		setClock(date);
		addEvent(EVENT_TIME_SET, 0);
	}

	/**
	 * Takes a received image as the running firmware; a null version keeps the version text. A
	 * classic lock reports the upgrade once, after the next login (takeUpgradeToReport).
	 */
	synchronized void install(String version, byte[] image, boolean report) {
		if (version != null) {
			firmwareVersion = version;
		}
		firmwareImage = image.clone();
		upgradeToReport = report;
	}

	synchronized boolean takeUpgradeToReport() {
		boolean report = upgradeToReport;
		upgradeToReport = false;
		return report;
	}

	/**
	 * An ACE lock in its bootloader takes only a firmware upgrade.
	 */
	synchronized boolean inBootloader() {
		return bootloader;
	}

	synchronized void setBootloader(boolean on) {
		bootloader = on;
	}

	synchronized void configure(boolean mountedRight, boolean soundEnabled) {
		this.mountedRight = mountedRight;
		this.soundEnabled = soundEnabled;
	}

	synchronized void configureTimes(int hardCurrentBoostTime, int holdTimeUnlock) {
		this.hardCurrentBoostTime = hardCurrentBoostTime;
		this.holdTimeUnlock = holdTimeUnlock;
	}

	synchronized void setSetting(int settingAddress, int value) {
		if (setting(settingAddress) != -1) {
			settings[settingAddress / 2 - 1] = value;
		}
	}

	synchronized void blacklist(String phoneAddress, boolean add) {
		if (!add) {
			blacklist.clear();
		} else if (!blacklist.contains(phoneAddress)) {
			blacklist.add(phoneAddress);
		}
	}

	/**
	 * The address as 6 bytes, first byte first.
	 */
	byte[] addressBytes() {
		byte[] b = new byte[6];
		String[] parts = address.split(":");
		for (int i = 0; i < b.length && i < parts.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return b;
	}

	private void addEvent(int type, int param) {
		log.add(new Event(clock(), type, param));
	}
}

/*
 * Describes one lock: its address, Base64 key, validity window, device type, owner, firmware and
 * battery state, and the person it belongs to. getLockKeyCode decodes the key and caches the
 * bytes, which lets hasLockKey tell a decoded key from the placeholder. tbdn packages the window,
 * address and decoded key into a TBDN. getPerson looks up the consumer by personKeyId in the local
 * database. Firmware objects are transient, so they are recomputed or reset after deserialization.
 */
package se.dravavia.tesmobile.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LockFirmwareVersion;
import se.jalrizo.mobile.commonlock.TBDN;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.util.Base64;

public class LockInfo implements Serializable {

	private static final long serialVersionUID = -7109382449546547384L;

	/**
	 * These are the values for deviceType.
	 */
	public static final int LOCK_TYPE_NORMAL = 1;
	public static final int LOCK_TYPE_GATE = 2;
	public static final int LOCK_TYPE_BLE = 3;
	public static final int LOCK_TYPE_SECURE_DOOR = 4;

	/**
	 * RESULT_OK is 1 and RESULT_INVALID_KEY is 0, so the codes do not follow declaration order.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_INVALID_KEY = 0;
	public static final int RESULT_INVALID_SECRET = 2;


	public String address;
	public boolean isSavedInTes;
	public int checksumVersion;
	/**
	 * 1 - Normal <br>
	 * 2 - Gate
	 */
	public int deviceType;
	public String description;
	/**
	 * lockKeyCode holds this placeholder until a key is decoded. hasLockKey compares by reference,
	 * not content, so decoded bytes never count as the placeholder. Java serialization keeps
	 * shared references within one object, so the check still holds after reload.
	 */
	public final byte[] emptyLockKey = new byte[16];

	public String lockKey;
	public String deviceName;
	public Date validFrom;
	public Date validUntil;
	public String locationKey;
	public String installedVersion;
	/**
	 * Transient cache of the parsed installedVersion, refreshed on each
	 * getInstalledFirmwareVersion call that has a non-empty string.
	 */
	private transient FirmwareVersion installedFirmwareVersion;
	public String owner;
	public int lockHoldTime;
	public String personKeyId;
	public String serialNumber;

	public int onGoingInstallation;

	/**
	 * Serialized with the object, and replaced from lockKey by getLockKeyCode.
	 */
	private byte[] lockKeyCode;

	/**
	 * This field and recommendedVersion are transient, so both are null after deserialization
	 * until set again.
	 */
	private transient LockFirmwareVersion lockFirmwareVersion;
	private BatteryInfo mBatteryInfo;
	private transient FirmwareVersion recommendedVersion;

	/**
	 * Every String starts as "", and both validity dates start at the moment of construction.
	 */
	public LockInfo() {
		address = "";
		lockKey = "";
		deviceName = "";
		validFrom = new Date();
		validUntil = new Date();
		locationKey = "";
		installedVersion = "";
		owner = "";
		lockHoldTime = -1;
		personKeyId = "";
		description = "";
		serialNumber = "";
		onGoingInstallation = 0;
		lockKeyCode = emptyLockKey;
		mBatteryInfo = new BatteryInfo();
	}

	public LockInfo(String address, String key, String personKeyId, int deviceType, String serialNumber, int lockHoldTime) {
		// All fields first get the same defaults as in the no-arg constructor, and then the
		// arguments overwrite some of them.
		this.address = "";
		lockKey = "";
		deviceName = "";
		validFrom = new Date();
		validUntil = new Date();
		locationKey = "";
		installedVersion = "";
		owner = "";
		this.lockHoldTime = -1;
		this.personKeyId = "";
		description = "";
		this.serialNumber = "";
		onGoingInstallation = 0;
		lockKeyCode = emptyLockKey;

		this.address = address;
		this.lockKey = key;
		this.locationKey = "";
		this.personKeyId = personKeyId;
		this.deviceType = deviceType;
		this.serialNumber = serialNumber;
		this.lockHoldTime = lockHoldTime;
		this.isSavedInTes = lockKeyCode != null ? true : false;

		mBatteryInfo = new BatteryInfo();
		mBatteryInfo.setBatteryStatus("");
	}

	/**
	 * Opens the shared database, reads the person by personKeyId, and closes the cursor before
	 * calling closeDatabase. Each openDatabase call is matched by a closeDatabase call.
	 */
	public ServiceConsumer getPerson(Context context) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		PersonInfoStorage pis = new PersonInfoStorage(context );

		Cursor c = pis.getPersonInfoCursorByPersonKeyId( this.personKeyId, db );

		ServiceConsumer sc =  PersonInfoStorage.getPersonInfoFromCursor( c );

		c.close();

		DatabaseManager.getInstance().closeDatabase();

		return sc;
	}

	/**
	 * Re-decodes lockKey on every call when it is non-empty and stores the result. If lockKey is
	 * null or "", or decoding throws IOException, the previous bytes are returned, which at first
	 * are the placeholder.
	 */
	public byte[] getLockKeyCode() {

		try {
			if(!TextUtils.isEmpty(lockKey))
				lockKeyCode = Base64.decode(lockKey);
		} catch (IOException e) {
			EventLog.add("Lock(): Invalid lock key code");
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			EventLog.add("Lock(): key is null");
			e.printStackTrace();
		}
		return lockKeyCode;
	}

	public Date getFromDateTime() {
		return validFrom;
	}

	public void setFromDateTime(Date fromDateTime) {
		this.validFrom = fromDateTime;
	}

	public Date getToDateTimeExclusive() {
		return validUntil;
	}

	public void setToDateTimeExclusive(Date toDateTimeExclusive) {
		this.validUntil = toDateTimeExclusive;
	}

	public boolean isSavedInTes() {
		return isSavedInTes;
	}

	public void markAsUnsavedInTes() {
		isSavedInTes = false;
	}

	public void markAsSavedInTes() {
		isSavedInTes = true;
	}

	@Override
	public String toString() {
		return deviceName;
	}

	/**
	 * Only checks address for null, so the "" set by the no-arg constructor counts as valid.
	 */
	public boolean hasValidTbdn() {
		return address != null;
	}

	/**
	 * Returns true only after getLockKeyCode, called directly or through tbdn, has stored decoded
	 * bytes.
	 */
	public boolean hasLockKey() {
		return lockKeyCode != emptyLockKey;
	}

	/**
	 * Calls getLockKeyCode, so it also refreshes the cached key and can change what hasLockKey
	 * returns.
	 */
	public TBDN tbdn() {
		return new TBDN(validFrom, validUntil, address, getLockKeyCode());
	}

	public String locationKey() {
		return locationKey;
	}

	public BatteryInfo getBatteryInfo() {
		return mBatteryInfo;
	}

	public LockFirmwareVersion lockFirmwareVersion() {
		return lockFirmwareVersion;
	}

	public void setLockFirmwareVersion(LockFirmwareVersion version) {
		lockFirmwareVersion = version;
	}

	/**
	 * When installedVersion is empty, this returns the earlier parsed value, or null if there is
	 * none.
	 */
	public FirmwareVersion getInstalledFirmwareVersion() {
		if(!TextUtils.isEmpty(installedVersion)) {
			installedFirmwareVersion = FirmwareVersion.parseVersion(installedVersion);
		}
		return installedFirmwareVersion;
	}

	/**
	 * Only the string changes here, and the parsed form follows on the next
	 * getInstalledFirmwareVersion call.
	 */
	public void setInstalledVersions(String newVersion) {
		this.installedVersion = newVersion;
	}

	public String getInstalledVersion() {
		return installedVersion;
	}

	public int getChecksumVersion() {
		return checksumVersion;
	}

	public FirmwareVersion getRecommendedVersion() {
		return recommendedVersion;
	}

	public void setRecommendedVersion(FirmwareVersion recommendedVersion) {
		this.recommendedVersion = recommendedVersion;
	}


	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * VIBRATE_PATTERN evaluates to {0, 300, 100, 300}, so changing VIBRATE_TIME changes both 300
	 * entries.
	 */
	public static final int VIBRATE_TIME = 600;
	public static final long[] VIBRATE_PATTERN = {0, VIBRATE_TIME / 2, 100, VIBRATE_TIME / 2};
}

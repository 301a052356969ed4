/*
 * Keeps a lock's battery state: a status text, level and health that are serialized, plus
 * transient values copied from a lock command. setBatteryStatus(BaseCommand) copies the last
 * status and the low and bad flags from the command. getBatteryCode then folds the two flags into
 * one of LockMessage's battery codes. After deserialization the flags are false, so the code reads
 * as good until a command is applied again.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;

import se.jalrizo.mobile.lock.commands.BaseCommand;

public class BatteryInfo implements Serializable {

	/**
	 * The bad threshold is below the low one, and neither constant is read inside this class.
	 */
	public final static int BAD_BATTERY_LEVEL = 6100;
	
	public final static int LOW_BATTERY_LEVEL = 6500;
	
	private static final long serialVersionUID = 4537407809596192090L;
	
	private String batteryStatus;
	
	private int batteryLevel;
	
	private int batteryHealth;
	 
	/**
	 * Transient, so this field and the two flags below come back as 0 or false on deserialization,
	 * because the constructor does not run then.
	 */
	private transient int lastBatteryStatus;
	
	private transient boolean badBatteryStatus;
	
	private transient boolean lowBatteryStatus;
	
	
	/**
	 * Level and health stay at -1 until their setters run.
	 */
	public BatteryInfo() {
		batteryStatus = "";
		batteryLevel = -1;
		batteryHealth = -1;
		badBatteryStatus = false;
		lowBatteryStatus = false;
	}
	
	public String getBatteryStatus() {
		return batteryStatus;
	}
	public void setBatteryStatus(String batteryStatus) {
		this.batteryStatus = batteryStatus;
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}
	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
	public int getBatteryHealth() {
		return batteryHealth;
	}
	public void setBatteryHealth(int batteryHealth) {
		this.batteryHealth = batteryHealth;
	}
	
	public int getLastBatteryStatus() {
		return lastBatteryStatus;
	}
	public void setLastBatteryStatus(int lastBatteryStatus) {
		this.lastBatteryStatus = lastBatteryStatus;
	}
	
	
	public boolean isBadBatteryStatus() {
		return badBatteryStatus;
	}
	public void setBadBatteryStatus(boolean badBatteryStatus) {
		this.badBatteryStatus = badBatteryStatus;
	}

	public boolean isLowBatteryStatus() {
		return lowBatteryStatus;
	}
	public void setLowBatteryStatus(boolean lowBatteryStatus) {
		this.lowBatteryStatus = lowBatteryStatus;
	}
	
	public int getBatteryCode() {
		// Bad takes priority over low. With both flags true the result is BATTERY_CODE_CRITICAL
		// (2), and with neither set it stays BATTERY_CODE_GOOD (0).
		int res = LockMessage.BATTERY_CODE_GOOD;
		if (isBadBatteryStatus()) {
			res = LockMessage.BATTERY_CODE_CRITICAL;
		} else if (isLowBatteryStatus()) {
			res = LockMessage.BATTERY_CODE_LOW;
		}
		
		return res;
	}
	
	/**
	 * Unlike the String overload, this leaves batteryStatus, level and health unchanged and fills
	 * only the transient fields.
	 */
	public void setBatteryStatus(BaseCommand cmd) {
		setLastBatteryStatus(cmd.lastBatteryStatus());
		setLowBatteryStatus(cmd.islowBattery());
		setBadBatteryStatus(cmd.isBadBattery());
	}
	
	
}

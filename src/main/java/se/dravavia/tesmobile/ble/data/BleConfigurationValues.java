/*
 * Decodes an eight-byte status reading into six public int fields and prints them back for
 * display. readValues takes each field from its own fixed offset through Utility.getIntValue,
 * which reads multi-byte values low byte first. toString only reads the fields, so it shows -1 for
 * status and battery_state until readValues has run.
 */
package se.dravavia.tesmobile.ble.data;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.Serializable;

public class BleConfigurationValues implements Serializable
{	
	private static final long serialVersionUID = 5869546470492803217L;
	
	public static final int AUTHENTICATION_RESULT_INVALID_KEY = 0;
	public static final int AUTHENTICATION_RESULT_INVALID_SECRET = 1;
	public static final int AUTHENTICATION_RESULT_OK = 1;
	
	public static final int BATTERY_STATE_GOOD = 0;
	public static final int BATTERY_STATE_LOW = 1;
	public static final int BATTERY_STATE_CRITICAL = 2;
	public static final int BATTERY_STATE_DEAD = 3;
	
	public static final int APP_LOCKING_STATUS_OK = 0;	
	public static final int APP_LOCKING_STATUS_ENGAGE_FAILED = 1;
	public static final int APP_LOCKING_STATUS_DISENGAGE_FAILED = 2;
	public static final int APP_LOCKING_STATUS_EXECUTE_FAILED = 3;
	public static final int APP_LOCKING_STATUS_LOST_PRESSURE = 4;
	public static final int APP_LOCKING_STATUS_BAD_REQUEST = 5;
	public static final int APP_LOCKING_STATUS_BATTERY_DEAD = 6;
	public static final int APP_LOCKING_STATUS_MISSING_COG = 7;
	public static final int APP_LOCKING_STATUS_SECURE_LOCK_FAILED = 8;
	public static final int APP_LOCKING_STATUS_CALIBRATION_FAILED = 9;
	public static final int APP_LOCKING_STATUS_LATCH_OPEN = 10;
	public static final int APP_LOCKING_STATUS_DOOR_OPEN = 11;
    
	/**
	 * -1 lies outside the 0 to 255 range that readValues stores here, so it cannot be mistaken for
	 * a decoded value.
	 */
	public int status = -1; //Not set
	public int battery_state = -1; //Not set
	public int temperature;
	public int warnings;
	public int batteryVoltage_mv;
	public int energyUsage_uAh;
	
	/**
	 * Layout: byte 0 status, 1 battery state, 2 signed temperature, 3 warnings, 4-5 voltage, 6-7
	 * energy. With fewer than eight bytes getIntValue returns null, and unboxing that null into an
	 * int throws NullPointerException, leaving the fields assigned before it already updated.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void readValues(byte[] BLEReadData){
		status = Utility.getIntValue(Utility.FORMAT_UINT8, 0, BLEReadData);	
		battery_state = Utility.getIntValue(Utility.FORMAT_UINT8, 1, BLEReadData);
		// Signed read, so a byte of 0xFE decodes to -2 rather than 254.
		temperature = Utility.getIntValue(Utility.FORMAT_SINT8, 2, BLEReadData);
		warnings = Utility.getIntValue(Utility.FORMAT_UINT8, 3, BLEReadData);
		// Two bytes, low first: 0x10, 0x0E gives 0x0E10 = 3600.
		batteryVoltage_mv = Utility.getIntValue(Utility.FORMAT_UINT16, 4, BLEReadData);
		energyUsage_uAh = Utility.getIntValue(Utility.FORMAT_UINT16, 6, BLEReadData);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("status: ");
		sb.append(String.valueOf(status));
		sb.append("\r\n");
		 
		sb.append("battery_state: "); 
		sb.append(String.valueOf(battery_state));
		sb.append("\r\n");
		
		sb.append("temperature: ");
		sb.append(String.valueOf(temperature));
		sb.append("\r\n");
		
		sb.append("warnings: ");
		sb.append(String.valueOf(warnings));
		sb.append("\r\n");
		
		sb.append("batteryVoltage_mv: ");
		sb.append(String.valueOf(batteryVoltage_mv));
		sb.append("\r\n");
		
		
		sb.append("energyUsage_uAh: ");
		sb.append(String.valueOf(energyUsage_uAh));
		sb.append("\r\n");
		
		return sb.toString();
	}
}

/*
 * Holds the lock's settings as ten 16-bit values plus optional blacklist data, and converts them
 * to and from the byte form exchanged with the device. storeValues reads a byte array back into
 * the ten fields through convert. getValues writes the same ten fields in the same order, each as
 * two little-endian bytes, then any blacklist address and clear byte. Fields start at -1, so
 * anything not set by a setter or by storeValues goes out as 0xFF 0xFF. The time is kept apart and
 * serialized on its own by getTime.
 */
package se.dravavia.tesmobile.ble.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class GenericValues implements Serializable
{
	private static final long serialVersionUID = -6381449146948736172L;
	
	//Settings lock flags
	public static final int SETTINGS_LOCK_FLAG_CLOCKWISE = 0x00;
	public static final int SETTINGS_LOCK_FLAG_COUNTER_CLOCKWISE = 0x01;
	public static final int SETTINGS_LOCK_FLAG_BOOST = 0x02;

	//Low battery warning bits
	public static final int LOW_BAT_WARN_SOUND_ON = 0x8000;
	public static final int LOW_BAT_WARN_LIGHT_ON = 0x4000;
	
	public int audio_on= -1;
	public int audio_silent_first_hour = -1;
	public int audio_silent_last_hour = -1;
	public int lock_type = -1;
	public int lock_flags = -1;
	public int lock_hold_time_s = -1;
	public int magnetic_sensor_on = -1;
	public int user_button_action = -1;
	public int temp_log_interval_h = -1;
	public int low_battery_warning = -1;
	public int battery_level_mv = -1;
	public String firmware;
	public String serialNumber;
	public String svn;
	public String installdescription;
	public int time = -1;
	public byte[] blacklist_addr;
	public boolean blacklist_clear;
	
	public void setTime(int i) {
		this.time = i;
		
	}

	public GenericValues() {
	
	}
	
	public void setAudio_on(int audio_on) {
		this.audio_on = audio_on;
	}
	
	public void setAudio_silent_first_hour(int audio_silent_first_hour) {
		this.audio_silent_first_hour = audio_silent_first_hour;
	}
	
	public void setAudio_silent_last_hour(int audio_silent_last_hour) {
		this.audio_silent_last_hour = audio_silent_last_hour;
	}
	
	public void setLock_type(int lock_type) {
		this.lock_type = lock_type;
	}
	
	/**
	 * Writes lock_flags; toString prints that field under the label mount_type.
	 */
	public void setMount_type(int mount_type) {
		lock_flags = mount_type;
	}
	
	public void setLock_hold_time_s(int lock_hold_time_s) {
		this.lock_hold_time_s = lock_hold_time_s;
	}
	
	public void setMagnetic_sensor_on(int magnetic_sensor_on) {
		this.magnetic_sensor_on = magnetic_sensor_on;
	}
	
	public void setUser_button_action(int user_button_action) {
		this.user_button_action = user_button_action;
	}
	
	public void setTemp_log_interval_h(int temp_log_interval_h) {
		this.temp_log_interval_h = temp_log_interval_h;
	}
	
	public void setlowBatteryWarning(int lowbatteryWarning) {
		this.low_battery_warning = lowbatteryWarning;
	}
	
	/**
	 * Stores the hex address with its bytes reversed, so "AABBCC" becomes CC BB AA, ready to
	 * append in getValues.
	 */
	public void setBlacklistAddress(String btAddr) {
		blacklist_addr = Utility.hexStringToLittleEndianByteArray(btAddr);
	}
	
	/**
	 * With the address dropped, getValues appends only the single 0x01 clear byte after the
	 * settings.
	 */
	public void setBlacklistClear() {
		blacklist_addr = null;
		blacklist_clear = true;
	}
	
	/**
	 * Only exactly ten decoded values, that is 20 or 21 bytes, replace the fields; any other
	 * length leaves every field as it was.
	 */
	public void storeValues(byte[] value){
		int settings[] = convert(value);
		if(settings.length == 10){
			audio_on = settings[0];
			audio_silent_first_hour = settings[1];
			audio_silent_last_hour = settings[2];
			lock_type = settings[3];
			lock_flags = settings[4];
			lock_hold_time_s = settings[5];
			magnetic_sensor_on = settings[6];
			user_button_action = settings[7];
			temp_log_interval_h = settings[8];
			low_battery_warning = settings[9];
		}
	}

	/**
	 * Pairs bytes low byte first into unsigned 16-bit values, so 0x34, 0x12 gives 0x1234 = 4660;
	 * an odd trailing byte is dropped by the integer division.
	 */
	public int[] convert(byte[] bytes){
		int retValues[] = new int[bytes.length / 2];
		int currentByte = 0;
		
		for(int i =0; i < retValues.length; i++){
			int bitStep = 8;
			retValues[i] = (bytes[0+currentByte] & 0xFF) | (bytes[1+currentByte] & 0xFF) << bitStep;
			currentByte = currentByte + 2; // Next int value in array
		}
		return retValues;
	}

	/**
	 * An unset field is -1, whose bits are all ones, so this and getlowBattLightWarning both
	 * return true until a real value arrives.
	 */
	public boolean getlowBattSoundWarning(){
		if((low_battery_warning & LOW_BAT_WARN_SOUND_ON) == LOW_BAT_WARN_SOUND_ON){
			return true;
		}
		return false;
	}

	public boolean getlowBattLightWarning(){
		if((low_battery_warning & LOW_BAT_WARN_LIGHT_ON) == LOW_BAT_WARN_LIGHT_ON){
			return true;
		}
		return false;
	}
	
	public byte[] getValues() throws IOException{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(Utility.getbyteValue(audio_on, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(audio_silent_first_hour, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(audio_silent_last_hour, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(lock_type, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(lock_flags, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(lock_hold_time_s, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(magnetic_sensor_on, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(user_button_action, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(temp_log_interval_h, Utility.FORMAT_UINT16, 0));
		os.write(Utility.getbyteValue(low_battery_warning, Utility.FORMAT_UINT16, 0));
		
		// Nothing here resets blacklist_clear, so after setBlacklistClear the 0x01 byte is added
		// on every call, after any address set later.
		if(blacklist_addr != null){
			os.write(blacklist_addr);
		}
		if(blacklist_clear){
			os.write((byte)0x01);
		}
				
		return os.toByteArray();
	}
	
	/**
	 * Four little-endian bytes, so 0x01020304 becomes 04 03 02 01.
	 */
	public byte[] getTime() throws IOException{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(Utility.getbyteValue(time, Utility.FORMAT_UINT32, 0));
		return os.toByteArray();
	}
	
	/**
	 * Unlike getbyteValue this puts the high byte first and keeps only the low 16 bits: 0x1234
	 * gives 12 34.
	 */
	public static final byte [] int16ToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 8),
				(byte)value};
	}
	
	/**
	 * Lists only the ten settings fields; the strings, the time and the blacklist data are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("audio_on: ");
		sb.append(String.valueOf(audio_on));
		sb.append("\r\n");
		
		sb.append("audio_silent_first_hour: ");
		sb.append(String.valueOf(audio_silent_first_hour));
		sb.append("\r\n");
		
		sb.append("audio_silent_last_hour: ");
		sb.append(String.valueOf(audio_silent_last_hour));
		sb.append("\r\n");
		
		sb.append("lock_type: ");
		sb.append(String.valueOf(lock_type));
		sb.append("\r\n");
		
		sb.append("mount_type: ");
		sb.append(String.valueOf(lock_flags));
		sb.append("\r\n");
		
		sb.append("lock_hold_time_s: ");
		sb.append(String.valueOf(lock_hold_time_s));
		sb.append("\r\n");
		
		sb.append("magnetic_sensor_on: ");
		sb.append(String.valueOf(magnetic_sensor_on));
		sb.append("\r\n");
		
		sb.append("user_button_action: ");
		sb.append(String.valueOf(user_button_action));
		sb.append("\r\n");
		
		sb.append("temp_log_interval_h: ");
		sb.append(String.valueOf(temp_log_interval_h));
		sb.append("\r\n");
		
		sb.append("low_battery_warning: ");
		sb.append(String.valueOf(low_battery_warning));
		sb.append("\r\n");
		
		
		
	 return sb.toString();	
	}
}

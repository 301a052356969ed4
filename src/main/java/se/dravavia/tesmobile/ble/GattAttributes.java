package se.dravavia.tesmobile.ble;

/**
 * The GATT attributes of an ACE lock, as lower-case UUID strings (callers compare them with
 * UUID.toString()).
 * <ul>
 * <li>ACE_SERVICE 0000fff0-0000-1000-8000-00805f9b34fb: the lock's service.</li>
 * <li>AUTH_AND_STREAM_CHAR 0000fff1-0000-1000-8000-00805f9b34fb: login, challenge and firmware
 * stream; write with response, notify.</li>
 * <li>DATA_AND_COMMAND_CHAR 0000fff2-0000-1000-8000-00805f9b34fb: commands, settings and results;
 * write with response, notify.</li>
 * <li>CLIENT_CHARACTERISTIC_CONFIG 00002902-0000-1000-8000-00805f9b34fb: the standard descriptor
 * each of the two characteristics carries, where the app enables notifications.</li>
 * </ul>
 * The lock answers a write with a notification on the characteristic that was written.
 */
public class GattAttributes {
	public static final String ACE_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String AUTH_AND_STREAM_CHAR = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String DATA_AND_COMMAND_CHAR = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}

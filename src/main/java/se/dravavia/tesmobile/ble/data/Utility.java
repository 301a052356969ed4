/*
 * Static helpers for the lock's byte protocol: reading and writing little-endian integers at
 * offsets, hashing a challenge, building the login record, and turning hex strings into byte
 * arrays. Each FORMAT_ code carries its byte length in the low four bits, which getTypeLen
 * extracts both for the bounds check in getIntValue and for the buffer size in getbyteValue.
 * Signed formats pass through unsignedToSigned or intToSignedBits around the same unsigned byte
 * code. The remaining methods pick the non-gate locks from a consumer and send a firmware upgrade
 * report through the session.
 */
package se.dravavia.tesmobile.ble.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.lock.FirmwareUpgradeReport;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.util.SHA256Digest;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.LockUserInfo;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.log.EventLog;

public class Utility {
	
	/**
	 * Same values as the FORMAT_ constants of Android's BluetoothGattCharacteristic; FORMAT_UINT16
	 * is 0x12, so its length is 2. FLOAT and SFLOAT have lengths but no conversion here, so both
	 * methods return null for them.
	 */
	public static final int FORMAT_SINT8 = 33;
	public static final int FORMAT_UINT8 = 17;
	public static final int FORMAT_SINT16 = 34;
	public static final int FORMAT_UINT16 = 18;
	public static final int FORMAT_SINT32 = 36;
	public static final int FORMAT_UINT32 = 20;
	public static final int FORMAT_FLOAT = 52;
	public static final int FORMAT_SFLOAT = 50;
	
	public static final int UNLOCK_OPERATION = 11;
	public static final int LOCK_OPERATION = 10;
	public static final int UPGRADE_OPERATION = 13;
	
	protected static byte[] mValue;
	private static byte mUserIds[] = new byte[6];
	/**
	 * Written as the two little-endian bytes 01 00 at the end of the login record.
	 */
	private static short mFlags = 0x0001; //Set access flag to 1
	public static String DRAVAVIA_LOCK_ADDRESS = "tunstalllockAddress";
		
	public static Integer getIntValue(int formatType, int offset, byte[] data) {
		// Rejects reads past the end: FORMAT_UINT16 at offset 6 needs at least eight bytes.
		if ((offset + getTypeLen(formatType)) > data.length) 
			return null;
		
		switch (formatType) {
		case FORMAT_SINT8:
			return unsignedToSigned(unsignedByteToInt(data[offset]), 8);

		case FORMAT_UINT8:
			return unsignedByteToInt(data[offset]);

		case FORMAT_SINT16:
			return unsignedToSigned(
					unsignedBytesToInt(data[offset], data[offset + 1]), 16);

		case FORMAT_UINT16:
			return unsignedBytesToInt(data[offset], data[offset + 1]);

		case FORMAT_SINT32:
			return unsignedToSigned(
					unsignedBytesToInt(data[offset], data[offset + 1],
							data[offset + 2], data[offset + 3]), 32);

		case FORMAT_UINT32:
			return unsignedBytesToInt(data[offset], data[offset + 1],
					data[offset + 2], data[offset + 3]);

		default:
			return null;
		}
	}
	
	
		/**
		 * Low nibble of the code, so 36 = 0x24 gives 4.
		 */
		private static int getTypeLen(int formatType) {
		return formatType & 0xF;
	}
	
	// Returns a new little-endian buffer for the value, or null for unsupported formats
	public static byte[] getbyteValue(int value,int formatType, int offset) {				
		// Bytes before offset stay zero; the value starts at offset.
		mValue = new byte[offset + getTypeLen(formatType)];

		switch (formatType) {
		case FORMAT_SINT8:
			// Signed cases fall through into the matching unsigned case after conversion.
			value = intToSignedBits(value, 8);
		case FORMAT_UINT8:
			mValue[offset] = (byte) (value & 0xFF);
			break;

		case FORMAT_SINT16:
			value = intToSignedBits(value, 16);
		case FORMAT_UINT16:
			mValue[offset++] = (byte) (value & 0xFF);
			mValue[offset] = (byte) ((value >> 8) & 0xFF);
			break;

		case FORMAT_SINT32:
			value = intToSignedBits(value, 32);
		case FORMAT_UINT32:
			mValue[offset++] = (byte) (value & 0xFF);
			mValue[offset++] = (byte) ((value >> 8) & 0xFF);
			mValue[offset++] = (byte) ((value >> 16) & 0xFF);
			mValue[offset] = (byte) ((value >> 24) & 0xFF);
			break;

		default:
			return null;
		}

		return mValue;
	}
	
	private static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}
	
	private static int unsignedBytesToInt(byte b0, byte b1) {
		return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8));
	}

	private static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
		return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8)
				+ (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24));
	}	   
	
	private static int unsignedToSigned(int unsigned, int size) {
		// Two's complement from the top bit: 0xFE with size 8 has bit 7 set and becomes -(128 -
		// 126) = -2.
		if ((unsigned & (1 << size - 1)) != 0) {
			unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
		}
		return unsigned;
	}
	
	private static int intToSignedBits(int i, int size) {
		if (i < 0) {
			// Negative values become the sign bit plus the low bits: -2 with size 8 gives 128 +
			// 126 = 254, which is 0xFE.
			i = (1 << size - 1) + (i & ((1 << size - 1) - 1));
		}
		return i;
	}
		
	/**
	 * Hashes the whole array in one update; the result length comes from the digest's own size.
	 */
	public static byte[] hashnew(byte[] challengeCode){
	    SHA256Digest mDigest = new SHA256Digest();
	    
		byte[] mResBuf = new byte[mDigest.getDigestSize()];
		mDigest.update(challengeCode, 0, challengeCode.length);
		mDigest.doFinal(mResBuf, 0);

		return mResBuf;
	}
	
	
	public static byte[] createLoginInfo(Lock lock) throws IOException{

		// Record layout: valid-from, valid-until and phone time as four little-endian bytes each,
		// then six user id bytes, then the flags, 20 bytes in all.
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		Date fromDatum = lock.getLockInfo().validFrom;
		Date toDatum = lock.getLockInfo().validUntil;
		TimeZone timezone = TimeZone.getDefault();
		Date firmwareSafeDate = new Date();
		// Adding the zone's offset at this moment, daylight saving included, makes the phone time
		// local, while valid-from and valid-until are not shifted; at UTC+1 this adds 3600
		// seconds.
		int dstOffset = timezone.getOffset(firmwareSafeDate.getTime());
		long nowms = Calendar.getInstance().getTimeInMillis();
		int timeSinceJanFirst1970;
		nowms += dstOffset;
		int dateSafeTimeInSecs = (int) (nowms % Integer.MAX_VALUE);
		if(dateSafeTimeInSecs == 1){
			timeSinceJanFirst1970 = (int) nowms;
		}else{
			// Usual path: milliseconds become whole seconds since the epoch.
			timeSinceJanFirst1970 = (int) (nowms /1000);
		}

		long fromMs = fromDatum.getTime();
		long toMs = toDatum.getTime();
		long now = timeSinceJanFirst1970;
		long frm = fromMs/1000;
		long to = toMs/1000;

		int now32 = (int) now; 
		int from32 = (int) frm;
		int to32 = (int) to;
		
		byte[] phoneTime = Utility.getbyteValue(now32, Utility.FORMAT_UINT32, 0);
		byte[] fromTime = Utility.getbyteValue(from32, Utility.FORMAT_UINT32, 0);
		byte[] toTime = Utility.getbyteValue(to32, Utility.FORMAT_UINT32, 0);
		
		os.write(fromTime);
		os.write(toTime);
		os.write(phoneTime);
		os.write(mUserIds);
		os.write(Utility.getbyteValue(mFlags, Utility.FORMAT_UINT16, 0));

		return os.toByteArray();
	}
	
	/**
	 * Returns a list, not a count: one LockUserInfo for each lock that is not a gate, in input
	 * order, and an empty vector when lockInfos is null.
	 */
	public static Vector<LockUserInfo> getNumberOfMainLocks(ServiceConsumer consumer) {

		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();

		if (consumer.lockInfos != null) {

			for (int i = 0; i < consumer.lockInfos.size(); i++) {
				LockInfo info = consumer.lockInfos.get(i);
				if (info.deviceType != LockInfo.LOCK_TYPE_GATE) {
					LockUserInfo userinfo = new LockUserInfo(consumer, info);
					lockinfos.add(userinfo);
				}

			}
			return lockinfos;

		} else {
			return lockinfos;
		}
	}
	
	public static void sendFirmwareUpgradeReport(FirmwareVersion targetVersion,
			Lock lock, boolean success, Session mSession) {

		EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: " + targetVersion);

			LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[0];            
			LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;

			// The report is sent with an empty log entry array.
			mSession.getDm80ClientsCommunicator().send(
					new FirmwareUpgradeReport(targetVersion, lock, success, logEntries,
							mSession.getPersonnelId()));


	}
	
	/**
	 * Two hex digits per byte in string order, so "0A1B" gives 0A 1B; an odd length fails on the
	 * last character.
	 */
	public static byte[] hexStringToBigEndianByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	public static byte[] hexStringToLittleEndianByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	    	// Fills from the end: with len 6, i = 0, 2 and 4 write indexes 2, 1 and 0, so "AABBCC"
	    	// gives CC BB AA.
	    	int dataIndexBackwards = (len - i)/2 -1;
	        data[dataIndexBackwards] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}

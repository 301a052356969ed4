package se.jalrizo.mobile.lock.responses;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.lock.util.StreamUtil;

/**
 * The header of a lock's reply: u8 status, 6-byte lock date, u16 battery voltage in mV, s32 length
 * of the data that follows. Subclasses read the data. The format is described in BaseCommand.
 */
public class CommandResponse {
	private final int statusCode;
	private final Date lockDate;
	private final int batteryStatus;
	private final int dataLength;

	public CommandResponse(DataInputStream inStream) throws IOException {
		statusCode = inStream.readUnsignedByte();
		lockDate = readDate(inStream);
		batteryStatus = inStream.readUnsignedShort();
		dataLength = inStream.readInt();
	}

	protected int dataLength() {
		return dataLength;
	}

	/**
	 * Status 0 is success; any other status is thrown as a LockException with that code.
	 */
	public void throwLockExceptionIfStatusCodeWithError() throws LockException {
		if (statusCode != 0) {
			throw new LockException(statusCode);
		}
	}

	public Date getLockDate() {
		return lockDate;
	}

	/**
	 * The lock's battery voltage in mV.
	 */
	public int getBatteryStatus() {
		return batteryStatus;
	}

	protected Date readDate(DataInputStream inStream) throws IOException {
		return StreamUtil.readDate(inStream);
	}
}

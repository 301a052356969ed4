package se.jalrizo.mobile.commonlock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The basic settings of a classic lock, as GetConfiguration reads them and SetConfiguration writes
 * them. Bytes (see BaseCommand): u8 lock type (1 Standard, 2 Gate, 3 ASSA 2000, 4 4k, 5 ACE),
 * u8 mounted right (0/1), u8 sound enabled (0/1), u16 length n, n bytes serial number (ASCII).
 */
public class LockConfiguration {
	private int lockType;
	private boolean mountedRight;
	private boolean soundEnabled;
	private String serialNumber;

	public LockConfiguration(DataInputStream in) throws IOException {
		lockType = in.readUnsignedByte();
		mountedRight = in.readUnsignedByte() != 0;
		soundEnabled = in.readUnsignedByte() != 0;
		serialNumber = in.readUTF();
	}

	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeByte(lockType);
		out.writeByte(mountedRight ? 1 : 0);
		out.writeByte(soundEnabled ? 1 : 0);
		out.writeUTF(serialNumber);
	}

	public String serialNumber() {
		return serialNumber;
	}

	public int getLockType() {
		return lockType;
	}

	public boolean isMountedRight() {
		return mountedRight;
	}

	public void setMountedRight(boolean mountedRight) {
		this.mountedRight = mountedRight;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}
}

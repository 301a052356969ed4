package se.jalrizo.mobile.commonlock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The timing settings of a classic lock, as GetExtendedConfiguration reads them and
 * SetExtendedConfiguration writes them. Bytes: s32 hard current boost time (20 on, 0 off),
 * s32 hold time at unlock in 1/100 s (0 or 65536 = default), s32 maximum unlock time of a gate.
 * -2 in any field means the lock does not support it.
 */
public class ExtendedLockConfiguration {
	private int hardCurrentBoostTime;
	private int holdTimeUnlock;
	private int maxTimeUnlock;

	public ExtendedLockConfiguration(DataInputStream in) throws IOException {
		hardCurrentBoostTime = in.readInt();
		holdTimeUnlock = in.readInt();
		maxTimeUnlock = in.readInt();
	}

	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeInt(hardCurrentBoostTime);
		out.writeInt(holdTimeUnlock);
		out.writeInt(maxTimeUnlock);
	}

	public int getHardCurrentBoostTime() {
		return hardCurrentBoostTime;
	}

	public void setHardCurrentBoostTime(int hardCurrentBoostTime) {
		this.hardCurrentBoostTime = hardCurrentBoostTime;
	}

	public int getHoldTimeUnlock() {
		return holdTimeUnlock;
	}

	public void setHoldTimeUnlock(int holdTimeUnlock) {
		this.holdTimeUnlock = holdTimeUnlock;
	}

	public int getmaxTimeUnlock() {
		return maxTimeUnlock;
	}
}

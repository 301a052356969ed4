/*
 * Asks the lock for command 0x003C (60) and, after the base class handles the reply, reads one
 * string with readUTF and wraps it in a LockFirmwareVersion.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockFirmwareVersion;
import se.jalrizo.mobile.commonlock.TBDN;

/**
 * Reads the version of the firmware the lock runs.
 */
public class GetFirmwareversionCommand extends BaseCommand {
	private LockFirmwareVersion firmwareVersion;

	@Override
	public int cmdId() {
		return 0x003C;
	}

	@Override
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		super.handleResponse(tbdn, connection);
		firmwareVersion = new LockFirmwareVersion(connection.inputStream().readUTF());
	}

	public LockFirmwareVersion getConfiguration() {
		// Returns the firmware version; null until a reply has been handled.
		return firmwareVersion;
	}
}

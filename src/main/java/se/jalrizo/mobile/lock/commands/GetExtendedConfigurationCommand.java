/*
 * Asks the lock for command 32, the read paired with the write 33, and after the base class's
 * reply handling parses an ExtendedLockConfiguration from the connection's input stream.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;

/**
 * Reads the lock's timing settings.
 */
public class GetExtendedConfigurationCommand extends BaseCommand {
	private ExtendedLockConfiguration configuration;

	@Override
	public int cmdId() {
		return 32;
	}

	@Override
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		super.handleResponse(tbdn, connection);
		configuration = new ExtendedLockConfiguration(connection.inputStream());
	}

	public ExtendedLockConfiguration getConfiguration() {
		// Null until a reply has been handled.
		return configuration;
	}
}

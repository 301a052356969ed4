/*
 * Asks the lock for command 30 and, once the base class has handled the reply, parses a
 * LockConfiguration from the bytes that follow on the connection's input stream.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConfiguration;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;

/**
 * Reads the lock's basic settings.
 */
public class GetConfigurationCommand extends BaseCommand {
	private LockConfiguration configuration;

	@Override
	public int cmdId() {
		return 30;
	}

	@Override
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		super.handleResponse(tbdn, connection);
		configuration = new LockConfiguration(connection.inputStream());
	}

	public LockConfiguration getConfiguration() {
		// Null until a reply has been handled.
		return configuration;
	}
}

/*
 * Sends command 31, the write paired with read 30, carrying the given LockConfiguration as the
 * bytes its writeToStream produces.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConfiguration;

/**
 * Writes the lock's basic settings.
 */
public class SetConfigurationCommand extends BaseCommand {
	private final LockConfiguration configuration;

	public SetConfigurationCommand(LockConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public int cmdId() {
		return 31;
	}

	@Override
	protected byte[] getParamData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null configuration fails here with NullPointerException, not in the constructor.
		configuration.writeToStream(new DataOutputStream(bos));
		return bos.toByteArray();
	}
}

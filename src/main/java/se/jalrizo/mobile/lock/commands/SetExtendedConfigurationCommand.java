/*
 * Sends command 33, the write paired with read 32, carrying the given ExtendedLockConfiguration as
 * the bytes its writeToStream produces.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;

/**
 * Writes the lock's timing settings.
 */
public class SetExtendedConfigurationCommand extends BaseCommand {
	private final ExtendedLockConfiguration configuration;

	public SetExtendedConfigurationCommand(ExtendedLockConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public int cmdId() {
		return 33;
	}

	@Override
	protected byte[] getParamData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Serialized on each call, so the bytes follow the object's state at that moment; a null
		// configuration fails here with NullPointerException.
		configuration.writeToStream(new DataOutputStream(bos));
		return bos.toByteArray();
	}
}

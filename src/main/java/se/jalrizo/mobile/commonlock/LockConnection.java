package se.jalrizo.mobile.commonlock;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.commands.BaseCommand;

/**
 * An open link to one lock. Requests go out as frames (see BaseCommand); inputStream() hands out
 * the bodies of the lock's reply frames, one after the other.
 */
public interface LockConnection {
	DataInputStream inputStream();

	void writeRequest(BaseCommand command) throws IOException;

	/**
	 * Closes the link. Closing twice does nothing.
	 */
	void close();

	/**
	 * Connects again to the same lock, after it has restarted with new firmware.
	 */
	void reopenUpgrade() throws IOException;

	/**
	 * Connects again to the same lock after a failed login on the upgrade link.
	 */
	void reopenUpgradeAfterFail() throws IOException;
}

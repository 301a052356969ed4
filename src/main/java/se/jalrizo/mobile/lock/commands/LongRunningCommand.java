package se.jalrizo.mobile.lock.commands;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.commonlock.TimedOutException;

/**
 * A command whose outcome the lock reports only after a while, and which can be cancelled.
 */
public abstract class LongRunningCommand extends BaseCommand {
	protected volatile boolean isCancelled;
	private final int timeoutMs;

	public LongRunningCommand(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public void cancel() {
		isCancelled = true;
	}

	/**
	 * Waits up to the timeout for the lock's final reply, through the connection's read timeouts.
	 * A failure status throws LockException, no reply in time TimedOutException.
	 */
	protected void waitForOperationFinish(TBDN tbdn, LockConnection connection) throws IOException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				super.handleResponse(tbdn, connection);
				return;
			} catch (TimedOutException e) {
				if (isCancelled || System.currentTimeMillis() >= deadline) {
					throw e;
				}
			}
		}
	}
}

package se.jalrizo.mobile.commonlock;

import java.io.IOException;

/**
 * Opens connections to locks by address.
 */
public interface LockConnector {
	/**
	 * @param longRunning true for the log and upgrade sessions, which get the longer read timeout
	 */
	LockConnection open(String address, boolean longRunning) throws IOException;

	LockConnection open(String address, int connectTimeoutMs, int readTimeoutMs, boolean longRunning) throws IOException;
}

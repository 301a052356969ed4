package se.jalrizo.mobile.commonlock;

import java.io.IOException;

/**
 * The lock did not answer, or could not be reached again, in time.
 */
public class TimedOutException extends IOException {
	private static final long serialVersionUID = 1L;

	public TimedOutException() {
		super("Timed out");
	}
}

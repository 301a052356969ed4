package se.jalrizo.mobile.commonlock;

import java.io.IOException;

/**
 * A lock operation that failed with a code: either a status code from the lock's reply, or one
 * of the codes the app sets itself (70 lock clock outside the key period without internet, 71
 * phone time past the key's end, 120 I/O error during login, 135 timeout).
 */
public class LockException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public LockException(int code) {
		super("Lock error " + code);
		this.code = code;
	}

	/**
	 * A failure without a lock status; its code is -1, as for a plain I/O error.
	 */
	public LockException(String message) {
		super(message);
		this.code = -1;
	}

	public int getCode() {
		return code;
	}
}

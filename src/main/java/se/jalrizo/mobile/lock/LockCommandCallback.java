package se.jalrizo.mobile.lock;

/**
 * The outcome of a lock operation or TES request, called on the worker thread.
 */
public interface LockCommandCallback {
	void onSuccess(Lock lock);

	/**
	 * @param errorCode a LockException code, -1 for an I/O error, -2 for any other exception, or
	 *            one of the LOCK_ERROR_ codes of Lock for a TES request
	 */
	void onFailure(Lock lock, int errorCode);
}

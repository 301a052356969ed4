package se.jalrizo.mobile.lock;

/**
 * Follows the progress of a long operation.
 */
public interface ProgressObserver {
	void onProgressChanged(int progressInPermille);
}

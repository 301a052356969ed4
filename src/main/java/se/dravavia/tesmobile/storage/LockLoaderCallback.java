/*
 * Single-method callback that receives a vector of LockInfo objects.
 */
package se.dravavia.tesmobile.storage;

import java.util.Vector;

import se.dravavia.tesmobile.data.LockInfo;

public interface LockLoaderCallback {

	public abstract void onLocksLoaded(Vector<LockInfo> locks);

}

/*
 * Dispatches a lock upgrade by device type: BLE locks go to LockUpgraderBle together with the
 * isAdmin flag, and every other type goes to LockUpgraderBt without it. Both helpers get the same
 * activity, session and response receiver. Results from the BLE path arrive as an activity result
 * and must be forwarded through handleBleResult.
 */
package se.dravavia.tesmobile.lockhelpers;

import android.app.Activity;
import android.content.Intent;

import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;

public class LockUpgrader {
    private LockUpgraderBle mLockUpgraderBle;
    private LockUpgraderBt mLockUpgraderBt;

    public LockUpgrader(Activity activity, Session session, LockOperationResponseReceiver lockOperationResponseReceiver) {
        mLockUpgraderBle = new LockUpgraderBle(activity, session, lockOperationResponseReceiver);
        mLockUpgraderBt = new LockUpgraderBt(activity, session, lockOperationResponseReceiver);
    }

    public void upgradeToRecomendedVersion(final Lock lock, final ServiceConsumer mActiveConsumer, boolean isAdmin) {
        if (lock.getLockInfo().getDeviceType() == LockInfo.LOCK_TYPE_BLE) {
            // BLE
            mLockUpgraderBle.upgrade(lock, mActiveConsumer, isAdmin);

        } else {
            // Default to bluetooth
            mLockUpgraderBt.upgrade(lock, mActiveConsumer);
        }
    }

    /**
     * Only the BLE helper receives activity results here.
     */
    public void handleBleResult(int requestCode, int resultCode, Intent data) {
        mLockUpgraderBle.handleResult(requestCode, resultCode, data);
    }
}

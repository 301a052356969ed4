/*
 * Dispatches a lock or unlock command by transport. If the lock's date is outside its valid
 * period, dialog 20 is shown and nothing is sent. Otherwise BLE locks go to LockOperatorBle and
 * every other device type to LockOperatorBt, both built with the same response receiver, session
 * and vibrator. BLE results come back as an activity result, which the host must forward through
 * handleBleResult.
 */
package se.dravavia.tesmobile.lockhelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;

import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;

public class LockOperator {
    /**
     * Passed as the success flag by LockOperatorBt's callbacks.
     */
    public static final boolean SUCCESS = true;
    public static final boolean FAIL = false;
    private Activity mActivity;
    private LockOperatorBle mLockOperatorBle;
    private LockOperatorBt mLockOperatorBt;

    public LockOperator(FragmentActivity activity, LockOperationResponseReceiver lockOperationResponseReceiver, Session session, Vibrator vibrator) {
        mActivity = activity;
        mLockOperatorBt = new LockOperatorBt(activity, lockOperationResponseReceiver, session, vibrator);
        mLockOperatorBle = new LockOperatorBle(activity, lockOperationResponseReceiver, session, vibrator);
    }

    public void lockOperation(LockOperator.LockOperation lockOperation, Lock lock, ServiceConsumer mActiveConsumer) {
        if (lock.isDateWithinValidPeriod()) {
            if (lock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                // BLE
                mLockOperatorBle.lock(lock, lockOperation, mActiveConsumer);
            } else {
                // Default to bluetooth
                mLockOperatorBt.lock(lock, lockOperation, mActiveConsumer);
            }
        } else {
            ((MainActivity) mActivity).dialogShow(20);
        }
    }

    /**
     * Only the BLE helper takes results this way; the Bluetooth helper reports through its own
     * callback.
     */
    public void handleBleResult(int requestCode, int resultCode, Intent data) {
        mLockOperatorBle.handleBleResult(requestCode, resultCode, data);
    }

    public enum LockOperation {
        LOCK, UNLOCK
    }
}

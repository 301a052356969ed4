/*
 * Runs BLE lock commands by starting LockChainActivity for a result, with the lock address, the
 * serialized Lock and an operation code as extras. The consumer is kept in a field so that
 * handleBleResult, called later with that result, knows whom to update. An OK result sets success
 * text and time, logs the entry, then calls handlePositivData. A cancelled result does the same
 * with failure text and then calls handleErrorResponse. Only one pending consumer is held, so a
 * second lock() before the result arrives replaces it.
 */
package se.dravavia.tesmobile.lockhelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;

import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.ble.LockChainActivity;
import se.dravavia.tesmobile.ble.data.Utility;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.core.RequestCodes;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.util.CalendarUtil;

public class LockOperatorBle {

    private FragmentActivity mActivity;
    private LockOperationResponseReceiver mLockOperationResponseReceiver;
    private Vibrator mVibrator;
    /**
     * Stays null until lock() has run, which makes handleBleResult ignore results until then.
     */
    private ServiceConsumer mActiveConsumer;
    private Session mSession;

    public LockOperatorBle(FragmentActivity activity, LockOperationResponseReceiver lockOperationResponseReceiver, Session session, Vibrator vibrator) {
        mActivity = activity;
        mLockOperationResponseReceiver = lockOperationResponseReceiver;
        mSession = session;
        mVibrator = vibrator;
    }

    public void lock(Lock lock, LockOperator.LockOperation lockOperation, ServiceConsumer mActiveConsumer) {
        // Stored before the activity starts, because the result arrives in a later, separate call.
        this.mActiveConsumer = mActiveConsumer;
        final Intent intent = new Intent(mActivity,
                LockChainActivity.class);
        intent
                .putExtra(Utility.DRAVAVIA_LOCK_ADDRESS,
                        lock.getLockInfo().address);
        intent.putExtra("Lock", lock);
        // handleBleResult reads the operation back from the returned Intent, not from anything
        // stored here.
        if (lockOperation == LockOperator.LockOperation.LOCK) {
            intent.putExtra(LockChainActivity.OPERATION_LOCK,
                    LockChainActivity.LOCK_OPERATION);
        } else if (lockOperation == LockOperator.LockOperation.UNLOCK) {
            intent.putExtra(LockChainActivity.OPERATION_LOCK,
                    LockChainActivity.UNLOCK_OPERATION);
        }

        ((MainActivity)mActivity).startActivityForResult(intent, RequestCodes.LOCK_SELECTION);
    }

    /**
     * Only request code 1 with a non-null intent is handled, and only while an active consumer
     * is set; result codes other than OK and CANCELED are ignored.
     */
    public void handleBleResult(int requestCode, int resultCode, Intent data) {
        if (mActiveConsumer == null) {
            return;
        }
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == RequestCodes.LOCK_SELECTION) {
                    if (data != null) {
                        int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);

                        // Any other operation value leaves lockOperation as it was, while the time
                        // is still updated and a log entry is still stored.
                        if (lockOperation == LockChainActivity.UNLOCK_OPERATION) {
                            mActiveConsumer.lockOperation = mActivity.getString(R.string.unlock_success);
                        } else if (lockOperation == LockChainActivity.LOCK_OPERATION) {
                            mActiveConsumer.lockOperation = mActivity.getString(R.string.lock_success);
                        }

                        mActiveConsumer.operationTime = CalendarUtil
                                .getDateAndTimeString();
                        // The log entry is stored before handlePositivData runs, so it records the
                        // success text even when a battery warning dialog follows.
                        mLockOperationResponseReceiver.addToLastusedlocked(mActiveConsumer, "", mSession);
                        mLockOperationResponseReceiver.handlePositivData(mActivity, data, mActiveConsumer, mVibrator, mSession, mActivity.getSupportFragmentManager());
                    }

                }

                break;
            case Activity.RESULT_CANCELED:
                if (requestCode == RequestCodes.LOCK_SELECTION) {
                    if (data != null) {
                        int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);

                        if (lockOperation == LockChainActivity.UNLOCK_OPERATION) {
                            mActiveConsumer.lockOperation = mActivity.getString(R.string.unlock_failed);
                        } else if (lockOperation == LockChainActivity.LOCK_OPERATION) {
                            mActiveConsumer.lockOperation = mActivity.getString(R.string.lock_failed);
                        }

                        mActiveConsumer.operationTime = CalendarUtil
                                .getDateAndTimeString();
                        mActiveConsumer.operationTime = CalendarUtil
                                .getDateAndTimeString();
                        mLockOperationResponseReceiver.addToLastusedlocked(mActiveConsumer, "", mSession);
                        // The failure is logged first, and then the error dialog and battery
                        // handling run with the cancelled result's data.
                        mLockOperationResponseReceiver.handleErrorResponse(mActivity, data, mActiveConsumer, mVibrator, mSession, mActivity.getSupportFragmentManager());
                    }
                }
                break;
        }
    }
}

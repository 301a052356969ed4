/*
 * Runs lock and unlock over classic Bluetooth by calling the Lock's own lock or unlock with the
 * session's user name, login helper and connectivity state. A progress dialog is shown while the
 * command runs. Both callbacks go to handleBtLockOperationResponse, which moves the work onto the
 * UI thread, dismisses the dialog, and either handles gate locks itself or passes the result to
 * the receiver's handleResult.
 */
package se.dravavia.tesmobile.lockhelpers;

import android.app.ProgressDialog;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;

import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;

public class LockOperatorBt {
    private FragmentActivity mActivity;
    private LockOperationResponseReceiver mLockOperationResponseReceiver;
    private Vibrator mVibrator;
    /**
     * Holds the dialog of the most recent command; the callbacks read this field when they fire,
     * not when lock() was called.
     */
    private ProgressDialog mLockDialog;
    private Session mSession;

    public LockOperatorBt(FragmentActivity activity, LockOperationResponseReceiver lockOperationResponseReceiver, Session session, Vibrator vibrator) {
        mActivity = activity;
        mLockOperationResponseReceiver = lockOperationResponseReceiver;
        mSession = session;
        mVibrator = vibrator;
    }

    public void lock(final Lock lock, final LockOperator.LockOperation lockOperation, final ServiceConsumer mActiveConsumer) {

        LockCommandCallback mBtLockCommandCallback = new LockCommandCallback() {
            @Override
            public void onSuccess(Lock lockInfo) {
                // Only success vibrates, using the pattern played once.
                if (mVibrator != null) {
                    mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
                }

                // The error code 1 here has no effect, because handleResult checks the error code
                // only when success is false.
                handleBtLockOperationResponse(mLockDialog, lock, mActiveConsumer, lockOperation, LockOperator.SUCCESS, 1);

            }

            @Override
            public void onFailure(Lock lockInfo, int errorCode) {
                handleBtLockOperationResponse(mLockDialog, lock, mActiveConsumer, lockOperation, LockOperator.FAIL, errorCode);
            }


        };

        if (lockOperation == LockOperator.LockOperation.LOCK) {
            mLockDialog = ProgressDialog.show(mActivity, "",
                    mActivity.getText(R.string.ALERT_LOCKING), true);
            lock.lock(mSession.getUserName(), mSession.getSttLoginHelper(), mSession.checkInternetConnection(), mSession, mBtLockCommandCallback);

        } else if (lockOperation == LockOperator.LockOperation.UNLOCK) {
            mLockDialog = ProgressDialog.show(mActivity, "",
                    mActivity.getText(R.string.ALERT_UNLOCKING), true);
            lock.unlock(mSession.getUserName(), mSession.getSttLoginHelper(), mSession.checkInternetConnection(), mSession, mBtLockCommandCallback);
        }
    }

    private void handleBtLockOperationResponse(final ProgressDialog lockDialog, final Lock lock, final ServiceConsumer consumer, final LockOperator.LockOperation lockOperation, final boolean success, final int errorCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception from dismiss is swallowed so that result handling still goes on.
                if (lockDialog != null) {
                    try {
                        lockDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // For gate locks, success shows nothing, and neither outcome updates the consumer
                // or stores a log entry.
                if (lock.getLockInfo().getDeviceType() == LockInfo.LOCK_TYPE_GATE) {
                    if (!success) {
                        ((MainActivity) mActivity).dialogShow(21);
                    }
                } else {
                    mLockOperationResponseReceiver.handleResult(lock, lockOperation, success, mActivity, mActivity.getSupportFragmentManager(), consumer, mSession, errorCode);

                }
            }
        });
    }


}

/*
 * Hands a lock over to a separate firmware upgrade screen, then turns that screen's result into
 * user feedback, a history entry and stored state. upgrade launches the screen with the lock and
 * its admin-mode flag and remembers the service consumer. The hosting activity must then pass its
 * onActivityResult arguments to handleResult, which reads the lock and firmware version back from
 * the returned intent. On success it stores the new installed version, reloads the consumer's lock
 * list and sends a success report. On cancel it records and reports a failure.
 */
package se.dravavia.tesmobile.lockhelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.ble.FirmwareUpgradeActivity;
import se.dravavia.tesmobile.ble.data.Utility;
import se.dravavia.tesmobile.core.RequestCodes;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.lockonly.AddLockFragment;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.util.CalendarUtil;

public class LockUpgraderBle {
    private Activity mActivity;
    private Session mSession;
    private LockOperationResponseReceiver mLockOperationResponseReceiver;
    /**
     * Intent extra key under which upgrade passes the admin-mode flag to the upgrade screen.
     */
    public final static String LOCK_IN_ADMIN_MODE = "inadminmode";
    /**
     * Consumer from the latest upgrade call, read later by handleResult; it stays null until
     * upgrade runs, and each later call replaces it.
     */
    private ServiceConsumer mConsumer;

    public LockUpgraderBle(Activity activity, Session session, LockOperationResponseReceiver lockOperationResponseReceiver) {
        mActivity = activity;
        mSession = session;
        mLockOperationResponseReceiver = lockOperationResponseReceiver;
    }

    public void upgrade(Lock lock, ServiceConsumer consumer, boolean isInAdminMode)
    {
        // The lock's address, the lock itself and the admin-mode flag travel as extras; the result
        // comes back through the activity's onActivityResult under UPGRADE_SELECTION.
        Intent intentUp = new Intent(mActivity, FirmwareUpgradeActivity.class);
        intentUp.putExtra(Utility.DRAVAVIA_LOCK_ADDRESS, lock.getLockInfo().address);
        intentUp.putExtra("Lock", lock);
        intentUp.putExtra(LOCK_IN_ADMIN_MODE, isInAdminMode);
        mActivity.startActivityForResult(intentUp, RequestCodes.UPGRADE_SELECTION);
        // Assigning after the launch is enough because startActivityForResult delivers its result
        // later, through handleResult.
        mConsumer = consumer;
    }

    /**
     * Acts only on UPGRADE_SELECTION with RESULT_OK or RESULT_CANCELED; any other request or
     * result code leaves everything unchanged.
     */
    public void handleResult(int requestCode, int resultCode, Intent data)
    {
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                if( requestCode == RequestCodes.UPGRADE_SELECTION) {
                    final AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(mActivity).create();
                    firmwareUpgradeAlertDialog.setTitle(mActivity.getText( R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                    firmwareUpgradeAlertDialog.setMessage(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
                    firmwareUpgradeAlertDialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mActivity != null) {
                                // The cast requires the host activity to be a FragmentActivity;
                                // the fragment is looked up with its class name as the tag and is
                                // left alone when absent.
                                FragmentActivity fragmentActivity = (FragmentActivity) mActivity;
                                AddLockFragment addLockfragment = (AddLockFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class
                                        .getName());
                                if (addLockfragment != null) {
                                    // Maps the session's recommended version for the "lockHwIdAce"
                                    // key through the version loader and uses the result as the
                                    // lock name shown in the fragment.
                                    String hwVersion = mSession.getRecommendedVersion("lockHwIdAce");
                                    String recommendedVersion = mSession.getVersionLoader().getVersionNumber(hwVersion);
                                    addLockfragment.setNameOfLock(recommendedVersion);
                                }
                            }
                        }
                    });
                    firmwareUpgradeAlertDialog.show();

                    // The history entry is added only when upgrade has set a consumer, while the
                    // success dialog above is shown either way.
                    if (mConsumer != null) {
                        mConsumer.lockOperation = mActivity.getString(R.string.upgrade_success);
                        mConsumer.operationTime = CalendarUtil.getDateAndTimeString();
                        mLockOperationResponseReceiver.addToLastusedlocked(mConsumer, "", mSession);
                    }
                    if(data != null)
                    {
                        final Lock lock = (Lock)data.getSerializableExtra("Lock");

                        // The installed version stored is the session's recommended version, not a
                        // version read from the result intent.
                        lock.getLockInfo().setInstalledVersions(mSession.getRecommendedVersion("lockHwIdAce"));

                        LockInfoStorage lis = new LockInfoStorage(mActivity);
                        lis.updateInstalledVersion(lock.getLockInfo().address, lock.getLockInfo().getInstalledVersion());
                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        // With no consumer there is no cursor, so the lock list refresh is
                        // skipped; the database is still opened and closed and the report is still
                        // sent.
                        Cursor lockInfoCursor = mConsumer != null ? lis.getLockInfoByServerPersonId(mConsumer.personKeyId, db) : null;

                        if (lockInfoCursor != null) {
                            mConsumer.lockInfos = lis.getVectorLockInfoFromCursor(lockInfoCursor);
                            if (lockInfoCursor != null) lockInfoCursor.close();
                        }
                        DatabaseManager.getInstance().closeDatabase();

                        // The extra key is spelled "Firmewareversion" and must match the key the
                        // upgrade screen puts in its result.
                        FirmwareVersion ver = (FirmwareVersion) data.getSerializableExtra("Firmewareversion");
                        Utility.sendFirmwareUpgradeReport(ver, lock, true, mSession);
                    }
                }
                break;
            case Activity.RESULT_CANCELED:
                // On cancel the failure is recorded whenever a consumer exists, but the report and
                // the error dialog need a result intent; a cancel with no data shows no dialog.
                if( requestCode == RequestCodes.UPGRADE_SELECTION) {
                    if (mConsumer != null) {
                        mConsumer.lockOperation = mActivity.getString(R.string.upgrade_failed);
                        mConsumer.operationTime = CalendarUtil.getDateAndTimeString();
                        mLockOperationResponseReceiver.addToLastusedlocked(mConsumer, "", mSession);
                    }
                    if (data != null) {
                        final Lock lock = (Lock) data.getSerializableExtra("Lock");
                        FirmwareVersion ver = (FirmwareVersion) data.getSerializableExtra("Firmewareversion");
                        Utility.sendFirmwareUpgradeReport(ver, lock, false, mSession);

                        final AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(mActivity).create();
                        firmwareUpgradeAlertDialog.setTitle(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                        firmwareUpgradeAlertDialog.setMessage(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
                        firmwareUpgradeAlertDialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

                        firmwareUpgradeAlertDialog.show();
                    }
                }
                break;
            default: break;
        }
    }
}

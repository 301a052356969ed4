/*
 * Runs a firmware upgrade on a lock through the shared connector, shows its progress in dialogs
 * and records the outcome for the service consumer. upgrade keeps the screen on, shows a progress
 * dialog scaled to 1000 and hands a callback to the lock, which drives the rest. Progress at 1000
 * swaps in a second-phase dialog. The firmware-success callback stores the new installed version,
 * refreshes the consumer's lock list and sends a report. The final success or failure callback
 * clears the screen-on flag, adds a history entry and shows a result dialog. Log entries received
 * along the way are attached to the next report sent.
 */
package se.dravavia.tesmobile.lockhelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.WindowManager;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.lock.FirmwareUpgradeReport;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockUpgradeCallback;
import se.jalrizo.mobile.lock.SttLockConnector;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.util.CalendarUtil;

public class LockUpgraderBt {
    private Activity mActivity;
    private Session mSession;
    private LockOperationResponseReceiver mLockOperationResponseReceiver;

    public LockUpgraderBt(Activity activity, Session session, LockOperationResponseReceiver lockOperationResponseReceiver) {
        mActivity = activity;
        mSession = session;
        mLockOperationResponseReceiver = lockOperationResponseReceiver;
    }

    /**
     * consumer must be non-null, since the callbacks dereference it without a check; the outcome
     * arrives only through the callback passed below.
     */
    public void upgrade(final Lock lock, final ServiceConsumer consumer)
    {
        // The screen is kept on for the whole upgrade; only onSuccess and onFirmwareUpgradeFailure
        // clear the flag.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // All three dialogs are created up front so that every callback dismisses or reuses the
        // same instances.
        final ProgressDialog firmwareUpgradeDialog = new ProgressDialog(mActivity);
        final AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(mActivity).create();
        final ProgressDialog firmwareUpgradeDialogSecondPhase = new ProgressDialog(mActivity);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firmwareUpgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                firmwareUpgradeDialog.setTitle(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                firmwareUpgradeDialog.setMessage(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));
                firmwareUpgradeDialog.setCancelable(false);
                // Progress is reported in permille, so a maximum of 1000 lets values pass straight
                // through; for example, 250 fills a quarter of the bar.
                firmwareUpgradeDialog.setMax(1000);
                firmwareUpgradeDialog.show();
            }
        });

        lock.upgradeToRecommendedFirmware(mSession,  SttLockConnector.getInstance(), new LockUpgradeCallback() {
            // Shared empty array that popLogEntries resets to, so a report sent before any logs
            // arrive carries an empty array rather than null.
            final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = {};
            private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;
            @Override
            public void onFirmwareUpgradeSuccess(FirmwareVersion firmwareVersion) {
                // Stores the version reported by the lock as its installed version, then persists
                // it by address and reloads the consumer's lock list from the database.
                lock.getLockInfo().setInstalledVersions(firmwareVersion.toString());
                EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: lock.getInstalledVersion(): "+ lock.getLockInfo().getInstalledVersion());

                LockInfoStorage lis = new LockInfoStorage(mActivity);
                lis.updateInstalledVersion(lock.getLockInfo().address, lock.getLockInfo().getInstalledVersion());


                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // The cursor is closed after conversion and the database after that; a null cursor
                // leaves consumer.lockInfos as it was.
                Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(consumer.personKeyId, db);

                if (lockInfoCursor != null) {
                    consumer.lockInfos = lis.getVectorLockInfoFromCursor(lockInfoCursor);
                    if (lockInfoCursor != null) lockInfoCursor.close();
                }
                DatabaseManager.getInstance().closeDatabase();

                EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess");
                // This callback sends the success report but shows nothing; the dialog and the
                // history entry come from onSuccess.
                sendFirmwareUpgradeReport(firmwareVersion, lock, true);
            }

            @Override
            public void onProgressChanged(int progressInPermille) {
                EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onProgressChanged: " + progressInPermille);
                firmwareUpgradeDialog.setProgress(progressInPermille);
                // Reaching 1000 ends the transfer phase. The progress dialog is replaced by the
                // second-phase dialog, which has no progress style set and stays up until
                // onSuccess or the failure callback dismisses it.
                if(progressInPermille >= 1000) {
                    // Dismiss errors are ignored so that the second-phase dialog is still shown.
                    try {
                        firmwareUpgradeDialog.dismiss();
                    } catch (Exception e) {
                        // Ignore
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                firmwareUpgradeDialogSecondPhase.setTitle(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                                firmwareUpgradeDialogSecondPhase.setMessage(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE_2));
                                firmwareUpgradeDialogSecondPhase.setCancelable(false);
                                firmwareUpgradeDialogSecondPhase.show();
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    });
                }
            }

            @Override
            public void onFirmwareUpgradeFailure(FirmwareVersion firmwareVersion,int errorCode) {
                // Two runnables are posted in order: this one ends the progress phase and records
                // the failure, and the later one replaces the second-phase dialog with the error
                // dialog.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        try {
                            firmwareUpgradeDialog.dismiss();
                        } catch (Exception e) {
                            // Ignore
                        }
                        consumer.operationTime = CalendarUtil.getDateAndTimeString();
                        consumer.lockOperation = mActivity.getString(R.string.upgrade_failed);
                        mLockOperationResponseReceiver.addToLastusedlocked(consumer, "", mSession);
                    }
                });



                // The failure report is sent from the calling thread rather than inside
                // runOnUiThread, between the two UI posts.
                sendFirmwareUpgradeReport(firmwareVersion, lock, false);

                EventLog.add("ERROR with errorCode: " + errorCode);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An exception at any step abandons the rest of this block, so the error
                        // dialog may not appear.
                        try {
                            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            firmwareUpgradeDialogSecondPhase.dismiss();
                            firmwareUpgradeAlertDialog.setTitle(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                            firmwareUpgradeAlertDialog.setMessage(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
                            firmwareUpgradeAlertDialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });

                            firmwareUpgradeAlertDialog.show();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final Lock lock) {
                // The callback's lock parameter shadows the outer lock here; only its address is
                // used, for logging.
                EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onSuccess: " + lock.getLockInfo().address);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            firmwareUpgradeDialog.dismiss();
                        } catch (Exception e) {
                            // Ignore
                        }
                        // The screen-on flag is cleared and success recorded before the dialog
                        // swap, so the history entry is kept even if the dialog steps throw.
                        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        consumer.operationTime = CalendarUtil.getDateAndTimeString();
                        consumer.lockOperation = mActivity.getString(R.string.upgrade_success);
                        mLockOperationResponseReceiver.addToLastusedlocked(consumer, "", mSession);

                        try {
                            firmwareUpgradeDialogSecondPhase.dismiss();
                            firmwareUpgradeAlertDialog.setTitle(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                            firmwareUpgradeAlertDialog.setMessage(mActivity.getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
                            firmwareUpgradeAlertDialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            firmwareUpgradeAlertDialog.show();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                });
            }

            @Override
            public void onLogReceived(LogEntry[] logEntries) {
                EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onLogReceived");
                // Keeps only the latest batch; a second call before a report replaces the first.
                this.logEntries = logEntries;
            }

            // Hands out the stored entries and resets to the empty array, so each batch goes into
            // at most one report.
            public LogEntry[] popLogEntries() {
                final LogEntry[] logEntries = this.logEntries;
                this.logEntries = EMPTY_LOG_ENTRY_ARRAY;
                return logEntries;
            }

            public void sendFirmwareUpgradeReport(FirmwareVersion firmwareVersion, Lock lock, boolean upgradeSucceeded) {
                EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: " + firmwareVersion);
                // Built with the popped log entries and the session's personnel id, then sent
                // through the session's communicator.
                final FirmwareUpgradeReport report = new FirmwareUpgradeReport(firmwareVersion, lock, upgradeSucceeded, popLogEntries(), mSession.getPersonnelId());
                mSession.getDm80ClientsCommunicator().send(report);
            }
        });
    }
}

/*
 * Turns the outcome of a lock or unlock command into vibration, battery logging, a dialog or
 * fragment notification, and stored consumer state. handlePositivData and handleErrorResponse read
 * a result Intent carrying battery values, an operation code and a serialized Lock. When the lock
 * has no address, they reload the consumer's lock list from the database, then both go through
 * handleBatteryStatus. handleResult covers callers that pass a success flag and error code
 * directly, and rates the battery from the lock's stored battery info. Both paths set
 * consumer.mainLockValue and persist it with PersonInfoStorage, and the activity is cast to
 * MainActivity to show dialogs.
 */
package se.dravavia.tesmobile.lockhelpers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;

import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.LogConsumer;
import se.dravavia.tesmobile.ble.LockChainActivity;
import se.dravavia.tesmobile.ble.data.BleConfigurationValues;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.LastusedLockUserMessage;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.lockonly.LockActivityFragment;
import se.dravavia.tesmobile.lockonly.SearchLockFragment;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LastusedLockUsers;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.util.CalendarUtil;

public class LockOperationResponseReceiver {
    /**
     * Passed to a fragment's operationDone when the operation ends without any dialog being chosen
     * here.
     */
    public static int NO_DAILOG = -1;

    /**
     * Calls handleBatteryStatus with alertState 0, so the device vibrates, and with resultCode 1,
     * so the 0-or-2 early return is skipped and the outcome depends only on the battery values.
     */
    public void handlePositivData(Activity activity, Intent data, ServiceConsumer consumer,
                                  Vibrator vibrator, Session session, FragmentManager manager) {
        if (data != null) {
            BleConfigurationValues battery = (BleConfigurationValues) data
                    .getSerializableExtra(LockChainActivity.BATTERY_OBJECT);

            if (battery != null) {
                EventLog.add(battery.toString());
            }

            // Defaults to 0 when the result Intent has no operation extra.
            int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);

            final Lock lock = (Lock) data.getSerializableExtra("Lock");


            // A lock without an address makes the consumer's lockInfos reload from storage, keyed
            // by personKeyId; the database is opened and closed on the shared DatabaseManager
            // around the query, and the list is left unchanged if the cursor is null.
            if (lock != null
                    && lock.getLockInfo().address == null) {
                LockInfoStorage lis = new LockInfoStorage(activity);
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(consumer.personKeyId, db);

                if (lockInfoCursor != null) {
                    consumer.lockInfos = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                    if (lockInfoCursor != null) {
                        lockInfoCursor.close();
                    }
                }

                DatabaseManager.getInstance().closeDatabase();
            }

            if (lock != null) {
                final String address = lock.getLockInfo().address;

                handleBatteryStatus(lock, battery, address, lockOperation, 0, 1, vibrator,
                        session, manager, consumer, activity);
            }
        }
    }

    /**
     * Uses alertState 1, so no vibration happens. The result code comes from the "ResultCode"
     * extra, falling back to battery.status. Example: the extra is missing and battery.status is
     * 2, so resultCode becomes 2; handleBatteryStatus then shows dialog 20 and returns before
     * mainLockValue is persisted.
     */
    public void handleErrorResponse(Activity activity, Intent data, ServiceConsumer consumer, Vibrator vibrator, Session session, FragmentManager manager) {
        if (data != null) {
            BleConfigurationValues battery = (BleConfigurationValues) data
                    .getSerializableExtra(LockChainActivity.BATTERY_OBJECT);

            int resultCode = data.getIntExtra("ResultCode", -1);

            // -1 is both the extra's default and the marker for "not supplied", so a real -1 in
            // the extra is also replaced by the battery status.
            if (resultCode == -1 && battery != null) {
                resultCode = battery.status;
            }

            if (battery != null) {
                EventLog.add(battery.toString());
            }

            int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
            final Lock lock = (Lock) data.getSerializableExtra("Lock");


            if (lock != null
                    && lock.getLockInfo().address == null) {
                LockInfoStorage lis = new LockInfoStorage(activity);
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(consumer.personKeyId, db);

                if (lockInfoCursor != null) {
                    consumer.lockInfos = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                    if (lockInfoCursor != null) {
                        lockInfoCursor.close();
                    }
                }
                DatabaseManager.getInstance().closeDatabase();
            }

            if (lock != null) {
                final String address = lock.getLockInfo().address;

                handleBatteryStatus(lock, battery, address, lockOperation, 1, resultCode, vibrator, session,
                        manager, consumer, activity);
            }
        }
    }


    /**
     * swipe is 0 for unlock and 1 otherwise, and goes to sendLockMessage with alertState. Low or
     * critical battery state sets lowBattery and dead sets badBattery, and those two win over
     * every result-code or status check below. The status branches are tested in order, so the
     * specific status constants are matched before the generic "status > 0" case.
     */
    private void handleBatteryStatus(Lock lockInfo, BleConfigurationValues battery, String address,
                                     int operation, int alertState, int resultCode, Vibrator vibrator, Session session, FragmentManager manager, ServiceConsumer consumer, Activity activity) {
        int swipe = 1;
        //HandleData
        boolean lowBattery = false;
        boolean badBattery = false;
        if (operation == LockChainActivity.UNLOCK_OPERATION) {
            swipe = 0;
        }

        // Vibration happens only on the positive path: a single timed pulse for unlock, and the
        // pattern, played once, for any other operation.
        if (alertState == 0) {
            if (operation == LockChainActivity.UNLOCK_OPERATION) {
                if (vibrator != null) {
                    vibrator.vibrate(LockInfo.VIBRATE_TIME);
                }
            } else {
                if (vibrator != null) {
                    vibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
                }
            }
        }

        if (battery != null) {
            if (battery.battery_state == BleConfigurationValues.BATTERY_STATE_LOW || battery.battery_state == BleConfigurationValues.BATTERY_STATE_CRITICAL) {
                lowBattery = true;

            } else if (battery.battery_state == BleConfigurationValues.BATTERY_STATE_DEAD) {
                badBattery = true;
            }
            // The lock message is sent only when battery values came back; without them the
            // battery flags stay false.
            lockInfo.sendLockMessage(battery, swipe, alertState, session);
        }

        try {

            // Set to 1 up front and cleared only by the bad-battery, low-battery and
            // secure-lock-failed branches.
            consumer.mainLockValue = 1;
            //And handle UI
            if (badBattery) {
                ((MainActivity) activity).dialogShow(19);
                consumer.mainLockValue = 0;
            } else if (lowBattery) {
                ((MainActivity) activity).dialogShow(18);
                consumer.mainLockValue = 0;
            } else {

                if (resultCode == 0
                        || resultCode == 2) {

                    ((MainActivity) activity).dialogShow(20);
                    // This return skips the PersonInfoStorage update at the end, so the in-memory
                    // value of 1 is not persisted on this path.
                    return;

                } else if (battery != null && battery.status == BleConfigurationValues.APP_LOCKING_STATUS_BATTERY_DEAD) {
                    ((MainActivity) activity).dialogShow(27);

                } else if (battery != null && battery.status == BleConfigurationValues.APP_LOCKING_STATUS_SECURE_LOCK_FAILED) {
                    // Secure-lock failure is the only status branch that clears mainLockValue.
                    consumer.mainLockValue = 0;
                    ((MainActivity) activity).dialogShow(159);

                } else if (battery != null && battery.status == BleConfigurationValues.APP_LOCKING_STATUS_DOOR_OPEN) {
                    ((MainActivity) activity).dialogShow(160);
                } else if (battery != null && battery.status > 0) {
                    ((MainActivity) activity).dialogShow(158);

                } else if (battery != null && battery.status == -1) {
                    ((MainActivity) activity).dialogShow(157);
                } else {
                    // Reached when no dialog branch matched, for example when battery is null. The
                    // search-list fragment is preferred, and the lock fragment is notified only if
                    // it is absent; with neither attached, nothing is notified.
                    SearchLockFragment listTab = (SearchLockFragment) manager.findFragmentByTag(SearchLockFragment.class.getName());
                    if (listTab != null) {
                        listTab.operationDone(NO_DAILOG);
                    } else {
                        LockActivityFragment lockTab = (LockActivityFragment) manager.findFragmentByTag(LockActivityFragment.class.getName());
                        if (lockTab != null) {
                            lockTab.operationDone(NO_DAILOG);
                        }
                    }
                }
            }
        } catch (Exception err) {
            // Catching here means that a failing dialog or fragment call still lets mainLockValue
            // be persisted below.
            System.out.println(err.getMessage());
        }

        PersonInfoStorage personInfoStorage = new PersonInfoStorage(activity);
        personInfoStorage.setMainLockValue(consumer);

    }

    /**
     * The battery is rated from the lock's stored info: the bad flag first, then the low flag,
     * then the last reading. Battery warnings take precedence over reporting success or failure,
     * so a successful unlock with a low battery shows the low-battery dialog and notifies no
     * fragment. mainLockValue becomes 1 only when the battery is OK, whatever the command's
     * success.
     */
    public void handleResult(Lock lock, LockOperator.LockOperation lockOperation, boolean success, Activity activity, FragmentManager manager, ServiceConsumer mActiveConsumer, Session session, int errorCode) {

        String BATTERY_OK = activity.getString(R.string.battery_ok);
        String BATTERY_LOW = activity.getString(R.string.battery_low);
        String BATTERY_BAD = activity.getString(R.string.critical);

        boolean badBatteryInfo = lock.getLockInfo().getBatteryInfo()
                .isBadBatteryStatus();
        boolean lowBatteryInfo = lock.getLockInfo().getBatteryInfo()
                .isLowBatteryStatus();

        String batteryStatus = BATTERY_OK;

        if (badBatteryInfo) {
            batteryStatus = BATTERY_BAD;
        } else if (lowBatteryInfo) {
            batteryStatus = BATTERY_LOW;
        } else {
            // A last reading of -1 means there is no reading and it leaves the status OK.
            // Otherwise, below 6100 is bad and below 6500 is low. Example: 6300 is not below 6100
            // but is below 6500, so it is rated low and dialog 18 is shown.
            if (lock.getLockInfo().getBatteryInfo().getLastBatteryStatus() != -1) {
                if (lock.getLockInfo().getBatteryInfo().getLastBatteryStatus() < 6100) {
                    batteryStatus = BATTERY_BAD;
                } else if (lock.getLockInfo().getBatteryInfo().getLastBatteryStatus() < 6500) {
                    batteryStatus = BATTERY_LOW;
                }
            }
        }
        // The statuses are compared as the localized resource strings picked above.
        if (batteryStatus.equals(BATTERY_BAD)) {
            ((MainActivity) activity).dialogShow(19);

        } else if (batteryStatus.equals(BATTERY_LOW)) {

            ((MainActivity) activity).dialogShow(18);

        } else {
            if (!success) {
                // Error code 7 shows the same dialog as a bad battery and returns early, so
                // lockOperation, operationTime and mainLockValue are not updated and no log entry
                // is stored.
                if (errorCode == 7) {
                    ((MainActivity) activity).dialogShow(19);
                    return;
                } else if (errorCode == 70) {
                    ((MainActivity) activity).dialogShow(22);
                } else if (errorCode == 71) {
                    ((MainActivity) activity).dialogShow(20);
                } else {
                    ((MainActivity) activity).dialogShow(21);
                }
            } else {
                SearchLockFragment listTab = (SearchLockFragment) manager.findFragmentByTag(SearchLockFragment.class.getName());
                if (listTab != null) {
                    listTab.operationDone(NO_DAILOG);
                } else {
                    LockActivityFragment lockTab = (LockActivityFragment) manager.findFragmentByTag(LockActivityFragment.class.getName());
                    if (lockTab != null) {
                        lockTab.operationDone(NO_DAILOG);
                    }
                }
            }
        }


        // The time and result text set here are what addToLastusedlocked copies into the log entry
        // below.
        mActiveConsumer.operationTime = CalendarUtil
                .getDateAndTimeString();

        if (lockOperation == LockOperator.LockOperation.UNLOCK) {
            if (success) {
                mActiveConsumer.lockOperation = activity.getString(R.string.unlock_success);
            } else {
                mActiveConsumer.lockOperation = activity
                        .getString(R.string.unlock_failed);
            }
        } else if (lockOperation == LockOperator.LockOperation.LOCK) {
            if (success) {
                mActiveConsumer.lockOperation = activity.getString(R.string.lock_success);
            } else {
                mActiveConsumer.lockOperation = activity.getString(R.string.lock_failed);
            }
        }


        if (batteryStatus.equals(BATTERY_OK))
            mActiveConsumer.mainLockValue = 1;
        else
            mActiveConsumer.mainLockValue = 0;

        PersonInfoStorage personInfoStorage = new PersonInfoStorage(activity);
        personInfoStorage.setMainLockValue(mActiveConsumer);
        // The log entry gets an empty error code string, not the numeric errorCode.
        addToLastusedlocked(mActiveConsumer, "", session);


    }

    /**
     * Copies the consumer's operation, time and battery status into a LogConsumer on the calling
     * thread. Later reassignment of those consumer fields does not change the copied values, even
     * though the storing happens on a new thread under the session's user name.
     */
    public void addToLastusedlocked(ServiceConsumer serviceconumer, String errorCode, Session session) {

        final LogConsumer loggConsumer = new LogConsumer();
        loggConsumer.consumer = serviceconumer;
        loggConsumer.operation = serviceconumer.lockOperation;
        loggConsumer.operationTime = serviceconumer.operationTime;
        loggConsumer.batteryStatus = serviceconumer.batteryStatus;
        loggConsumer.errorCode = errorCode;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                LastusedLockUsers lastusedLockUsersProvider = new LastusedLockUsers();
                LastusedLockUserMessage lastusedLockUserMessage = new LastusedLockUserMessage();
                lastusedLockUserMessage.consumer = loggConsumer;
                // Stamps the moment the message is queued, before it is handed to the store.
                lastusedLockUserMessage.setWhenPutIntoQueueTime();
                lastusedLockUsersProvider.store(lastusedLockUserMessage, session.getUserName());
            }
        });
        thread.start();


    }
}

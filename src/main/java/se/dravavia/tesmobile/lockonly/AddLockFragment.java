/*
 * Adds a found lock to a service consumer. It searches for nearby locks, reads one lock's settings
 * into an editable panel, writes changes back, runs lock, unlock and calibrate commands, and then
 * saves and registers the lock. Non-BLE locks are read through Lock.requestConfiguration on a
 * worker thread that waits for each callback. BLE locks are read by a request/response chain on
 * one GATT characteristic, driven by broadcasts that mGattReadNewReceiver handles. View listeners,
 * readers and callbacks share currentLock, genericValues, mConfigurationAction and mISBtConnected.
 * GATT writes pass through two queues whose heads are in flight, and MyHandler messages serve as
 * timeouts that retry another address or give up.
 */
package se.dravavia.tesmobile.lockonly;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Vector;

import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;
import se.jalrizo.mobile.commonlock.LockConfiguration;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.ble.BluetoothLeService;
import se.dravavia.tesmobile.ble.GattAttributes;
import se.dravavia.tesmobile.ble.LockChainActivity;
import se.dravavia.tesmobile.ble.data.BleConfigurationValues;
import se.dravavia.tesmobile.ble.data.GenericValues;
import se.dravavia.tesmobile.ble.data.Utility;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.LockMessage;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.dm80.LockMessagePost;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.util.CalendarUtil;

/**
 * State lives in instance fields that the UI thread, the worker thread in getLockConfig and the
 * lock library callbacks all touch. The lock type decides where an edit goes: for BLE locks each
 * change is sent to the lock at once, and for other locks it is kept in the configuration objects
 * until saveR1LockConfiguration writes them.
 */
@SuppressLint("NewApi")
public class AddLockFragment extends LockBaseFragment implements View.OnClickListener {

    /**
     * Values of mLockOperation. After dialog 185 is confirmed, operationDone uses them to pick
     * which action to run. The BLE result handler uses them to decide which dialog follows a
     * command response; only CALIBRATE_OPERATION shows one.
     */
    public static final int UNLOCK_OPERATION = 1;
    public static final int LOCK_OPERATION = 2;
    public static final int CALIBRATE_OPERATION = 3;
    public static final int REGISTER_LOCK_OPERATION = 4;
    private static final int DEFAULT_OPERATION = 0;

    /**
     * Message codes for MyHandler. TIME_EXPIRED and GATE_UNLOCK_TIME share the value 15, so a
     * switch case on one also matches the other.
     */
    private static final int ENABLE_BT_AND_SCAN = 9;
    private static final int SCAN = 10;
    private static final int CANCEL_DISCOVERY = 6;
    private static final int BT_DISCONNECT = 14;
    private static final int TIME_EXPIRED = 15;
    private static final int GATE_UNLOCK_TIME = 15;
    private static final int START_DISC_EXPIRED = 16;
    private static final int DONE_READ = 17;
    private static final int DONE_READ_R1_LOCK = 18;
    private static final int DISMISS_DIALOG = 19;
    private static final int SET_TEXT = 20;
    private static final int CANCEL_REG_UPDATE = 21;

    /**
     * Delays in milliseconds. A scan is cut off after SCAN_PERIOD, and connect() waits TIME_OUT
     * for a GATT connection. TIME_OUT_MSG bounds how long the backend registration dialog stays up
     * before CANCEL_REG_UPDATE closes it.
     */
    private static final long SCAN_PERIOD = 3000;
    private static final long TIME_OUT =7000;
    private static final long TIME_EXPIRED_TIME_OUT = 15000;
    private static final long TIME_OUT_MSG = 5000;

    /**
     * READ_CONFIGURATION is the mConfigurationAction value that switches the receiver into its
     * read chain. It also makes the direction and lock-mode listeners skip calibration prompts and
     * mount writes while the panel is being filled from lock data.
     */
    public static final int WRITE_CONFIGURATION = 28;
    public static final int READ_CONFIGURATION = 27;
    /**
     * Argument keys read once in updateUi to choose the first thing the screen does.
     */
    public static final String LAUNCH_NAME_DIALOG = "namedialog";
    public static final String SHOW_UPGRADE_DIALOG = "showupgradeDialog";

    public static final String CONFIGURATION_ACTION = "configurationaction";
    public static final String CONFIGURATION_VALUES = "configurationValues";
    public static final String CONFIGURATION_STATUS = "configurationStatus";
    public static final int CONFIGURATION = 124;

    /**
     * Request code that onActivityResult checks before it turns a LockChainActivity result into a
     * lock message.
     */
    public static final int LOCK_SELECTION=125;


    /**
     * Taken from the "serviceconsumer" argument in updateUi. Registering or saving a lock copies
     * its personKeyId onto the lock.
     */
    private ServiceConsumer  mActiveConsumer = null;
    RelativeLayout mLayout;
    TextView mConsumerName;
    /**
     * Written by the getLockConfig callbacks and read by the waiting worker thread after it wakes.
     * It tells the loop whether to stop at the current address.
     */
    Boolean mFound = false;
    private ProgressDialog mSearchDialog;
    private ProgressDialog mSettingsDialog;
    /**
     * Addresses of BLE locks still to try. readBleLockConfiguration and every retry path remove
     * the first entry and make it mDravaviaLockAddress, so each address is tried at most once per
     * search.
     */
    ArrayList<String> bleLockDravaviaListAddress = new ArrayList<String>();
    /**
     * Non-BLE locks from the last search. getLockConfig tries them in order until one answers.
     */
    Vector<LockInfo> normalLockInfoList = new Vector<LockInfo>();
    /**
     * Configuration read from a non-BLE lock. The listeners edit it, and saveR1LockConfiguration
     * writes it back. The extended part is static, so every instance shares it, and onDestroy sets
     * it to null.
     */
    private LockConfiguration currentLockConfiguration;
    private static ExtendedLockConfiguration currentExtendedLockConfiguration;
    private TextView mBatteryValue;
    private Lock  currentLock = null;
    private ImageButton mLockButton;
    private ImageButton mUnlockButton;
    private Button mRegButton;
    /**
     * True while mGattReadNewReceiver is registered. The pause, resume and destroy paths check it
     * so the receiver is not registered or unregistered twice.
     */
    private boolean mBLERegistred = false;
    /**
     * Set once readBleLockConfiguration binds BluetoothLeService. onDestroy unbinds only when this
     * is true.
     */
    private boolean mServiceBound = false;
    private BluetoothLeService mBluetoothLeService;
    BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattCharacteristic mDataChar;
    /**
     * Only one GATT descriptor write and one characteristic write are in flight at a time. The
     * head of each queue is the operation sent, and it is removed when its success broadcast
     * arrives, after which the next head is sent.
     */
    private Queue<BluetoothGattCharacteristic> descriptorWriteQueue =
            new LinkedList<BluetoothGattCharacteristic>();
    private Queue<WriteCharInformation> characteristicWriteQueue =
            new LinkedList<WriteCharInformation>();
    /**
     * Set when a calibration prompt is due but no connection exists yet. The DESCRIPTOR_SUCCESS
     * branch shows dialog 167 once notifications are enabled and clears the flag.
     */
    private boolean mShowClaibrationDialog = false;
    /**
     * Set when dialog 26 starts a firmware upgrade. While it is true, onPause unregisters the
     * receiver, and onResume registers it again and clears the flag.
     */
    private boolean mUpgradeToRecommended = false;
    private int mLockOperation = DEFAULT_OPERATION;
    Intent mCallingIntent = null;
    private TextView mLockName;
    private TextView mLockType;
    private TextView mLockSerialNumber;
    private TextView mLockFirmwareVersion;
    RelativeLayout mHeaderLayout;
    ImageView mExpandImage;
    private RadioGroup mRadioGroup;
    ImageView mAddlockImage;
    RelativeLayout mSettingsDataLayout;
    private RadioButton mClockWise;
    private RadioButton mCounterClockWise;
    private RadioButton mLockNormal;
    private RadioButton mLockLatch;
    private Vibrator mVibrator;
    private ProgressDialog mOperationDialog;
    private Switch mSoundSwitch;
    private Switch mBoostMode;
    private Switch mMagneticSensor;
    private RadioButton mLockNoAction;
    private RadioButton mLockActionLock;
    private RadioButton mLockActionUnlock;
    private RadioButton mLockActionToggle;
    private RelativeLayout mSoundOnView;
    GenericValues genericValues = null;
    private EditText mFromTime;
    private EditText mToTime;
    private EditText holdTimeUnlockEdittext;
    private TextView locktime;
    LinearLayout mButtonsLayout;
    private RelativeLayout regupdatelayout;
    Button mReadValues;
    Button mWriteValues;
    private TextView label_blacklist;
    private EditText blacklist_addr;
    private CheckBox blacklist_clear;
    /**
     * True from GATT_CONNECTED until GATT_DISCONNECTED for BLE locks, and set by a successful
     * non-BLE configuration read. Most listeners show dialog 170 when it is false, and unlockAce
     * and lockAce refuse to send without it.
     */
    private boolean mISBtConnected = false;
    private TextView unlockdirektionID;
    private TextView mSoundsignallabel;
    private RadioButton mLockSecurity;
    private RadioButton mLockSpring;
    private RadioButton mLockLatchPlus;
    RelativeLayout mLockReleative;
    TextView locktypelabel;
    private TextView mUserActionLabel;
    /**
     * Address of the BLE lock now being read. connect() uses it, and the scan callback compares
     * each found device's address string against it.
     */
    private String mDravaviaLockAddress;
    ValueAnimator mAnimator;
    /**
     * Either READ_CONFIGURATION or DEFAULT_OPERATION in the code shown. The receiver branches on
     * it for DATA_AVAILABLE and DESCRIPTOR_SUCCESS, and several listeners check it before
     * prompting.
     */
    private int mConfigurationAction;

    /**
     * The handler holds the fragment only through a WeakReference. A delayed message that arrives
     * after the fragment has been collected finds null and is dropped instead of keeping the
     * fragment alive.
     */
    private final MyHandler myHandler = new MyHandler(this);
    private static class MyHandler extends Handler {
        private final WeakReference<AddLockFragment> mFragment;

        public MyHandler(AddLockFragment activity) {
            mFragment = new WeakReference<AddLockFragment>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            AddLockFragment fragment = mFragment.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Turns the adapter on and posts SCAN 4000 ms later rather than scanning in
                    // the same step, so the scan starts after enable() has had time to take
                    // effect.
                    case ENABLE_BT_AND_SCAN:
                        fragment.mBluetoothAdapter.enable();
                        Message msg2 = obtainMessage(SCAN);
                        sendMessageDelayed(msg2, 4000);
                        break;
                    case SCAN:
                        fragment.scanLeDevice(true);
                        break;
                    // The scan period ran out without the target address being seen. The scan
                    // callback removes this message when it finds the device first.
                    case CANCEL_DISCOVERY:
                        fragment.mScanning = false;
                        fragment.mBluetoothAdapter.stopLeScan(fragment.mLeScanCallback);
                        break;
                    // connect() posts this TIME_OUT after starting a connection, and
                    // GATT_CONNECTED removes it, so it runs only when no connection was reported
                    // within 7000 ms. It then retries with the next queued address after 3000 ms,
                    // or closes the settings dialog when the queue is empty.
                    case BT_DISCONNECT:
                        fragment.mBluetoothLeService.disconnect();
                        fragment.mBluetoothLeService.close();

                        if (!fragment.bleLockDravaviaListAddress.isEmpty()) {
                            fragment.mDravaviaLockAddress = fragment.bleLockDravaviaListAddress.remove(0);
                            fragment.myHandler.sendMessageDelayed(fragment.myHandler.obtainMessage(ENABLE_BT_AND_SCAN), 3000);
                        } else {
                            try {
                                fragment.mSettingsDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    // Posted 10000 ms after a connection and removed when services are discovered.
                    // It recovers from a lock that connects but never reports its services, in the
                    // same way as BT_DISCONNECT.
                    case START_DISC_EXPIRED:
                        fragment.mBluetoothLeService.disconnect();
                        fragment.mBluetoothLeService.close();

                        if (!fragment.bleLockDravaviaListAddress.isEmpty()) {
                            fragment.mDravaviaLockAddress = fragment.bleLockDravaviaListAddress.remove(0);
                            fragment.myHandler.sendMessageDelayed(fragment.myHandler.obtainMessage(ENABLE_BT_AND_SCAN), 3000);
                        } else {
                            try {
                                fragment.mSettingsDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    // The overall read limit set by readBleLockConfiguration has passed without
                    // the chain reaching ready. The connection is dropped and dialog 157 is shown;
                    // the getActivity check covers a fragment that is already detached.
                    case TIME_EXPIRED:
                        fragment.mBluetoothLeService.disconnect();
                        fragment.mBluetoothLeService.close();
                        try {
                            fragment.mSettingsDialog.dismiss();
                        } catch (Exception e) {
                        }
                        if(fragment.getActivity() != null){
                            ((MainActivity) fragment.getActivity()).dialogShow(157);
                        }
                        break;
                    // The read chain finished. updateConfigurationValues runs while
                    // mConfigurationAction is still READ_CONFIGURATION, so the listeners fired by
                    // its setChecked calls do not raise calibration prompts. Only afterwards does
                    // setLockTime queue the clock write.
                    case DONE_READ:
                        try {
                            fragment.mSettingsDialog.dismiss();
                        } catch (Exception e) {
                        }
                        fragment.updateConfigurationValues(fragment.genericValues, fragment.mDravaviaLockAddress);
                        fragment.mConfigurationAction = DEFAULT_OPERATION;
                        fragment.setLockTime();
                        break;
                    // Posted 1000 ms after handleLockInformation fills the panel from a non-BLE
                    // lock, and resets the configuration mode.
                    case DONE_READ_R1_LOCK:
                        fragment.mConfigurationAction = DEFAULT_OPERATION;
                        break;
                    // unlockAce posts this 5000 ms fallback when sound is on. A command result
                    // removes it when it arrives first.
                    case DISMISS_DIALOG:
                        try {
                            fragment.mOperationDialog.dismiss();
                        } catch (Exception e) {
                        }
                        break;
                    // Posted 300 ms after dialog 181 is shown and fills that dialog with the lock
                    // description. Any exception, such as a detached activity or a null lock, is
                    // swallowed.
                    case SET_TEXT:
                        try {
                            ((MainActivity) fragment.getActivity()).setTextInDialog(fragment.currentLock.getLockInfo().description);
                        } catch (Exception e) {
                        }
                        // falls through
                    case CANCEL_REG_UPDATE:
                        // Posted by registerLockInTes after TIME_OUT_MSG and removed by either
                        // backend callback, so it runs only when the backend has not answered in
                        // 5000 ms. It closes the progress dialog and shows dialog 183.
                        try {
                            fragment.mSettingsDialog.dismiss();
                            ((MainActivity) fragment.getActivity()).dialogShow(183);
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * The consumer is stored serialized, and the two flags pick the first step in updateUi: the
     * upgrade dialog wins over the name dialog, and with neither set the session's active lock is
     * shown.
     */
    public static AddLockFragment newInstance(ServiceConsumer serviceConsumer, boolean lauchNameDialog, boolean showUpgradeDialog) {
        AddLockFragment fragment = new AddLockFragment();
        Bundle args = new Bundle();
        args.putSerializable("serviceconsumer", serviceConsumer);
        args.putBoolean(LAUNCH_NAME_DIALOG, lauchNameDialog);
        args.putBoolean(SHOW_UPGRADE_DIALOG, showUpgradeDialog);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With the BLE system feature present the adapter comes from BluetoothManager, otherwise from
     * the default adapter. The scan and ENABLE_BT_AND_SCAN both use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity().getPackageManager().hasSystemFeature(getActivity().getPackageManager().FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * The receiver is unregistered here only during an upgrade started from dialog 26. Otherwise
     * it stays registered until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mUpgradeToRecommended && mBLERegistred) {
            if (mGattReadNewReceiver != null) {
                getActivity().unregisterReceiver(mGattReadNewReceiver);
                mBLERegistred = false;
            }
        }
    }

    /**
     * Re-registers the receiver after the upgrade screen returns and clears the upgrade flag, so
     * this happens once per upgrade. The connection flag is reset because the old GATT state is no
     * longer known.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mUpgradeToRecommended && !mBLERegistred) {
            mISBtConnected = false;
            getActivity().registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());
            mBLERegistred = true;
            mUpgradeToRecommended = false;
        }
    }

    /**
     * Receiver, service and GATT are released only if readBleLockConfiguration bound the service.
     * The session's active lock and the static extended configuration are always cleared, so a
     * later instance does not pick them up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceBound) {
            if (mBLERegistred && mGattReadNewReceiver != null) {
                getActivity().unregisterReceiver(mGattReadNewReceiver);
            }
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            getActivity().unbindService(mServiceConnection);
            mBLERegistred = false;
            mServiceBound = false;
        }
        mSession.setActiveLock(null);
        currentLock = null;
        genericValues = null;
        currentExtendedLockConfiguration = null;
        currentLockConfiguration = null;
        mISBtConnected = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.addnewlock, container, false);
        updateUi(rootView);
        return rootView;
    }

    /**
     * Handles clicks on the consumer header, the settings header, the add-lock image and the three
     * action buttons; updateUi registers this fragment as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nameinfo: {
                // The argument bundle is changed in place: both dialog flags become false. When
                // this fragment's view is rebuilt on return, updateUi takes the branch that
                // restores currentLock from the session.
                Bundle args = getArguments();
                args.putSerializable("serviceconsumer", mActiveConsumer);
                args.putBoolean(SHOW_UPGRADE_DIALOG, false);
                args.putBoolean(LAUNCH_NAME_DIALOG, false);

                // The typed name and type label are kept on the lock, which is put into the
                // session so they survive the trip to ConsumerInfoFragment.
                if (currentLock != null) {
                    currentLock.getLockInfo().description = mLockName.getText().toString();
                    currentLock.getLockInfo().deviceName = mLockType.getText().toString();
                    mSession.setActiveLock(currentLock);
                }

                getActivity().getSupportFragmentManager()
                        .beginTransaction().replace(
                        R.id.content_frame,
                        ConsumerInfoFragment.newInstance(mActiveConsumer))
                        .addToBackStack(null).commit();
            }
            break;
            // Toggles the settings panel with an animation and swaps the arrow icon to match.
            case R.id.header:
                if (mSettingsDataLayout.getVisibility() == View.GONE) {
                    expand(mSettingsDataLayout);

                    mExpandImage
                            .setImageResource(R.drawable.ic_list_arrow_up);
                } else {

                    collapse(mSettingsDataLayout);
                    mExpandImage
                            .setImageResource(R.drawable.ic_list_arrow_down);
                }
                break;
            // Opens dialog 161, the same dialog that LAUNCH_NAME_DIALOG opens in updateUi.
            case R.id.addlockimage:
                ((MainActivity) getActivity()).dialogShow(161);
            break;
            case R.id.regorupdate:
                // Needs both a consumer and a lock. A non-BLE lock asks for confirmation with
                // dialog 185, and operationDone then saves its configuration, which links it on
                // success. A BLE lock has already received every edit, so it is linked at once
                // with the current texts.
                if(mActiveConsumer!=null && currentLock !=null){
                    if(currentLock.getLockInfo().deviceType != LockInfo.LOCK_TYPE_BLE){
                        mLockOperation = REGISTER_LOCK_OPERATION;
                        ((MainActivity) getActivity()).dialogShow(185);
                    }else{
                        currentLock.getLockInfo().description = mLockName.getText().toString();
                        currentLock.getLockInfo().deviceName = mLockType.getText().toString();
                        linkLockInfoWithConsumer(currentLock, mActiveConsumer);
                    }
                }
                break;
            case R.id.unlock_install:
                // currentLock is dereferenced without a check, so these buttons rely on updateUi
                // keeping the button layout hidden until a lock is known. Non-BLE locks wait for
                // dialog 185 before the stored operation runs.
                if (currentLock.getLockInfo().deviceType != LockInfo.LOCK_TYPE_BLE) {
                    mLockOperation = UNLOCK_OPERATION;
                    ((MainActivity) getActivity()).dialogShow(185);
                } else {
                    unlock();
                }
                break;
            case R.id.lock_install:
                if (currentLock.getLockInfo().deviceType != LockInfo.LOCK_TYPE_BLE) {
                    mLockOperation = LOCK_OPERATION;
                    ((MainActivity) getActivity()).dialogShow(185);
                } else {
                    lock();
                }
                break;
        }
    }

    /**
     * Grows the view from height 0 to its measured height. On the last frame the height becomes
     * WRAP_CONTENT so later content changes still resize it. The duration is one millisecond per
     * dp, for example 300 px at density 2 gives 150 ms.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shrinks the view from its current measured height and sets it to GONE on the final frame. It
     * uses the same one millisecond per dp duration as expand.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shows a non-cancelable search dialog on the UI thread, then runs the search off it. The
     * search callbacks dismiss the dialog.
     */
    private class FindLockAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            searchForLockInAdminMode();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSearchDialog = new ProgressDialog(getActivity());
            mSearchDialog.setTitle("");
            mSearchDialog.setMessage(getText(R.string.ALERT_SEARCHING));
            mSearchDialog.setCanceledOnTouchOutside(false);
            mSearchDialog.setCancelable(false);
            mSearchDialog.show();
        }
    }

    /**
     * Clears results from any earlier search before starting a new one. The search callback sorts
     * results into BLE addresses and other locks and picks one read path.
     */
    public void searchForLockInAdminMode() {

        SttLockSearcher sls = new SttLockSearcher();
        bleLockDravaviaListAddress.clear();
        normalLockInfoList.clear();
        currentLockConfiguration = null;

        sls.searchForLocksWithoutVisits(getActivity(), new SttLockSearcher.LockSearchWithoutVisitsCallback() {
            @Override
            public void onSearchFinished(Vector<LockInfo> lockInfoList) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mSearchDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                if (!lockInfoList.isEmpty()) {

                    // Duplicates are dropped: BLE locks by address string, others by
                    // LockInfo.equals. For example, results BLE A, BLE A and non-BLE B give the
                    // BLE list [A] and the other list [B].
                    for (LockInfo lock : lockInfoList) {
                        if (lock.deviceType == LockInfo.LOCK_TYPE_BLE) {
                            if (!bleLockDravaviaListAddress.contains(lock.address)) {
                                bleLockDravaviaListAddress.add(lock.address);
                            }
                        } else {
                            if (!normalLockInfoList.contains(lock)) {
                                normalLockInfoList.add(lock);
                            }
                        }
                    }
                    // Any BLE result makes the BLE path win, and the other locks are then not
                    // read. The non-BLE path runs only when no BLE lock was found.
                    if (!bleLockDravaviaListAddress.isEmpty()) {
                        readBleLockConfiguration();
                    } else if (bleLockDravaviaListAddress.isEmpty() && !normalLockInfoList.isEmpty()) {
                        getLockConfig(normalLockInfoList);
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).dialogShow(162);
                        }
                    });
                }
            }

            // A failed search shows the same dialog 162 as an empty result.
            @Override
            public void onSearchFailed() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSearchDialog.dismiss();
                        ((MainActivity) getActivity()).dialogShow(162);
                    }
                });
            }
        });
    }

    /**
     * Runs on a new thread because each address is read by a blocking wait. Addresses are tried in
     * order and the loop stops at the first lock that returns its configuration. currentLock is
     * left pointing at that lock, or null if none answered.
     */
    private void getLockConfig(final Vector<LockInfo> list) {
        mConfigurationAction = READ_CONFIGURATION;
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsDialog = new ProgressDialog(getActivity());
                        mSettingsDialog.setTitle("");
                        mSettingsDialog.setMessage(getText(R.string.ALERT_GETTING_SETTINGS));
                        mSettingsDialog.setCanceledOnTouchOutside(false);
                        mSettingsDialog.setCancelable(false);
                        mSettingsDialog.show();
                    }
                });

                System.err.println("list size = " + list.size());
                for (int i = 0; i < list.size(); i++) {
                    currentLock = new Lock(list.elementAt(i).address);
                    currentLock.getLockInfo().setFromDateTime(new Date());
                    currentLock.getLockInfo().setToDateTimeExclusive(new Date(System.currentTimeMillis() + -1702967296L));

                    // A one-element array lets the anonymous callback set a flag that the waiting
                    // loop reads.
                    final boolean[] configDone = new boolean[1];
                    LockCommandCallback lockCommandCB = new LockCommandCallback() {
                        @Override
                        public void onSuccess(Lock lockInfo) {
                            currentLock.setLockConfiguration(lockInfo.lockConfiguration());
                            currentLockConfiguration = lockInfo.lockConfiguration();
                            currentLock.setExtendedLockConfiguration(lockInfo.extendedlockConfiguration());
                            currentExtendedLockConfiguration = lockInfo.extendedlockConfiguration();
                            mFound = true;
                            // Inside the anonymous class, "this" is the callback object itself,
                            // the same monitor the loop below waits on. mFound and the
                            // configuration are set before notify, so the woken thread sees them.
                            synchronized (this) {
                                configDone[0] = true;
                                notify();
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mISBtConnected = true;
                                            handleLockInformation(lockInfo);

                                            Message msg = myHandler.obtainMessage(DONE_READ_R1_LOCK);
                                            myHandler.sendMessageDelayed(msg, 1000);
                                        }
                                    });
                                }
                            });
                        }

                        // Clears currentLock so a failed address does not look like a result. The
                        // next loop pass creates a new Lock.
                        @Override
                        public void onFailure(Lock lockInfo, int errorCode) {
                            mISBtConnected = false;
                            mFound = false;
                            currentLock = null;
                            System.err.println("onFailure(Lock");
                            synchronized (this) {
                                configDone[0] = true;
                                notify();
                            }
                        }
                    };

                    // The while loop around wait covers both a callback that finishes before the
                    // wait starts and a spurious wakeup. The thread leaves only once configDone is
                    // set.
                    currentLock.requestConfiguration(lockCommandCB);
                    synchronized (lockCommandCB) {
                        while (!configDone[0]) {
                            try {
                                lockCommandCB.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (mFound) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSettingsDialog.isShowing()) {
                                    mSettingsDialog.dismiss();
                                }
                            }
                        });
                        break;
                    }
                }
                // Reset here on the worker thread once the loop ends, whether or not a lock
                // answered.
                mConfigurationAction = DEFAULT_OPERATION;

                // No address answered, so dialog 163 replaces the progress dialog.
                if (!mFound) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSettingsDialog.isShowing()) {
                                mSettingsDialog.dismiss();
                            }
                            ((MainActivity) getActivity()).dialogShow(163);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Lock type 2 from the non-BLE configuration hides direction, mode and boost and shows the
     * hold time. Other types show those controls, and boost appears only when
     * getHardCurrentBoostTime is not -2. The currentExtendedLockConfiguration must be set before a
     * non-2 type reaches this method.
     */
    private void updateGateUI(int lockType) {
        mLockSpring.setVisibility(View.GONE);
        mLockSecurity.setVisibility(View.GONE);
        mLockLatchPlus.setVisibility(View.GONE);
        if (lockType == 2) {
            unlockdirektionID.setVisibility(View.GONE);
            mLockNormal.setVisibility(View.GONE);
            mLockLatch.setVisibility(View.GONE);
            mCounterClockWise.setVisibility(View.GONE);
            mClockWise.setVisibility(View.GONE);
            mLockType.setVisibility(View.VISIBLE);
            mBoostMode.setVisibility(View.GONE);
            holdTimeUnlockEdittext.setVisibility(View.VISIBLE);
            locktime.setVisibility(View.VISIBLE);
            locktypelabel.setVisibility(View.GONE);
        } else {
            locktypelabel.setVisibility(View.VISIBLE);
            unlockdirektionID.setVisibility(View.VISIBLE);
            mLockNormal.setVisibility(View.VISIBLE);
            mLockLatch.setVisibility(View.VISIBLE);
            mCounterClockWise.setVisibility(View.VISIBLE);
            mClockWise.setVisibility(View.VISIBLE);
            mLockType.setVisibility(View.VISIBLE);
            if (currentExtendedLockConfiguration.getHardCurrentBoostTime() != -2) {
                mBoostMode.setVisibility(View.VISIBLE);
            }
        }
        // Callers pass 1 or 2 here, so updateUI always takes its non-3 branch and hides the
        // BLE-only controls.
        updateUI(lockType);
    }

    /**
     * Reveals the lock panel, action buttons and register button. Type 3 is the BLE layout with
     * every control shown. Any other type hides user button action, magnetic sensor and blacklist.
     */
    private void updateUI(int lockType) {
        mLockReleative.setVisibility(View.VISIBLE);
        mButtonsLayout.setVisibility(View.VISIBLE);
        regupdatelayout.setVisibility(View.VISIBLE);
        if (lockType == 3) {
            locktypelabel.setVisibility(View.VISIBLE);
            mBoostMode.setVisibility(View.VISIBLE);

            // Sound controls follow audio_on of the generic values stored on the lock. The
            // silent-hours view is shown only when audio_on is 1.
            if (currentLock != null && currentLock.getBleGenericValues() != null) {
                if (currentLock.getBleGenericValues().audio_on == 1) {
                    mSoundsignallabel.setVisibility(View.VISIBLE);
                    mSoundSwitch.setChecked(true);
                    mSoundSwitch.setVisibility(View.VISIBLE);
                    mSoundOnView.setVisibility(View.VISIBLE);
                } else {
                    mSoundSwitch.setChecked(false);
                    mSoundSwitch.setVisibility(View.VISIBLE);
                    mSoundOnView.setVisibility(View.GONE);
                    mSoundsignallabel.setVisibility(View.GONE);
                }
            }
            mMagneticSensor.setVisibility(View.VISIBLE);
            mUserActionLabel.setVisibility(View.VISIBLE);
            mLockNoAction.setVisibility(View.VISIBLE);
            mLockActionLock.setVisibility(View.VISIBLE);
            mLockActionUnlock.setVisibility(View.VISIBLE);
            mLockActionToggle.setVisibility(View.VISIBLE);
            mLockLatch.setVisibility(View.VISIBLE);
            mLockNormal.setVisibility(View.VISIBLE);
            mLockType.setVisibility(View.VISIBLE);
            mLockSecurity.setVisibility(View.VISIBLE);
            mLockSpring.setVisibility(View.VISIBLE);
            mLockLatchPlus.setVisibility(View.VISIBLE);
            label_blacklist.setVisibility(View.VISIBLE);
            blacklist_addr.setVisibility(View.VISIBLE);
            blacklist_clear.setVisibility(View.VISIBLE);
        } else {
            mUserActionLabel.setVisibility(View.GONE);
            mLockNoAction.setVisibility(View.GONE);
            mLockActionLock.setVisibility(View.GONE);
            mLockActionUnlock.setVisibility(View.GONE);
            mLockActionToggle.setVisibility(View.GONE);
            mMagneticSensor.setVisibility(View.GONE);

            label_blacklist.setVisibility(View.GONE);
            blacklist_addr.setVisibility(View.GONE);
            blacklist_clear.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a LockChainActivity result into a LockMessage for the backend when lock messages are
     * enabled. Both result codes build the same message except for lockStatus, which is 1 for
     * RESULT_CANCELED and 0 for RESULT_OK, and warnings, which are copied only for RESULT_OK.
     */
    @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (requestCode == LOCK_SELECTION) {
                    if (data != null) {
                        int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
                        BleConfigurationValues values = (BleConfigurationValues) data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
                        if (values != null) {
                            EventLog.add(values.toString());

                            if (mSession.getSettings().lockMessageEnabled && values != null) {
                                LockMessage lm = new LockMessage();
                                lm.batteryCode = values.battery_state;
                                lm.batteryStatus = values.batteryVoltage_mv;
                                lm.resultCode = values.status;
                                lm.currentDraw = values.energyUsage_uAh;
                                lm.temprature = values.temperature;
                                // Colons are stripped from the address, for example
                                // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". currentLock must be
                                // set when this result arrives.
                                if (!TextUtils.isEmpty(currentLock.getLockInfo().address)) {
                                    lm.lockAddress = currentLock.getLockInfo().address.replaceAll("[:]", "");
                                }

                                // lockEvent is 0 for an unlock and 1 for a lock. Any other
                                // operation leaves the message's default.
                                if (lockOperation == LockChainActivity.UNLOCK_WITHOUT_AUTHENTICATION) {
                                    lm.lockEvent = 0;
                                } else if (lockOperation == LockChainActivity.LOCK_WITHOUT_AUTHENTICATION) {
                                    lm.lockEvent = 1;
                                }
                                lm.lockStatus = 1;
                                lm.time = CalendarUtil.getDateTimeString();
                                lm.personnelId = mSession.getPersonnelId();
                                mSession.getDm80ClientsCommunicator().send(new LockMessagePost(lm));
                            }
                        }
                    }
                }
                break;
            case Activity.RESULT_OK:
                if (requestCode == LOCK_SELECTION) {
                    if (data != null) {
                        int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
                        BleConfigurationValues values = (BleConfigurationValues) data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
                        if (values != null) {
                            EventLog.add(values.toString());

                            if (mSession.getSettings().lockMessageEnabled && values != null) {
                                LockMessage lm = new LockMessage();
                                lm.batteryCode = values.battery_state;
                                lm.batteryStatus = values.batteryVoltage_mv;
                                lm.resultCode = values.status;
                                lm.currentDraw = values.energyUsage_uAh;
                                lm.temprature = values.temperature;
                                lm.warnings = values.warnings;
                                if (!TextUtils.isEmpty(currentLock.getLockInfo().address)) {
                                    lm.lockAddress = currentLock.getLockInfo().address.replaceAll("[:]", "");
                                }

                                if (lockOperation == LockChainActivity.UNLOCK_WITHOUT_AUTHENTICATION) {
                                    lm.lockEvent = 0;
                                } else if (lockOperation == LockChainActivity.LOCK_WITHOUT_AUTHENTICATION) {
                                    lm.lockEvent = 1;
                                }

                                lm.lockStatus = 0;
                                lm.time = CalendarUtil.getDateTimeString();
                                lm.personnelId = mSession.getPersonnelId();
                                mSession.getDm80ClientsCommunicator().send(new LockMessagePost(lm));
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies settings read over BLE into the panel and stores them on currentLock, creating a BLE
     * lock for the address when none exists. A field equal to -1 leaves its view unchanged. The
     * setChecked and setText calls here fire the listeners set up in updateUi.
     */
    private void updateConfigurationValues(final GenericValues values, String lockAddress) {

        if (currentLock == null) {
            currentLock = new Lock(lockAddress, LockInfo.LOCK_TYPE_BLE);
        }
        currentLock.setBleGenericValues(values);

        if (values.battery_level_mv != -1) {
            mBatteryValue.setText(String.valueOf(values.battery_level_mv));
        }
        if (values.audio_silent_first_hour != -1) {
            mFromTime.setText(String.valueOf(values.audio_silent_first_hour));
        }
        if (values.audio_silent_last_hour != -1) {
            mToTime.setText(String.valueOf(values.audio_silent_last_hour));
        }
        if (values.audio_on != -1) {
            if (values.audio_on == 1) {
                mSoundSwitch.setChecked(true);
                mSoundOnView.setVisibility(View.VISIBLE);
            } else {
                mSoundSwitch.setChecked(false);
            }
        }
        // A hold time of zero or less is shown as "3", so the field never shows a non-positive
        // value.
        if (values.lock_hold_time_s <= 0) {
            holdTimeUnlockEdittext.setText("3");
        } else {
            holdTimeUnlockEdittext.setText("" + values.lock_hold_time_s);
        }
        // Lock type to radio mapping: 0 normal, 1 spring, 2 latch, 3 latch plus, and 4 checks both
        // latch and security. The hold time fields are shown only for types 2 and 3.
        if (values.lock_type != -1) {
            if (values.lock_type == 0) {
                mLockNormal.setChecked(true);
                mLockLatch.setChecked(false);
                mLockSpring.setChecked(false);
                mLockSecurity.setChecked(false);

                locktime.setVisibility(View.GONE);
                holdTimeUnlockEdittext.setVisibility(View.GONE);
            } else if (values.lock_type == 1) {
                mLockNormal.setChecked(false);
                mLockLatch.setChecked(false);
                mLockSpring.setChecked(true);
                mLockSecurity.setChecked(false);

                locktime.setVisibility(View.GONE);
                holdTimeUnlockEdittext.setVisibility(View.GONE);
            } else if (values.lock_type == 2) {
                mLockNormal.setChecked(false);
                mLockLatch.setChecked(true);
                mLockSpring.setChecked(false);
                mLockSecurity.setChecked(false);

                locktime.setVisibility(View.VISIBLE);
                holdTimeUnlockEdittext.setVisibility(View.VISIBLE);
            } else if (values.lock_type == 3) {
                mLockNormal.setChecked(false);
                mLockLatch.setChecked(false);
                mLockSpring.setChecked(false);
                mLockSecurity.setChecked(false);
                mLockLatchPlus.setChecked(true);

                locktime.setVisibility(View.VISIBLE);
                holdTimeUnlockEdittext.setVisibility(View.VISIBLE);
            } else if (values.lock_type == 4) {
                mLockNormal.setChecked(false);
                mLockLatch.setChecked(true);
                mLockSpring.setChecked(false);
                mLockSecurity.setChecked(true);

                locktime.setVisibility(View.GONE);
                holdTimeUnlockEdittext.setVisibility(View.GONE);
            }
        }
        if (values.magnetic_sensor_on != -1) {
            if (values.magnetic_sensor_on == 0) {
                mMagneticSensor.setChecked(false);
            } else {
                mMagneticSensor.setChecked(true);
            }
        }
        if (values.user_button_action != -1) {
            // clearCheck first makes the group listener receive -1, which it ignores. The
            // following setChecked then reports a real id even when the same action was checked
            // before.
            mRadioGroup.clearCheck();
            switch (values.user_button_action) {
                case 0:
                    mLockNoAction.setChecked(true);
                    break;
                case 1:
                    mLockActionLock.setChecked(true);
                    break;
                case 2:
                    mLockActionUnlock.setChecked(true);
                    break;
                case 3:
                    mLockActionToggle.setChecked(true);
                    break;
            }
        }
        // Zero selects clockwise and any other value counter-clockwise.
        if (values.lock_flags != -1) {
            if (values.lock_flags == 0) {
                mClockWise.setChecked(true);
                mCounterClockWise.setChecked(false);
            } else {
                mClockWise.setChecked(false);
                mCounterClockWise.setChecked(true);
            }
        }
        if (!TextUtils.isEmpty(values.serialNumber)) {
            mLockSerialNumber.setText(values.serialNumber);
        }
        // The firmware text is replaced only when both the version string and the svn string were
        // read.
        if (!TextUtils.isEmpty(values.svn) && !TextUtils.isEmpty(values.firmware)) {
            mLockFirmwareVersion.setText(values.firmware);
        }
        updateUI(3);

        // The firmware string read from the lock is checked against the recommended version, and
        // an upgrade dialog may follow.
        showUpgradeLockDialogIfRecommended(values.firmware, "lockHwIdAce");
    }

    /**
     * Sets the consumer's key on the lock, saves it locally when needed and starts backend
     * registration. The local save runs on its own thread, so the two steps may finish in either
     * order.
     */
    private void linkLockInfoWithConsumer(Lock lockInfo, ServiceConsumer serviceConsumer) {
        lockInfo.getLockInfo().personKeyId = serviceConsumer.personKeyId;
        savelockinDataBase(currentLock,mActiveConsumer,1);
        registerLockInTes(lockInfo,serviceConsumer);
    }

    /**
     * Runs only for a lock without a lock key, and the insert happens on a background thread.
     * Locks other than gates also update the person's main lock flag with
     * updateMainLock(personKeyId, 1). An IOException is printed and the screen is not told.
     */
    private void savelockinDataBase(final Lock lock, final ServiceConsumer consumer, final int registered){
        if(!lock.getLockInfo().hasLockKey()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mLockInfoStorage.insertLockInfo(lock.getLockInfo());
                        if(lock.getLockInfo().deviceType != LockInfo.LOCK_TYPE_GATE) {
                            PersonInfoStorage infoStorage = new PersonInfoStorage(getActivity());
                            infoStorage.updateMainLock(consumer.personKeyId,1);
                        }
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * With a connection, a progress dialog is shown and CANCEL_REG_UPDATE is queued as a 5000 ms
     * timeout. Without one, dialog 184 is shown, but registerLockInBackend is still called. Either
     * callback removes the timeout, so only the first of callback and timeout acts.
     */
    public void registerLockInTes(Lock lock,ServiceConsumer consumer){
        if(mSession.checkInternetConnection()){
            Message msg = myHandler.obtainMessage(CANCEL_REG_UPDATE);
            myHandler.sendMessageDelayed(msg, TIME_OUT_MSG);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSettingsDialog = new ProgressDialog(getActivity());
                    mSettingsDialog.setTitle("");
                    mSettingsDialog.setMessage(getText(R.string.register_lock));
                    mSettingsDialog.setCanceledOnTouchOutside(false);
                    mSettingsDialog.setCancelable(false);
                    mSettingsDialog.show();
                }
            });
        }else{
            ((MainActivity) getActivity()).dialogShow(184);
        }

        lock.registerLockInBackend(consumer, mSession,
                new LockCommandCallback() {
                    @Override
                    public void onSuccess(Lock lockInfo) {
                        myHandler.removeMessages(CANCEL_REG_UPDATE);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The dialog is null if the offline branch ran, since only
                                        // the online branch creates it.
                                        if (mSettingsDialog != null) {
                                            mSettingsDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                    }
                                    ((MainActivity) getActivity()).dialogShow(164);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Lock lockInfo, int errorCode) {
                        myHandler.removeMessages(CANCEL_REG_UPDATE);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mSettingsDialog.dismiss();
                                        Toast.makeText(
                                                getActivity(),
                                                R.string.alert_lock_not_registered_in_tes,
                                                Toast.LENGTH_LONG
                                        ).show();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }
                }, getActivity());
    }

    /**
     * Shows the chosen name and, when no lock is known yet, starts the search that will find one.
     */
    public void setNameOfLock(String name) {
        mLockName.setText(name);
        mAddlockImage.setVisibility(View.GONE);
        if (currentLock == null) {
            new FindLockAsync().execute();
        }
    }

    public void updateLockVersion(String version) {
        if (mLockFirmwareVersion != null) {
            mLockFirmwareVersion.setText(version);
        }
    }

    /**
     * Reads the configuration of the already known lock again. A BLE lock goes through a one-entry
     * address queue. A non-BLE lock gets a fresh LockInfo holding only its address.
     */
    public void updateLock(String name) {
        mLockName.setText(name);
        mAddlockImage.setVisibility(View.GONE);

        if (currentLock != null) {
            if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                bleLockDravaviaListAddress.clear();
                bleLockDravaviaListAddress.add(currentLock.getLockInfo().address);
                readBleLockConfiguration();
            } else {
                normalLockInfoList.clear();
                LockInfo info = new LockInfo();
                info.address = currentLock.getLockInfo().address;
                normalLockInfoList.add(info);
                getLockConfig(normalLockInfoList);
            }
        }
    }

    /**
     * Called with a dialog id and the user's answer. 164, 183 and 184 move to the update/remove
     * screen. 26 starts an upgrade, and the listed error ids leave this screen. 170 and 180
     * reconnect, 185 runs the stored operation, and 167 calibrates or undoes the mode choice.
     */
    public void operationDone(int dialogid, boolean status) {
        switch (dialogid) {
            case 164:
            case 183:
            case 184:
                callUpdateRemoveLockFragment();
                break;
            case 26:
                mUpgradeToRecommended = true;
                mLockUpgrader.upgradeToRecomendedVersion(currentLock, mActiveConsumer, true);
                break;
            case 157:
            case 161:
            case 162:
            case 163:
            case 181:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case 170:
            case 180:
                // Re-initializes the service and reconnects to mDravaviaLockAddress with a new
                // BT_DISCONNECT watchdog. This needs the service bound by an earlier BLE read.
                mBluetoothLeService.initialize();
                connect();
                break;
            case 185:
                switch (mLockOperation) {
                    case UNLOCK_OPERATION:
                        unlock();
                        break;
                    case LOCK_OPERATION:
                        lock();
                        break;
                    case REGISTER_LOCK_OPERATION:
                        saveR1LockConfiguration(currentLock);
                        break;
                }
                break;
            case 167:
                // Declining calibration puts the mode radios back to normal. For a BLE lock,
                // checking normal sends lock type 0 through its listener.
                if (status) {
                    calibrateLock();
                } else {
                    mLockNormal.setChecked(true);
                    mLockLatch.setChecked(false);
                    mLockSecurity.setChecked(false);
                    mLockSpring.setChecked(false);
                    mLockLatchPlus.setChecked(false);
                }
                break;
        }
    }

    /**
     * Reloads the consumer's locks from the database so the next screen sees the new lock, closing
     * the cursor before the database. This fragment is popped first. An existing update/remove
     * fragment only gets the refreshed consumer in its arguments, otherwise a new one is added
     * under its class-name tag.
     */
    private void callUpdateRemoveLockFragment() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor lockInfoCursor = mLockInfoStorage.getLockInfoByServerPersonId(mActiveConsumer.personKeyId,db);
        mActiveConsumer.lockInfos = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
        if(lockInfoCursor!=null){
            lockInfoCursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        getActivity().getSupportFragmentManager().popBackStack();
        String fragmentTag = UpdateRemoveLockFragment.class.getName();
        UpdateRemoveLockFragment fragmentAdmin = (UpdateRemoveLockFragment) getActivity().getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragmentAdmin == null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, UpdateRemoveLockFragment.newInstance(mActiveConsumer), fragmentTag)
                            .addToBackStack(fragmentTag).commit();
        } else {
            Bundle args = fragmentAdmin.getArguments();
            args.putSerializable("serviceconsumer", mActiveConsumer);
        }
    }

    /**
     * Maps a lock type number to its display name. Unknown types keep the name used for type 1.
     */
    private String getCareLockName(int type) {
        String name = "CareLock Standard";
        switch (type) {
            case 1:
                name = "CareLock Standard";
                break;
            case 2:
                name = "CareLock Gate";
                break;
            case 3:
                name = "CareLock ASSA 2000";
                break;
            case 4:
                name = "CareLock 4k";
                break;
            case 5:
                name = "CareLock ACE";
                break;
        }
        return name;
    }

    /**
     * Fills the panel from a non-BLE lock's configuration. Each setChecked here fires the matching
     * listener, which writes the shown value back into the configuration objects.
     */
    private void handleLockInformation(Lock lock) {

        String name = getCareLockName(lock.lockConfiguration().getLockType());
        String currentVersion = "" + lock.getLockInfo().lockFirmwareVersion().getFirmwareVersion();

        mLockType.setText(name);
        mLockSerialNumber.setText("" + lock.lockConfiguration().serialNumber());
        mLockSerialNumber.invalidate();
        mLockFirmwareVersion.setText(currentVersion);
        mLockFirmwareVersion.invalidate();

        mCounterClockWise.setChecked(lock.lockConfiguration().isMountedRight());
        mClockWise.setChecked(!lock.lockConfiguration().isMountedRight());
        mSoundSwitch.setChecked(lock.lockConfiguration().isSoundEnabled());
        if (currentExtendedLockConfiguration.getHardCurrentBoostTime() != -2) {
            if (currentExtendedLockConfiguration.getHardCurrentBoostTime() > 0) {
                mBoostMode.setChecked(true);
            }else{
                mBoostMode.setChecked(false);
            }
        }

        // A supported hold time is stored as 100 times the number shown. A value of 0 or less, or
        // 65536, shows "3" with normal mode. For example, 500 shows "5" with latch mode. Checking
        // latch then writes the text times 100 back, so 550 becomes 500.
        if (currentExtendedLockConfiguration.getHoldTimeUnlock() != -2) {
            mLockLatch.setChecked(false);
            mLockNormal.setChecked(true);
            int holdValue = currentExtendedLockConfiguration.getHoldTimeUnlock();
            if (holdValue <= 0) {
                holdTimeUnlockEdittext.setText("3");
            } else {
                if (holdValue == 65536) {
                    holdTimeUnlockEdittext.setText("3");
                } else {
                    int value = holdValue / 100;
                    holdTimeUnlockEdittext.setText("" + value);
                    mLockLatch.setChecked(true);
                    mLockNormal.setChecked(false);
                }
            }
        }
        // For type 2 the field shows getmaxTimeUnlock instead, capped for display: 1200 shows "15"
        // and 30 shows "30".
        if (currentLockConfiguration.getLockType() == 2) {
            if (lock.extendedlockConfiguration().getmaxTimeUnlock() > 1000) {
                holdTimeUnlockEdittext.setText("15");
            }else{
                holdTimeUnlockEdittext.setText("" + lock.extendedlockConfiguration().getmaxTimeUnlock());
            }
        }
        if (currentLockConfiguration.getLockType() == 2) {
            updateGateUI(2);
        } else {
            updateGateUI(1);
        }
    }

    /**
     * Binds views and attaches every listener, then decides from the arguments and the session
     * what the screen shows first. The listeners are attached before any values are set, so
     * filling the panel later also runs them.
     */
    private void updateUi(View rootView) {
        mLayout = (RelativeLayout) rootView.findViewById(R.id.nameinfo);
        mConsumerName = (TextView) rootView.findViewById(R.id.nameview);
        mBatteryValue = (TextView) rootView.findViewById(R.id.batteriValue);
        mAddlockImage = (ImageView) rootView.findViewById(R.id.addlockimage);
        mExpandImage = (ImageView) rootView.findViewById(R.id.expandimage);
        mHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.header);
        mLockReleative = (RelativeLayout) rootView.findViewById(R.id.lockrelative);
        regupdatelayout = (RelativeLayout) rootView.findViewById(R.id.regupdatelayout);
        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.user_action_button_group);
        mButtonsLayout = (LinearLayout) rootView.findViewById(R.id.buttonsid);
        mSoundOnView = (RelativeLayout) rootView.findViewById(R.id.soundview);
        mSoundOnView.setVisibility(View.GONE);
        mSettingsDataLayout = (RelativeLayout) rootView
                .findViewById(R.id.settingsdata);

        //Update configuration layout
        locktypelabel = (TextView) rootView.findViewById(R.id.locktypelabel);
        mLockName = (TextView) rootView.findViewById(R.id.lockname);
        mLockType = (TextView) rootView.findViewById(R.id.locktype);
        mLockSerialNumber = (TextView) rootView.findViewById(R.id.lockserialnumbervalue);
        mLockFirmwareVersion = (TextView) rootView.findViewById(R.id.lockfirmwarevalue);
        unlockdirektionID = (TextView) rootView.findViewById(R.id.lockdirection);
        mClockWise = (RadioButton) rootView
                .findViewById(R.id.clockwise);
        mCounterClockWise = (RadioButton) rootView
                .findViewById(R.id.counterclockwise);
        mLockNormal = (RadioButton) rootView
                .findViewById(R.id.locknormal);
        mLockLatch = (RadioButton) rootView
                .findViewById(R.id.locklatch);
        mLockSpring = (RadioButton) rootView
                .findViewById(R.id.lockspring);
        mLockSecurity = (RadioButton) rootView
                .findViewById(R.id.locksecurity);
        mLockLatchPlus = (RadioButton) rootView
                .findViewById(R.id.locklatchplus);
        mSoundsignallabel = (TextView) rootView.findViewById(R.id.soundsignallabel);
        mSoundsignallabel.setVisibility(View.GONE);
        mSoundSwitch = (Switch) rootView.findViewById(R.id.soundswitch);
        mFromTime = (EditText) rootView.findViewById(R.id.fromtime);
        mToTime = (EditText) rootView.findViewById(R.id.totime);
        // beforeTextChanged saves the last non-empty text so an out-of-range value can be
        // restored. Restoring it runs this watcher again with the old value, which then passes.
        // Text that does not parse shows dialog 165 and stays as typed. Accepted hours, 0 to 24,
        // are sent to the lock at address 4.
        mFromTime.addTextChangedListener(new TextWatcher() {
            String oldValue = "";
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                if (!TextUtils.isEmpty(mFromTime.getText().toString())) {
                    oldValue = mFromTime.getText().toString();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!TextUtils.isEmpty(mFromTime.getText().toString())) {
                        int value = 0;
                        try {
                            value = Integer.parseInt(mFromTime.getText().toString());
                        } catch (NumberFormatException e) {
                            ((MainActivity) getActivity()).dialogShow(165);
                            return;
                        }
                        if (value < 0 || value > 24) {
                            ((MainActivity) getActivity()).dialogShow(165);
                            mFromTime.setText(oldValue);
                        }else{
                            if (!mISBtConnected) {
                                ((MainActivity) getActivity()).dialogShow(170);
                            }
                            setAudioSilentsFirstHour(value);
                        }
                    }
                }catch (Exception e){

                }

            }
        });
        // Same rules as the start hour, for the last silent hour at address 6.
        mToTime.addTextChangedListener(new TextWatcher() {
            String oldValue = "";
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                if (!TextUtils.isEmpty(mToTime.getText().toString())) {
                    oldValue = mToTime.getText().toString();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!TextUtils.isEmpty(mToTime.getText().toString())) {
                        int value = 0;
                        try {
                            value = Integer.parseInt(mToTime.getText().toString());
                        } catch (NumberFormatException e) {
                            ((MainActivity) getActivity()).dialogShow(165);
                            return;
                        }
                        if (value < 0 || value > 24) {
                            ((MainActivity) getActivity()).dialogShow(165);
                            mToTime.setText(oldValue);
                        }else {
                            if (!mISBtConnected) {
                                ((MainActivity) getActivity()).dialogShow(170);
                            }
                            setAudioSilentsLastHour(value);
                        }
                    }
                }catch (Exception e){

                }
            }
        });
        label_blacklist = (TextView) rootView.findViewById(R.id.label_blacklist);
        blacklist_addr = (EditText) rootView.findViewById(R.id.blacklist_addr);
        blacklist_clear = (CheckBox) rootView.findViewById(R.id.blacklist_clear_chkbox);
        // Checking the box empties and disables the address field and queues the clear-blacklist
        // command. Emptying the field runs its watcher, which ignores empty text.
        blacklist_clear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blacklist_addr.setText("");
                blacklist_addr.setEnabled(!isChecked);
                if (isChecked) {
                    clearBlackList();
                }
            }
        });
        // ':' and '.' are removed before checking, so "AA:BB:CC:DD:EE:FF" becomes the 12 hex
        // digits "AABBCCDDEEFF" and is sent. Non-hex text shows an error, fewer than 12 digits
        // waits silently for more input, and more than 12 shows a length error.
        blacklist_addr.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!TextUtils.isEmpty(blacklist_addr.getText().toString())) {

                        String blacklist_addr_str = blacklist_addr.getText().toString();
                        if (blacklist_addr_str.length() > 0) {
                            blacklist_addr_str = blacklist_addr_str.replace(":", "").replace(".", "");
                            if (!blacklist_addr_str.matches("^[a-fA-F0-9]*$")) {
                                Toast.makeText(getActivity(), R.string.blacklist_addr_illegal_chars_error_msg, Toast.LENGTH_LONG).show();
                            } else if (blacklist_addr_str.length() == 12) {
                                setBlackList(blacklist_addr_str);
                            } else if (blacklist_addr_str.length() > 12) {
                                Toast.makeText(getActivity(), R.string.blacklist_addr_not_12_chars_error_msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }catch (Exception e){

                }
            }
        });

        // Checking clockwise unchecks counter-clockwise. For a BLE lock it clears bit 0 of
        // lock_flags and writes the flags, for example 3 becomes 2 with the boost bit kept.
        // Security mode (type 4) then needs calibration: shown now if connected, else deferred. A
        // non-BLE lock gets setMountedRight(false) unless a read is filling the panel.
        mClockWise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {
                    mCounterClockWise.setChecked(false);
                    if (currentLock != null && currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {

                        if (!mISBtConnected) {
                            ((MainActivity) getActivity()).dialogShow(170);
                        }
                        if (genericValues != null) {
                            genericValues.lock_flags |= 0;
                            genericValues.lock_flags &= ~1;
                            setMountType(genericValues.lock_flags);
                        }
                        if (genericValues != null && genericValues.lock_type == 4) {
                            if (mConfigurationAction != READ_CONFIGURATION) {
                                if (mISBtConnected) {
                                    ((MainActivity) getActivity()).dialogShow(167);
                                } else {
                                    mShowClaibrationDialog = true;
                                }
                            }
                        }
                    } else {
                        if (currentLockConfiguration != null) {
                            if (mConfigurationAction != READ_CONFIGURATION) {
                                currentLockConfiguration.setMountedRight(false);
                            }
                        }
                    }
                }
            }
        });
        // Mirror of the clockwise listener: bit 0 is set, for example 2 becomes 3, and a non-BLE
        // lock gets setMountedRight(true).
        mCounterClockWise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {
                    mClockWise.setChecked(false);
                    if (currentLock != null && currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {

                        if (!mISBtConnected) {
                            ((MainActivity) getActivity()).dialogShow(170);
                        }
                        if (currentLock != null) {
                            if (genericValues != null) {
                                genericValues.lock_flags &= ~0;
                                genericValues.lock_flags |= 1;
                                setMountType(genericValues.lock_flags);
                            }

                            if (genericValues != null && genericValues.lock_type == 4) {
                                if (mConfigurationAction != READ_CONFIGURATION) {
                                    if (mISBtConnected) {
                                        ((MainActivity) getActivity()).dialogShow(167);
                                    } else {
                                        mShowClaibrationDialog = true;
                                    }
                                }
                            }
                        }
                    } else {
                        if (currentLockConfiguration != null) {
                            if (mConfigurationAction != READ_CONFIGURATION) {
                                currentLockConfiguration.setMountedRight(true);
                            }
                        }
                    }
                }
            }
        });
        // For a BLE lock, audio_on is written as 1 or 0 and the silent-hours view follows the
        // switch. For a non-BLE lock only setSoundEnabled changes, and the silent-hours view is
        // always hidden.
        mSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

                if (currentLock != null && currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                    if (!mISBtConnected) {
                        ((MainActivity) getActivity()).dialogShow(170);
                    }
                }

                if (checked) {
                    if (currentLock != null) {
                        if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                            if (genericValues != null) {
                                setAudioState(1);
                            }
                            mSoundsignallabel.setVisibility(View.VISIBLE);
                            mSoundOnView.setVisibility(View.VISIBLE);
                        } else {
                            if (currentLockConfiguration != null) {
                                currentLockConfiguration.setSoundEnabled(true);
                            }
                            mSoundOnView.setVisibility(View.GONE);
                            mSoundsignallabel.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (currentLock != null) {
                        if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                            if (genericValues != null) {
                                setAudioState(0);
                            }
                        } else {
                            if (currentLockConfiguration != null) {
                                currentLockConfiguration.setSoundEnabled(false);
                            }
                        }
                        mSoundOnView.setVisibility(View.GONE);
                        mSoundsignallabel.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Checking latch on a BLE lock unchecks the other modes and writes lock type 2. On a
        // non-BLE lock that supports it, the field's hold time is stored times 100, so "5" is
        // stored as 500. Either way the hold time fields appear, and unchecking hides them.
        mLockLatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (currentLock != null) {
                        if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                            if (!mISBtConnected) {
                                ((MainActivity) getActivity()).dialogShow(170);
                            }
                            mLockSecurity.setChecked(false);
                            mLockSpring.setChecked(false);
                            mLockLatchPlus.setChecked(false);
                            mLockNormal.setChecked(false);
                            setLockType(2);
                        } else {
                            if (currentExtendedLockConfiguration != null) {
                                if (currentExtendedLockConfiguration.getHoldTimeUnlock() != -2) {
                                    if (!TextUtils.isEmpty(holdTimeUnlockEdittext.getText().toString())) {
                                        currentExtendedLockConfiguration.setHoldTimeUnlock(Integer.valueOf(holdTimeUnlockEdittext.getText().toString()) * 100);
                                    }
                                }
                            }
                        }
                        holdTimeUnlockEdittext.setVisibility(View.VISIBLE);
                        locktime.setVisibility(View.VISIBLE);

                        holdTimeUnlockEdittext.invalidate();
                        locktime.invalidate();

                        mLockNormal.setChecked(false);
                    }

                } else {
                    locktime.setVisibility(View.GONE);
                    holdTimeUnlockEdittext.setVisibility(View.GONE);
                    holdTimeUnlockEdittext.invalidate();
                    locktime.invalidate();
                }
            }
        });
        // Same as the latch listener but writes lock type 3 for a BLE lock.
        mLockLatchPlus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (currentLock != null) {
                        if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                            if (!mISBtConnected) {
                                ((MainActivity) getActivity()).dialogShow(170);
                            }
                            mLockSecurity.setChecked(false);
                            mLockSpring.setChecked(false);
                            mLockLatch.setChecked(false);
                            mLockNormal.setChecked(false);
                            setLockType(3);
                        } else {
                            if (currentExtendedLockConfiguration != null) {
                                if (currentExtendedLockConfiguration.getHoldTimeUnlock() != -2) {
                                    if (!TextUtils.isEmpty(holdTimeUnlockEdittext.getText().toString())) {
                                        currentExtendedLockConfiguration.setHoldTimeUnlock(Integer.valueOf(holdTimeUnlockEdittext.getText().toString()) * 100);
                                    }
                                }
                            }
                        }
                        holdTimeUnlockEdittext.setVisibility(View.VISIBLE);
                        locktime.setVisibility(View.VISIBLE);

                        holdTimeUnlockEdittext.invalidate();
                        locktime.invalidate();

                        mLockNormal.setChecked(false);
                    }
                } else {
                    locktime.setVisibility(View.GONE);
                    holdTimeUnlockEdittext.setVisibility(View.GONE);
                    holdTimeUnlockEdittext.invalidate();
                    locktime.invalidate();
                }
            }
        });
        // Checking normal unchecks the other modes. A BLE lock gets lock type 0, and a non-BLE
        // lock gets a hold time of 0.
        mLockNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    mLockLatch.setChecked(false);
                    if (currentLock != null) {
                        if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                            if (!mISBtConnected) {
                                ((MainActivity) getActivity()).dialogShow(170);
                            }
                            mLockSecurity.setChecked(false);
                            mLockSpring.setChecked(false);
                            mLockLatch.setChecked(false);
                            mLockLatchPlus.setChecked(false);
                            setLockType(0);
                        } else {
                            if (currentExtendedLockConfiguration != null) {
                                currentExtendedLockConfiguration.setHoldTimeUnlock(0);
                            }
                        }
                    }
                }
            }
        });
        // Security mode writes lock type 4 without checking the lock type. Outside a read it asks
        // for calibration, at once when connected or after the next descriptor write completes.
        mLockSecurity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!mISBtConnected) {
                        ((MainActivity) getActivity()).dialogShow(170);
                    }
                    holdTimeUnlockEdittext.invalidate();
                    mLockLatch.setChecked(false);
                    mLockSpring.setChecked(false);
                    mLockNormal.setChecked(false);
                    mLockLatchPlus.setChecked(false);
                    setLockType(4);

                    if (mConfigurationAction != READ_CONFIGURATION) {
                        if (mISBtConnected) {
                            ((MainActivity) getActivity()).dialogShow(167);
                        } else {
                            mShowClaibrationDialog = true;
                        }
                    }
                }
            }
        });
        // Spring mode unchecks the other modes and writes lock type 1.
        mLockSpring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!mISBtConnected) {
                        ((MainActivity) getActivity()).dialogShow(170);
                    }
                    holdTimeUnlockEdittext.invalidate();
                    mLockLatch.setChecked(false);
                    mLockSecurity.setChecked(false);
                    mLockNormal.setChecked(false);
                    mLockLatchPlus.setChecked(false);
                    setLockType(1);
                }
            }
        });
        mBoostMode = (Switch) rootView.findViewById(R.id.boostmode);
        // For a BLE lock, boost is bit 1 (value 2) of lock_flags, so turning it on changes 1 to 3
        // and keeps the direction bit. A non-BLE lock gets a hard current boost time of 20 or 0.
        mBoostMode
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean checked) {
                        if(currentLock!=null) {
                            if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                                if (!mISBtConnected) {
                                    ((MainActivity) getActivity()).dialogShow(170);
                                }
                            }
                            if (checked) {
                                if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                                    if (genericValues != null) {
                                        genericValues.lock_flags |= 2;
                                        setMountType(genericValues.lock_flags);
                                    }
                                } else {
                                    if (currentExtendedLockConfiguration != null) {
                                        currentExtendedLockConfiguration.setHardCurrentBoostTime(20);
                                    }
                                }
                            } else {
                                if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                                    if (genericValues != null) {
                                        genericValues.lock_flags &= ~2;
                                        setMountType(genericValues.lock_flags);
                                    }
                                } else {
                                    if (currentExtendedLockConfiguration != null) {
                                        currentExtendedLockConfiguration.setHardCurrentBoostTime(0);
                                    }
                                }
                            }
                        }
                    }
                });
        mMagneticSensor = (Switch) rootView.findViewById(R.id.magneticsensor);
        // Writes 1 or 0 to the magnetic sensor setting, but only after a BLE read has created
        // genericValues.
        mMagneticSensor
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean checked) {

                        if (!mISBtConnected) {
                            ((MainActivity) getActivity()).dialogShow(170);
                        }

                        if (checked) {
                            if (genericValues != null) {
                                setMagneticSensor(1);
                            }
                        } else {
                            if (genericValues != null) {
                                setMagneticSensor(0);
                            }
                        }
                    }
                });
        mUserActionLabel = (TextView) rootView.findViewById(R.id.user_button_action);
        mLockNoAction = (RadioButton) rootView.findViewById(R.id.noaction);
        mLockActionLock = (RadioButton) rootView.findViewById(R.id.action_lock);
        mLockActionUnlock = (RadioButton) rootView.findViewById(R.id.action_unlock);
        mLockActionToggle = (RadioButton) rootView.findViewById(R.id.action_toogle);

        // The checked button's tag string holds the action number sent to the lock. The -1 that
        // clearCheck reports and a tag that does not parse are both ignored.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (genericValues != null && checkedId!=-1) {

                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    if (radioButton.isChecked()) {
                        if (!mISBtConnected) {
                            ((MainActivity) getActivity()).dialogShow(170);
                        }
                        String value = (String) radioButton.getTag();
                        try {
                            int userAction = Integer.parseInt(value);
                            setUserButtonAction(userAction);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        mRegButton = (Button) rootView.findViewById(R.id.regorupdate);
        mUnlockButton = (ImageButton) rootView.findViewById(R.id.unlock_install);
        mLockButton = (ImageButton) rootView.findViewById(R.id.lock_install);
        mLockButton.setOnClickListener(this);
        mUnlockButton.setOnClickListener(this);
        mRegButton.setOnClickListener(this);

        holdTimeUnlockEdittext = (EditText) rootView.findViewById(R.id.hold_time);
        // A positive whole number is sent as the hold time in seconds, at address 12, only for a
        // BLE lock. Zero or less shows dialog 166 and empties the field; unparseable text shows
        // 166 and is left alone. Non-BLE locks read this field from the latch listeners instead.
        holdTimeUnlockEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                try{
                    if (!TextUtils.isEmpty(holdTimeUnlockEdittext.getText().toString())) {
                        int value = 0;
                        try {
                            value = Integer.parseInt(holdTimeUnlockEdittext.getText().toString());
                        } catch (NumberFormatException e) {
                            ((MainActivity) getActivity()).dialogShow(166);
                            return;
                        }
                        if (value <= 0){
                            ((MainActivity) getActivity()).dialogShow(166);
                            holdTimeUnlockEdittext.setText("");
                        }else {
                            if (currentLock != null) {
                                if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
                                    setLockHoldTime(value);
                                }
                            }
                        }
                    }
                }catch (Exception e){

                }
            }
        });
        locktime = (TextView) rootView.findViewById(R.id.holdtimetext);
        // The hold time fields and the settings panel start hidden. The mode listeners and
        // updateConfigurationValues reveal them.
        holdTimeUnlockEdittext.setVisibility(View.GONE);
        locktime.setVisibility(View.GONE);
        mSettingsDataLayout.setVisibility(View.GONE);
    //Set listeners
        mAddlockImage.setOnClickListener(this);
        mLayout.setOnClickListener(this);
        mHeaderLayout.setOnClickListener(this);

        mActiveConsumer = (ServiceConsumer) getArguments().getSerializable("serviceconsumer");
        if (mActiveConsumer != null) {
            mConsumerName.setText(mActiveConsumer.getName());
        }
        currentLock = mSession.getActiveLock();
        // Until a lock is known, only the add-lock image shows, and the lock panel, action buttons
        // and register button stay hidden.
        mAddlockImage.setVisibility(View.VISIBLE);
        mLockReleative.setVisibility(View.GONE);
        mButtonsLayout.setVisibility(View.GONE);
        regupdatelayout.setVisibility(View.GONE);

        boolean launchNameDialog = getArguments().getBoolean(LAUNCH_NAME_DIALOG);
        boolean showUpdateDialog = getArguments().getBoolean(SHOW_UPGRADE_DIALOG);
        // Upgrade mode shows dialog 181 and fills in the lock name 300 ms later. Name mode opens
        // dialog 161. Otherwise the session's active lock is shown again, BLE locks from their
        // stored generic values and other locks by configuration type.
        if(showUpdateDialog){
            if(mSession.getActiveLock()!=null){
                mAddlockImage.setVisibility(View.GONE);
                currentLock = mSession.getActiveLock();
                ((MainActivity) getActivity()).dialogShow(181);
                Message msg =  myHandler.obtainMessage(SET_TEXT);
                myHandler.sendMessageDelayed(msg, 300);
            }
        }else if (launchNameDialog) {
            ((MainActivity) getActivity()).dialogShow(161);
        } else {
            currentLock = mSession.getActiveLock();
            if(currentLock!=null){
                mLockName.setText(currentLock.getLockInfo().description);
                mLockType.setText(currentLock.getLockInfo().deviceName);
                if(currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE){
                    updateConfigurationValues(currentLock.getBleGenericValues(), currentLock.getLockInfo().address);
                    updateUI(3);
                }else{
                    if(currentLock.lockConfiguration()!=null){
                        if (currentLock.lockConfiguration().getLockType() == 2) {
                            updateGateUI(2);
                        } else {
                            updateGateUI(1);
                        }
                    }
                }
                mAddlockImage.setVisibility(View.GONE);
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Connection starts as soon as readBleLockConfiguration's bind completes. Retries do not
        // rebind; they reach connect() through a new scan instead.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.initialize();
            connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * The actions that BluetoothLeService broadcasts and that the receiver below handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE_SUCCESS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_READ_FAIL");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    /**
     * Drives the BLE state machine: connected leads to service discovery, discovery to enabling
     * notifications, and descriptor success to the first read or the first queued write. Data
     * packets either continue the read chain or report a command result.
     */
    private final BroadcastReceiver mGattReadNewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The connect watchdog is replaced by a 10000 ms limit for service discovery.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mISBtConnected = true;
                myHandler.removeMessages(BT_DISCONNECT);
                Message msg = myHandler.obtainMessage(START_DISC_EXPIRED);
                myHandler.sendMessageDelayed(msg, 10000);
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.discoverServices();
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mISBtConnected = false;
                mBluetoothLeService.close();

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Looks for the data-and-command characteristic in the lock's service and enables
                // its notifications. All responses arrive as DATA_AVAILABLE on that
                // characteristic.
                myHandler.removeMessages(START_DISC_EXPIRED);
                BluetoothGattService mWrBatChkService = mBluetoothLeService.getGattService(GattAttributes.ACE_SERVICE);
                if(mWrBatChkService != null) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = mWrBatChkService.getCharacteristics();

                    // Loops through available Characteristics.
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        String uuid = gattCharacteristic.getUuid().toString();

                        if (uuid.equals(GattAttributes.DATA_AND_COMMAND_CHAR)) {
                            mDataChar = gattCharacteristic;
                            writeGattDescriptor(mDataChar);
                        }
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] charData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                boolean ready = false;
                if (mConfigurationAction == READ_CONFIGURATION) {
                    // Response to a read of one generic setting: bytes 0 and 1 are 1 and 0, with
                    // the 16-bit address at offset 2 and the value at offset 4. For example, a
                    // response for address 8 stores lock_type and asks for address 10.
                    if ((charData.length == 6) && (charData[0] == 1) && (charData[1] == 0)) { //  GET GENERIC SETTINGS response
                        byte[] buffer = new byte[4];
                        int address = Utility.getIntValue(Utility.FORMAT_UINT16, 2, charData);
                        int value = Utility.getIntValue(Utility.FORMAT_UINT16, 4, charData);
                        switch (address) {
                            case 2:
                                genericValues.audio_on = value;
                                break;
                            case 4:
                                genericValues.audio_silent_first_hour = value;
                                break;
                            case 6:
                                genericValues.audio_silent_last_hour = value;
                                break;
                            case 8:
                                genericValues.lock_type = value;
                                break;
                            case 10:
                                genericValues.lock_flags = value;
                                break;
                            case 12:
                                genericValues.lock_hold_time_s = value;
                                break;
                            case 14:
                                genericValues.magnetic_sensor_on = value;
                                break;
                            case 16:
                                genericValues.user_button_action = value;
                                break;
                            case 18:
                                genericValues.temp_log_interval_h = value;
                                break;
                            case 20:
                                genericValues.low_battery_warning = value;
                                break;
                        }
                        // Addresses are read in steps of 2 from 2 up to 20. After the answer for
                        // 20, the lock time is requested with command 1, 2.
                        if (address < 20) {
                            // Read loop through Generic Settings
                            buffer[0] = 1;
                            buffer[1] = 0;
                            // Read next address
                            address += 2;
                            byte[] msgBa = Utility.getbyteValue(address, Utility.FORMAT_UINT16, 0);
                            buffer[2] = msgBa[0];
                            buffer[3] = msgBa[1];
                            writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));
                        } else  {
                            // Read time
                            buffer = new byte[2];
                            buffer[0] = 1;
                            buffer[1] = 2;
                            writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));
                        }
                    } else if ((charData.length == 6) && (charData[0] == 1) && (charData[1] == 2)) { //  read time response
                        genericValues.time = Utility.getIntValue(Utility.FORMAT_UINT32, 2, charData);
                        // Read Firmware Version
                        byte[] buffer = new byte[2];
                        buffer[0] = 2;
                        buffer[1] = 4;
                        writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));

                    } else if ((charData.length >= 4) && (charData[0] == 2)) { //  read generic values response
                        byte[] buffer = new byte[2];
                        switch (charData[1]) {
                            case 0:
                                genericValues.battery_level_mv = Utility.getIntValue(Utility.FORMAT_UINT16, 4, charData);
                                ready = true;
                                break;
                            case 2:
                                genericValues.serialNumber = new String(charData, 2, charData.length - 2);
                                buffer[1] = 5; // Read SVN
                                break;
                            case 4:
                                genericValues.firmware = new String(charData, 2, charData.length - 2);
                                buffer[1] = 2; // Read serial number
                                break;
                            case 5:
                                genericValues.svn = new String(charData, 2, charData.length - 2);
                                buffer[1] = 0; // Read battery level
                                break;
                            default:
                                ready = true;
                                break;
                        }
                        if(!ready ) {
                            buffer[0] = 2;
                            writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));
                        }
                    }

                } else if (!((charData.length == 6) && (charData[0] == 1) && (charData[1] == 1))
                        && !((charData.length == 6) && (charData[0] == 1) && (charData[1] == 3))
                        && !(charData.length == 3 && charData[0] == 5)
                        && !(charData.length == 2 && charData[0] == 5)) {
                    // Only the result of a lock operation is handled here
                    if ((charData.length == 10) && (charData[0] == 0) && (charData[1] == 3)) {
                        // Bytes 2 to 9 of a 10-byte 0, 3 packet are the command result. Success or
                        // failure both close the operation dialog and cancel the unlock fallback.
                        // A calibration then shows dialog 169 on success or 168 on failure.
                        byte[] curData = new byte[8];
                        System.arraycopy(charData, 2, curData, 0, 8);
                        BleConfigurationValues vals = new BleConfigurationValues();
                        vals.readValues(curData);

                        int res = vals.status;
                        if (res == BleConfigurationValues.APP_LOCKING_STATUS_OK) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mOperationDialog.dismiss();
                                        if(mLockOperation == UNLOCK_OPERATION){
                                            myHandler.removeMessages(DISMISS_DIALOG);
                                        }
                                    } catch (Exception e) {

                                    }
                                    if (mLockOperation == CALIBRATE_OPERATION) {
                                        ((MainActivity) getActivity()).dialogShow(169);
                                    }
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mOperationDialog.dismiss();
                                        if(mLockOperation == UNLOCK_OPERATION){
                                            myHandler.removeMessages(DISMISS_DIALOG);
                                        }
                                    } catch (Exception e) {
                                    }
                                    if (mLockOperation == CALIBRATE_OPERATION) {
                                        ((MainActivity) getActivity()).dialogShow(168);
                                    }
                                }
                            });
                        }
                    }
                }
                // Reaching ready cancels the overall read limit and hands the values to DONE_READ
                // on the handler.
                if (ready) {
                    myHandler.removeMessages(TIME_EXPIRED);
                    if (mConfigurationAction == READ_CONFIGURATION) {
                        Message msg = myHandler.obtainMessage(DONE_READ);
                        myHandler.sendMessage(msg);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS".equals(action)) {
                // Drops the confirmed descriptor and sends the next one. When none are left, a
                // read starts its chain at address 2. Otherwise the first held characteristic
                // write is sent, since writes wait while a descriptor is pending, and any deferred
                // calibration prompt is shown.
                descriptorWriteQueue.remove();
                if (descriptorWriteQueue.size() > 0) {
                    mBluetoothLeService.setCharacteristicNotification(descriptorWriteQueue.element(),true);
                    mBluetoothLeService.setDescriptor(descriptorWriteQueue.element());
                } else {
                    if (mConfigurationAction == READ_CONFIGURATION) {
                        byte[] buffer = new byte[4];
                        buffer[0] = 1;
                        buffer[1] = 0; // Read Generic Settings
                        byte[] msgBa = Utility.getbyteValue(2, Utility.FORMAT_UINT16, 0);
                        buffer[2] = msgBa[0];
                        buffer[3] = msgBa[1];
                        writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));

                    } else {
                        if (characteristicWriteQueue.size() > 0) {
                            WriteCharInformation info = characteristicWriteQueue.element();
                            mBluetoothLeService.writeCharacteristicInfomation(info.mGattChar, info.mArryInfo);
                            if (mShowClaibrationDialog) {
                                mShowClaibrationDialog = false;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity) getActivity()).dialogShow(167);
                                    }
                                });
                            }
                        }
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_WRITE_SUCCESS".equals(action)) {
                // Drops the confirmed write and sends the next queued one, so writes reach the
                // lock in the order they were queued.
                characteristicWriteQueue.remove();
                if (characteristicWriteQueue.size() > 0) {
                    WriteCharInformation info = characteristicWriteQueue.element();
                    mBluetoothLeService.writeCharacteristicInfomation(info.mGattChar, info.mArryInfo);
                }
            } else if ("com.example.bluetooth.le.ACTION_READ_FAIL".equals(action)) {
                // Drops the connection and any pending GATT work, then scans for the next queued
                // address after 1000 ms. With no address left nothing more happens here, and
                // TIME_EXPIRED ends the read.
                mBluetoothLeService.close();
                characteristicWriteQueue.clear();
                descriptorWriteQueue.clear();

                if(!bleLockDravaviaListAddress.isEmpty()){
                    mDravaviaLockAddress = bleLockDravaviaListAddress.remove(0);
                    mBluetoothLeService.initialize();
                    Message msg =  myHandler.obtainMessage(SCAN);
                    myHandler.sendMessageDelayed(msg, 1000);
                }
            }
        }
    };

    /**
     * Only the first queued descriptor is sent from here. Later ones are sent from the
     * DESCRIPTOR_SUCCESS branch.
     */
    public void writeGattDescriptor(final BluetoothGattCharacteristic gattCharacteristic) {
        descriptorWriteQueue.add(gattCharacteristic);
        if (descriptorWriteQueue.size() == 1) {
            mBluetoothLeService.setCharacteristicNotification(gattCharacteristic,true);
            mBluetoothLeService.setDescriptor(gattCharacteristic);
        }
    }

    /**
     * Sends at once only when this is the only queued write and no descriptor write is pending;
     * otherwise it waits for WRITE_SUCCESS or DESCRIPTOR_SUCCESS. A write that never gets a
     * success broadcast holds up every later write until READ_FAIL clears the queue.
     */
    public void writeGattCharacteristic(WriteCharInformation gattInformation) {
        characteristicWriteQueue.add(gattInformation);
        if (characteristicWriteQueue.size() == 1 &&  descriptorWriteQueue.size() == 0) {
            mBluetoothLeService.writeCharacteristicInfomation(gattInformation.mGattChar,gattInformation.mArryInfo);
        }
    }

    /**
     * Pairs a characteristic with the bytes to write, so the queue holds both.
     */
    private class WriteCharInformation {
        BluetoothGattCharacteristic mGattChar;
        byte[] mArryInfo;
        public WriteCharInformation(BluetoothGattCharacteristic gattChar,byte[] arryInfo) {
            this.mGattChar = gattChar;
            this.mArryInfo = arryInfo;
        }
    }

    /**
     * Each attempt starts a 7000 ms watchdog that GATT_CONNECTED cancels.
     */
    private void connect() {
        Message msg = myHandler.obtainMessage(BT_DISCONNECT);
        myHandler.sendMessageDelayed(msg, TIME_OUT);
        EventLog.add("connect to mDeviceAddress" + mDravaviaLockAddress);
        mBluetoothLeService.connect(mDravaviaLockAddress);
    }

    /**
     * Guards against starting a second scan while one runs. It is cleared by CANCEL_DISCOVERY, by
     * a match in the scan callback, or by a stop request.
     */
    private boolean mScanning;
    /**
     * Starting a scan also posts CANCEL_DISCOVERY, so every scan ends after SCAN_PERIOD unless the
     * target is found first.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if(!mScanning){
                Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY);
                myHandler.sendMessageDelayed(msg, SCAN_PERIOD);
                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    // The scan callback runs off the UI thread, so the work is posted to it. Only
                    // the exact address string in mDravaviaLockAddress stops the scan early and
                    // connects.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (device != null && device.getAddress() != null) {
                                    if (mDravaviaLockAddress.equals(device.getAddress())) {
                                        // The stop timer is removed so it cannot fire after
                                        // connect() has taken over.
                                        myHandler.removeMessages(CANCEL_DISCOVERY);
                                        mScanning = false;
                                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                                        connect();
                                    }
                                }

                            } catch (Exception E) {
                            }
                        }
                    });
                }
            };

    /**
     * Starts reading one ACE lock. It removes the first entry of bleLockDravaviaListAddress, so
     * the list must not be empty. Binding the service leads to connect() from onServiceConnected.
     * TIME_EXPIRED (15000 ms) bounds the whole read, including retries on other addresses, and is
     * cancelled only when the read chain reports ready.
     */
    private void readBleLockConfiguration() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSettingsDialog = new ProgressDialog(getActivity());
                mSettingsDialog.setTitle("");
                mSettingsDialog.setMessage(getText(R.string.ALERT_GETTING_SETTINGS));
                mSettingsDialog.setCanceledOnTouchOutside(false);
                mSettingsDialog.setCancelable(false);
                mSettingsDialog.show();
            }
        });
        // A new GenericValues object makes each read start from fresh fields instead of the
        // previous lock's values.
        genericValues = new GenericValues();
        mConfigurationAction = READ_CONFIGURATION;
        mDravaviaLockAddress = bleLockDravaviaListAddress.remove(0);
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mServiceBound = true;
        // The receiver is registered before the service connects, so the GATT_CONNECTED broadcast
        // is not missed.
        getActivity().registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());
        mBLERegistred = true;
        Message msg = myHandler.obtainMessage(TIME_EXPIRED);
        myHandler.sendMessageDelayed(msg, TIME_EXPIRED_TIME_OUT);
    }

    /**
     * Builds the write-setting frame: command 1, 1, then the address and the value, each encoded
     * by Utility as FORMAT_UINT16. For example, setLockType(2) sends address 8 with value 2.
     */
    private void writeGenericSettingsValue(int value,int address) {
        byte[] msgBa;
        byte[] buffer = new byte[6];
        buffer[0] = 1;
        buffer[1] = 1; // Write Generic Settings
        msgBa = Utility.getbyteValue(address, Utility.FORMAT_UINT16, 0);
        buffer[2] = msgBa[0];
        buffer[3] = msgBa[1];
        msgBa = Utility.getbyteValue(value, Utility.FORMAT_UINT16, 0);
        buffer[4] = msgBa[0];
        buffer[5] = msgBa[1];
        writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));
    }

    /**
     * Each setter updates genericValues and sends the field to its address: audio 2, first silent
     * hour 4, last silent hour 6, lock type 8, flags 10, hold seconds 12, magnetic sensor 14, user
     * button 16. These are the same addresses the read chain walks. Nothing is sent before a BLE
     * read has created genericValues.
     */
    private void setAudioState(int value) {
        if (genericValues != null) {
            genericValues.setAudio_on(value);
            writeGenericSettingsValue(genericValues.audio_on,2);
        }
    }

    private void setAudioSilentsFirstHour(int value) {
        if (genericValues != null) {
            genericValues.setAudio_silent_first_hour(value);
            writeGenericSettingsValue(genericValues.audio_silent_first_hour,4);
        }
    }

    private void setAudioSilentsLastHour(int value) {
        if (genericValues != null) {
            genericValues.setAudio_silent_last_hour(value);
            writeGenericSettingsValue(genericValues.audio_silent_last_hour,6);
        }
    }

    private void setLockType(int value) {
        if (genericValues != null) {
            genericValues.setLock_type(value);
            writeGenericSettingsValue(genericValues.lock_type, 8);
        }
    }

    /**
     * Sends the whole lock_flags field, which the direction and boost listeners have already
     * changed bit by bit.
     */
    private void setMountType(int value) {
        if (genericValues != null) {
            genericValues.setMount_type(value);
            writeGenericSettingsValue(genericValues.lock_flags,10);
        }
    }

    private void setLockHoldTime(int value) {
        if (genericValues != null) {
            genericValues.setLock_hold_time_s(value);
            writeGenericSettingsValue(genericValues.lock_hold_time_s,12);
        }
    }


    private void setMagneticSensor(int value) {
        if (genericValues != null) {
            genericValues.setMagnetic_sensor_on(value);
            writeGenericSettingsValue(genericValues.magnetic_sensor_on,14);
        }
    }

    private void setUserButtonAction(int value) {
        if (genericValues != null) {
            genericValues.setUser_button_action(value);
            writeGenericSettingsValue(genericValues.user_button_action,16);
        }
    }

    /**
     * Command 5, 0 clears the lock's blacklist. The 2-byte reply to it is skipped by the result
     * handler.
     */
    private void clearBlackList(){
        byte[] buffer = new byte[2];
        buffer[0] = 5;
        buffer[1] = 0; // Clear blacklist
        writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));
    }

    /**
     * setBlacklistAddress turns the 12-digit hex string into blacklist_addr, and its first six
     * bytes follow command 5, 1 in an 8-byte frame.
     */
    private void setBlackList(String adress) {
        if (genericValues != null) {
            genericValues.setBlacklistAddress(adress);

            byte[] buffer = new byte[8];
            int pos = 0;
            buffer[0] = 5;
            buffer[1] = 1;
            buffer[2] = genericValues.blacklist_addr[pos++];
            buffer[3] = genericValues.blacklist_addr[pos++];
            buffer[4] = genericValues.blacklist_addr[pos++];
            buffer[5] = genericValues.blacklist_addr[pos++];
            buffer[6] = genericValues.blacklist_addr[pos++];
            buffer[7] = genericValues.blacklist_addr[pos++];
            writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));
        }
    }

    private void setLockTime() {
        if (genericValues != null) {
            // Local wall-clock time is UTC milliseconds plus the zone offset. For example, UTC+1
            // adds 3600000 ms before the value becomes seconds.
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            int offsetFromUtc = tz.getOffset(now.getTime());
            long timeLong = Calendar.getInstance().getTimeInMillis();
            timeLong += (offsetFromUtc);
            int timeValue = 0;
            if( (timeLong % Integer.MAX_VALUE) ==1) {
                timeValue = (int)timeLong;
            } else {
                timeValue = (int)(timeLong / 1000);
            }
            genericValues.setTime(timeValue);

            // Command 1, 3 followed by the four time bytes from genericValues.getTime(). Its
            // 6-byte reply is among those the result handler skips.
            byte[] buffer = new byte[6];
            buffer[0] = 1;
            buffer[1] = 3; // Write time
            if(timeValue != -1) {
                try {
                    byte[] msgBa = genericValues.getTime();
                    buffer[2] = msgBa[0];
                    buffer[3] = msgBa[1];
                    buffer[4] = msgBa[2];
                    buffer[5] = msgBa[3];
                    writeGattCharacteristic(new WriteCharInformation(mDataChar, buffer));
                } catch (Exception E) {
                }

            }
        }
    }

    /**
     * Sends command 0, 2, 0, with the first byte left 0 by array initialisation. The 0, 3 result
     * packet then selects dialog 169 or 168, since mLockOperation is CALIBRATE_OPERATION.
     */
    private void calibrateLock() {
        mLockOperation = CALIBRATE_OPERATION;
        mOperationDialog = new ProgressDialog(getActivity());
        mOperationDialog.setTitle("");
        mOperationDialog.setMessage(getText(R.string.calibrate_lock));
        mOperationDialog.setCanceledOnTouchOutside(false);
        mOperationDialog.setCancelable(false);
        mOperationDialog.show();
        // Calibrate Lock
        byte[] buffer = new byte[3];
        buffer[1] = 2;
        WriteCharInformation info = new WriteCharInformation(mDataChar, buffer);
        writeGattCharacteristic(info);
    }

    /**
     * Without a connection, dialog 180 is shown, and confirming it reconnects through
     * operationDone. Otherwise command 0, 1, 0 is queued. With sound on, DISMISS_DIALOG closes the
     * dialog after 5000 ms if no result arrives. currentLock must hold generic values here.
     */
    private void unlockAce() {
        if (!mISBtConnected) {
            ((MainActivity) getActivity()).dialogShow(180);
        } else {
            mLockOperation = UNLOCK_OPERATION;
            mOperationDialog = new ProgressDialog(getActivity());
            mOperationDialog.setTitle("");
            mOperationDialog.setMessage(getText(R.string.ALERT_UNLOCKING));
            mOperationDialog.setCanceledOnTouchOutside(false);
            mOperationDialog.setCancelable(false);
            mOperationDialog.show();
            // Unlock
            byte[] buffer = new byte[3];
            buffer[1] = 1;
            WriteCharInformation info = new WriteCharInformation(mDataChar, buffer);
            writeGattCharacteristic(info);
            if(currentLock.getBleGenericValues().audio_on == 1){
                Message msg = myHandler.obtainMessage(DISMISS_DIALOG);
                myHandler.sendMessageDelayed(msg, 5000);
            }
        }
    }

    /**
     * Like unlockAce but sends command 0, 0, 0 and sets no dismiss fallback.
     */
    private void lockAce() {
        if (!mISBtConnected) {
            ((MainActivity) getActivity()).dialogShow(180);
        } else {
            mLockOperation = LOCK_OPERATION;
            mOperationDialog = new ProgressDialog(getActivity());
            mOperationDialog.setTitle("");
            mOperationDialog.setMessage(getText(R.string.ALERT_LOCKING));
            mOperationDialog.setCanceledOnTouchOutside(false);
            mOperationDialog.setCancelable(false);
            mOperationDialog.show();
            // Lock
            byte[] buffer = new byte[3];
            buffer[1] = 0;
            WriteCharInformation info = new WriteCharInformation(mDataChar, buffer);
            writeGattCharacteristic(info);
        }
    }

    /**
     * BLE locks go through lockAce. Other locks use the library call with the session's user and
     * login helper, vibrate on success if a vibrator is set, and show a warning dialog on failure.
     */
    private void lock() {
        if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
            lockAce();
        } else {
            final ProgressDialog lockDialog = ProgressDialog.show(getActivity(), "",
                    getText(R.string.ALERT_LOCKING), true);
            currentLock.lock(
                    mSession.getUserName(),
                    mSession.getSttLoginHelper(),
                    true, mSession,
                    new LockCommandCallback() {
                        @Override
                        public void onSuccess(Lock lockInfo) {
                            if (mVibrator != null) {
                                mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
                            }
                            lockDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Lock lockInfo, int errorCode) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lockDialog.dismiss();
                                    new AlertDialog.Builder(getActivity()).setTitle(getText(R.string.warning))
                                            .setMessage(getText(R.string.lock_communication_error))
                                            .setNeutralButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
            );
        }
    }

    /**
     * Mirror of lock() for unlocking. The library path also logs the error code before showing the
     * warning.
     */
    private void unlock() {
        if (currentLock.getLockInfo().deviceType == LockInfo.LOCK_TYPE_BLE) {
            unlockAce();
        } else {
            final ProgressDialog unlockDialog = ProgressDialog.show(getActivity(), "",
                    getText(R.string.ALERT_UNLOCKING), true);
            currentLock.unlock(mSession.getUserName(), mSession.getSttLoginHelper(), true, mSession, new LockCommandCallback() {
                @Override
                public void onSuccess(Lock lockInfo) {

                    if (mVibrator != null) {
                        mVibrator.vibrate(LockInfo.VIBRATE_TIME);
                    }
                    unlockDialog.dismiss();
                }

                @Override
                public void onFailure(Lock lockInfo, int errorCode) {
                    EventLog.add("ERROR with errorCode: " + errorCode);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unlockDialog.dismiss();
                            AlertDialog unlockAlertDialog = new AlertDialog.Builder(getActivity()).create();
                            unlockAlertDialog.setTitle(getText(R.string.warning));
                            unlockAlertDialog.setMessage(getText(R.string.lock_communication_error));
                            unlockAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            unlockAlertDialog.show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Copies the edited configuration onto the lock, and the extended configuration only for type
     * 2, then saves it through the library. Success links the lock to the consumer, which stores
     * and registers it, and shows a saved toast. Failure shows a not-saved toast.
     * currentLockConfiguration must be set, as it is after a non-BLE read.
     */
    private void saveR1LockConfiguration(final Lock lock) {
        lock.setLockConfiguration(currentLockConfiguration);
        if (currentLockConfiguration.getLockType() == 2) {
            lock.setExtendedLockConfiguration(currentExtendedLockConfiguration);
        }
            mOperationDialog = ProgressDialog.show(getActivity(), "",
                    getText(R.string.ALERT_SAVING_SETTINGS), true);
            LockCommandCallback lockCommandCB = new LockCommandCallback() {
                @Override
                public void onSuccess(Lock lockInfo) {
                    mOperationDialog.dismiss();
                    lockInfo.getLockInfo().description = mLockName.getText().toString();
                    lockInfo.getLockInfo().deviceName = mLockType.getText().toString();
                    linkLockInfoWithConsumer(lockInfo, mActiveConsumer);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOperationDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.ALERT_SETTINGS_SAVED, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFailure(Lock lockInfo, int errorCode) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOperationDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.ALERT_SETTINGS_NOT_SAVED, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
            lock.saveConfiguration(lockCommandCB);
    }
}

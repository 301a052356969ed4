/*
 * Shows one service consumer's locks as unlock, gate-unlock and lock buttons and runs the chosen
 * operation through the activity's shared LockOperator. newInstance puts the consumer and an
 * optional lock into the arguments. onCreateView reads them, lays out the buttons from the mix of
 * lock types, and when a lock was passed it keeps that lock and asks the activity for dialog 26. A
 * click goes to performLockOperation, which picks the gate or non-gate locks and either operates
 * at once or lets ChooseLockDialog's listener finish the call. mOperation, mActiveLock and
 * mActiveConsumer carry state from the click to that callback and to operationDone.
 */
package se.dravavia.tesmobile.lockonly;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.LockUserInfo;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.lockhelpers.LockOperator;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LastusedLockUsers;
import se.dravavia.tesmobile.storage.LockInfoStorage;

public class LockActivityFragment extends LockBaseFragment implements View.OnClickListener {
	TextView mConsumerName;
	ImageView mGeneralUnlockButton;
	ImageView mUnlockButton;
	ImageView mGateUnlockButton;
	ImageView mLockButton;
	RelativeLayout mSettingsButton, mLayout;
	private LockOperator.LockOperation mOperation;
	public static final String UPGRADE_LOCK = "upgradelock";
	/**
	 * Both unlock constants are stored as the center button's tag by updateUi, and onClick
	 * compares the tag against them to choose gate or non-gate unlocking.
	 */
	public static final int UNLOCK_OPERATION = 11;
	private static final int UNLOCK_GATE_OPERATION = 12;
	public static final int UPGRADE_SELECTION = 6;
	
	/**
	 * The values add up: GATE_LOCK + MAIN_LOCK equals GATE_MAIN_LOCK, which lets
	 * getConsumerLockType build the type by summing.
	 */
	private static final int  MAIN_LOCK = 1;
	private static final int  GATE_LOCK = 2;
	private static final int  GATE_MAIN_LOCK = 3;
	

	LastusedLockUsers storage = new LastusedLockUsers();

	/**
	 * The lock passed at creation or last operated on; operationDone reads it to upgrade the lock
	 * or check whether an upgrade is recommended.
	 */
	private Lock mActiveLock = null;

	public static LockActivityFragment newInstance(ServiceConsumer serviceConsumer, Lock upgradeLock) {
		LockActivityFragment fragment = new LockActivityFragment();
		Bundle args = new Bundle();
		args.putSerializable("serviceconsumer", serviceConsumer);
		args.putSerializable(UPGRADE_LOCK, upgradeLock);
		fragment.setArguments(args);
		return fragment;
	}

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = layoutInflater.inflate(R.layout.showlock, container, false);

		mLayout = (RelativeLayout) view.findViewById(R.id.nameinfo);
		mConsumerName = (TextView) view.findViewById(R.id.nameview);

		mUnlockButton = (ImageView) view.findViewById(R.id.unlockregularbig);
		mGateUnlockButton = (ImageView) view.findViewById(R.id.unlockgatebig);
		mGeneralUnlockButton = (ImageView) view.findViewById(R.id.centerImage);
		mLockButton = (ImageView) view.findViewById(R.id.lockbig);
		mSettingsButton = (RelativeLayout) view.findViewById(R.id.settingslayout);

		mUnlockButton.setOnClickListener(this);
		mGateUnlockButton.setOnClickListener(this);
		mGeneralUnlockButton.setOnClickListener(this);
		mLockButton.setOnClickListener(this);
		mLayout.setOnClickListener(this);
		
		// The key "serviceconsumer" must match the one newInstance writes.
		mActiveConsumer = (ServiceConsumer) getArguments().getSerializable("serviceconsumer");
		if (mActiveConsumer != null) {
			mConsumerName.setText(mActiveConsumer.getName());
			updateUi(mActiveConsumer);
		}
		
		Lock lock = (Lock) getArguments().getSerializable(UPGRADE_LOCK);
		if (lock != null) {
			mActiveLock = lock;
			((MainActivity) getActivity()).dialogShow(26);
			// Clearing the argument keeps a recreated view from asking for the same dialog again.
			getArguments().putSerializable(UPGRADE_LOCK, null);
		}
		
		// mSession is set in the base onCreate, which runs before onCreateView. Settings are
		// reachable only when roles 4 and 1 are both set; otherwise the button is hidden and gets
		// no listener.
		if (mSession.getSettings().isRoleSet(4, false) && mSession.getSettings().isRoleSet(1, false)) {
			mSettingsButton.setOnClickListener(this);
		} else {
			mSettingsButton.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onCreate(Bundle extras) {
		super.onCreate(extras);

	}


	/**
	 * Only lock types 1, 2 and 3 change the views; type 0 (no locks) leaves the layout as
	 * inflated. The SuppressLint annotation silences the lint API-level check on setBackground.
	 */
	@SuppressLint("NewApi") private void updateUi(ServiceConsumer consumer) {
		if (consumer != null && consumer.lockInfos != null) {
			int lockType = getConsumerLockType(); 
			switch (lockType) {
			case MAIN_LOCK:
				mUnlockButton.setVisibility(View.INVISIBLE);
				mGateUnlockButton.setVisibility(View.INVISIBLE);
				mGeneralUnlockButton.setVisibility(View.VISIBLE);
				mGeneralUnlockButton.setBackground(getResources().getDrawable(R.drawable.unlock_selector));
				mLockButton.setVisibility(View.VISIBLE);
				mGeneralUnlockButton.setTag(UNLOCK_OPERATION);
				break;
			case GATE_LOCK:
				mUnlockButton.setVisibility(View.INVISIBLE);
				mGateUnlockButton.setVisibility(View.INVISIBLE);
				mGeneralUnlockButton.setVisibility(View.VISIBLE);
				mGeneralUnlockButton.setBackground(getResources().getDrawable(R.drawable.gate_selector));
				mLockButton.setVisibility(View.INVISIBLE);
				mGeneralUnlockButton.setTag(UNLOCK_GATE_OPERATION);
				break;
			// With both kinds of lock, separate unlock and gate-unlock buttons replace the center
			// button, and its tag is not set in this case.
			case GATE_MAIN_LOCK:
				mUnlockButton.setVisibility(View.VISIBLE);
				mGateUnlockButton.setVisibility(View.VISIBLE);
				mGeneralUnlockButton.setVisibility(View.INVISIBLE);
				mLockButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Reads mActiveConsumer, not a parameter, so it must be set first. Example: locks of types
	 * gate, main, main set both flags, giving 2 + 1 = 3 (GATE_MAIN_LOCK); an empty list gives 0.
	 */
	private int getConsumerLockType() {
		int lockType = 0;
		boolean isMainLockFound = false;
		boolean isGateLockFound = false;
		if (mActiveConsumer.lockInfos != null) {
			for (int count = 0; count < mActiveConsumer.lockInfos.size(); count++) {

				// device type 2 is a gate lock
				if (mActiveConsumer.lockInfos.get(count).deviceType == LockInfo.LOCK_TYPE_GATE) {
					isGateLockFound = true;
				} else {
					// Any device type other than LOCK_TYPE_GATE counts as a main lock.
					isMainLockFound = true;
				}
			}
			if (isGateLockFound == true) {
				lockType += GATE_LOCK;
			}
			
			if (isMainLockFound == true) {
				lockType += MAIN_LOCK;
			}
		}

		return lockType;
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.nameinfo:
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, ConsumerInfoFragment.newInstance(mActiveConsumer))
					.addToBackStack(null).commit();
			break;
		case R.id.settingslayout:
				callUpdateRemoveLockFragment();

			break;
		case R.id.unlockregularbig:
			performLockOperation(LockOperator.LockOperation.UNLOCK, false);
			break;
		case R.id.unlockgatebig:
			performLockOperation(LockOperator.LockOperation.UNLOCK, true);
			break;
		case R.id.centerImage:
		    mOperation = LockOperator.LockOperation.UNLOCK;
			// The tag is an Integer, so equals with the int constant compares autoboxed values;
			// updateUi sets it only for the MAIN_LOCK and GATE_LOCK layouts.
			if (mGeneralUnlockButton.getTag().equals(UNLOCK_OPERATION)) {
				performLockOperation(LockOperator.LockOperation.UNLOCK, false);
			} else if (mGeneralUnlockButton.getTag().equals(UNLOCK_GATE_OPERATION)) {
				performLockOperation(LockOperator.LockOperation.UNLOCK, true);
			}
			break;
		case R.id.lockbig:
			performLockOperation(LockOperator.LockOperation.LOCK, false);
			break;
		}

	}

	/**
	 * mOperation is stored before any dialog opens because the chooser's listener reads it later.
	 * Zero matching locks does nothing, one is operated on directly, and more than one opens a
	 * chooser.
	 */
	private void performLockOperation(LockOperator.LockOperation operation, boolean isGate) {
		Vector<LockUserInfo> lockinfos;
		mOperation = operation;
		if (isGate) {
			lockinfos = getNumberOfGateLocks(mActiveConsumer);
		} else {
			lockinfos = getNumberOfMainLocks(mActiveConsumer);
		}

		if (lockinfos != null) {
    		if (lockinfos.size() > 1) {
    			FragmentManager fm = getFragmentManager();
    			ChooseLockDialog chooseLockDialog = new ChooseLockDialog(lockinfos, new onLockReadyListner());
    			chooseLockDialog.show(fm, "dialog");
    		} else if (lockinfos.size() == 1) {
    			Lock lock = new Lock(lockinfos.firstElement().lockInfo);
    			mActiveLock = lock;
    			// The chosen lock's device type is copied onto the consumer before the operator
    			// gets it.
    			mActiveConsumer.lockType = mActiveLock.getLockInfo().getDeviceType();
    			mLockOperator.lockOperation(mOperation, lock, mActiveConsumer);
    		}
        }
	}

	/**
	 * Call update/remove lock fragment
	 */
	private void callUpdateRemoveLockFragment() {
		// Lock infos are reloaded from the database so the next fragment sees the stored list. The
		// cursor is closed before the database, and a null cursor keeps the consumer's current
		// list.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		LockInfoStorage lis = new LockInfoStorage(getActivity());
		Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.personKeyId, database);
		if (c != null) {
			mActiveConsumer.lockInfos = LockInfoStorage.getVectorLockInfoFromCursor(c);

			if (c != null) {
				c.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		// The class name serves as both the fragment tag and the back-stack entry name.
		String backStateName = UpdateRemoveLockFragment.class.getName();
		getActivity().getSupportFragmentManager().beginTransaction()
		.replace(R.id.content_frame, UpdateRemoveLockFragment.newInstance(mActiveConsumer), backStateName)
		.addToBackStack(backStateName)
		.commit();	
	}

	/**
	 * Returns every non-gate lock paired with the consumer. The result is empty, never null, when
	 * the consumer has no lock list.
	 */
	public Vector<LockUserInfo> getNumberOfMainLocks(ServiceConsumer entry) {
		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();
		if (entry.lockInfos != null) {
			for (int count = 0; count < entry.lockInfos.size(); count++) {
				LockInfo info = entry.lockInfos.get(count);
				if (info.deviceType != LockInfo.LOCK_TYPE_GATE) {
				    LockUserInfo userInfo = new LockUserInfo(entry, info);
				    lockinfos.add(userInfo);
				}
			}
		}
		return lockinfos;
	}

	/**
	 * Gate counterpart of getNumberOfMainLocks, using the same equality test so the two results
	 * never overlap.
	 */
	public Vector<LockUserInfo> getNumberOfGateLocks(ServiceConsumer entry) {
		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();
		if (entry.lockInfos != null) {
			for (int count = 0; count < entry.lockInfos.size(); count++) {
				LockInfo info = entry.lockInfos.get(count);
				if (info.deviceType == LockInfo.LOCK_TYPE_GATE) {
				    LockUserInfo userInfo = new LockUserInfo(entry, info);
				    lockinfos.add(userInfo);
				}
			}
		}
		return lockinfos;
	}

	/**
	 * Called by ChooseLockDialog with the picked entry. It takes the consumer from that entry and
	 * runs the operation saved in mOperation.
	 */
	private class onLockReadyListner implements ChooseLockDialog.LockDoneListener {

		@Override
		public void ready(LockUserInfo userInfo) {
			mActiveConsumer = userInfo.consumer;
			mActiveLock = new Lock(userInfo.lockInfo);
			mLockOperator.lockOperation(mOperation, mActiveLock, mActiveConsumer);
		}

	}
	
	/**
	 * Dialog 26 with an active lock starts the upgrade. Any other completion, except one following
	 * a LOCK operation, checks whether an upgrade is recommended; a null mActiveLock is ignored
	 * there.
	 */
	public void operationDone(int dialogId) {
		if (dialogId == 26 && mActiveLock != null) {
		    mLockUpgrader.upgradeToRecomendedVersion(mActiveLock, mActiveConsumer, false);
		} else if (mOperation != LockOperator.LockOperation.LOCK) {
		    showUpgradeLockDialogIfRecommended(mActiveLock);
		}
	}
}

/*
 * Base for lock fragments. onCreate pulls the session, storage, operator and upgrader from a
 * MainActivity host and an ApplicationState application, so subclasses must call super.onCreate
 * before using them. mActiveConsumer and mVibrator stay null unless a subclass sets them. The
 * upgrade helpers ask the activity for dialog 26 when the version loader recommends an upgrade.
 */
package se.dravavia.tesmobile.lockonly;

import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;

import se.jalrizo.mobile.lock.Lock;
import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.lockhelpers.LockOperator;
import se.dravavia.tesmobile.lockhelpers.LockUpgrader;
import se.dravavia.tesmobile.storage.LockInfoStorage;

/**
 * Base fragment for all lock specific code. code that are suitable for all fragments should de placed here.
 *
 */
public abstract class LockBaseFragment extends Fragment {
	protected ServiceConsumer mActiveConsumer;
	protected LockUpgrader mLockUpgrader;
	protected LockInfoStorage mLockInfoStorage;
	protected Session mSession;
	protected LockOperator mLockOperator;
	protected Vibrator mVibrator;

	@Override
	public void onCreate(Bundle extras) {
		super.onCreate(extras);

		mSession = ((ApplicationState) getActivity().getApplication()).session();
		mLockInfoStorage = new LockInfoStorage(getActivity());
		mLockOperator = ((MainActivity) getActivity()).getLockOperator();
		mLockUpgrader = ((MainActivity) getActivity()).getLockUpgrader();
	}

	/**
	 * Nothing happens for a null lock. A BLE device type selects the "lockHwIdAce" key; every
	 * other type uses "lockHwIdOther".
	 */
	protected void showUpgradeLockDialogIfRecommended(Lock lock) {
		if (lock != null) {
			String lockType = "lockHwIdOther";
			// device type 3 is an ACE lock
			if (lock.getLockInfo().getDeviceType() == LockInfo.LOCK_TYPE_BLE) {
				lockType = "lockHwIdAce";
			}

			showUpgradeLockDialogIfRecommended(mSession.getVersionLoader().getVersionNumber(lock.getLockInfo().getInstalledVersion()), lockType);
		}
	}

	/**
	 * Overload for callers that already hold the version number and model key.
	 */
	protected void showUpgradeLockDialogIfRecommended(String hardwareVersion, String lockModelType) {
		if (mSession.getVersionLoader().isUpgradeRecommended(hardwareVersion, lockModelType)) {
			((MainActivity) getActivity()).dialogShow(26);
		}
	}
}

/*
 * Maps dialog ids to actions on the activity or on the lock fragments it hosts, which are found by
 * their class-name tag. Positive and negative presses are switched separately. An id not listed
 * returns false so another handler may take it, as do ids 18, 26 and 160 when no fragment is
 * visible.
 */
package se.dravavia.tesmobile.dialogs;

import android.support.v4.app.Fragment;

import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.lockonly.AddLockFragment;
import se.dravavia.tesmobile.lockonly.LockActivityFragment;
import se.dravavia.tesmobile.lockonly.SearchLockFragment;
import se.dravavia.tesmobile.lockonly.UpdateRemoveLockFragment;

public class LockDialogsButtonPressHandler extends DialogsButtonPressHandler {	
	public LockDialogsButtonPressHandler(MainActivity activity) {
		super(activity);
	}
	
	@Override
	public boolean onPositiveButton (int dialogId, String extras){
		
		switch (dialogId) {
		case 1:
			// Confirming id 1 during an installation shows dialog 186 instead; confirming 186 then
			// logs out.
			if(mActivity.isOngoingLockInstallation())
				mActivity.dialogShow(186);
			else
				mActivity.logout();
			return true;
		case 10:
			// Clears the stored upgrade action before downloading; the negative press on 10 clears
			// it without downloading.
			mActivity.session().storeUpgradeAction(false);
			mActivity.startDownload();
			return true;
		case 18:
		case 26:
		case 160:
			Fragment fragment = mActivity.getVisibleFragment();
			if(fragment != null){
				// The tag picks the cast type; a visible fragment of any other type is still
				// reported handled, with no call made.
				if(fragment.getTag().equals(SearchLockFragment.class.getName()))
					((SearchLockFragment) fragment).operationDone(dialogId);
				else if(fragment.getTag().equals(LockActivityFragment.class.getName()))
					((LockActivityFragment) fragment).operationDone(dialogId);
				else if(fragment.getTag().equals(AddLockFragment.class.getName()))
					((AddLockFragment) fragment).operationDone(dialogId,false);
				return true;
			}
			return false;
		case 161:
			// The dialog's extras become the lock name; a missing fragment still counts as
			// handled.
			AddLockFragment addLockfragment = (AddLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class.getName());
			if(addLockfragment != null)
				addLockfragment.setNameOfLock(extras);
			return true;
		case 162:
		case 163:
		case 164:
		case 170:
		case 180:
		case 183:
		case 184:
			// All these ids pass false as operationDone's second argument, while 167 passes true
			// here and false on the negative press.
			AddLockFragment fragmentAdmin = (AddLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class.getName());
			if(fragmentAdmin != null)
				fragmentAdmin.operationDone(dialogId, false);
			return true;
		case 167:
			AddLockFragment fragmentCalibrate = (AddLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class.getName());
			if(fragmentCalibrate != null)
				fragmentCalibrate.operationDone(dialogId, true);
			return true;
		case 181:
			AddLockFragment fragmentUpgrade = (AddLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class.getName());
			// The extras string is handed on to updateLock.
			if(fragmentUpgrade != null)
				fragmentUpgrade.updateLock(extras);
			return true;
		case 182:
			UpdateRemoveLockFragment removeFragment = (UpdateRemoveLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(UpdateRemoveLockFragment.class.getName());
			if(removeFragment != null)
				removeFragment.removeLock();
			return true;
		case 185:
			AddLockFragment fragmentAdd = (AddLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class.getName());
			if(fragmentAdd != null)
				fragmentAdd.operationDone(dialogId, false);
			return true;
		case 186:
			mActivity.logout();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onNegativeButton (int dialogId){
		switch (dialogId) {
		case 10:
			mActivity.session().storeUpgradeAction(false);
			return true;
		case 157:
		case 161:
		case 181:
			// Cancelling 161 or 181 ends the operation through operationDone rather than naming or
			// updating the lock.
			AddLockFragment fragmentAdmin = (AddLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class.getName());
			if(fragmentAdmin != null)
				fragmentAdmin.operationDone(dialogId, false);
			return true;
		case 167:
			AddLockFragment fragmentCalibrate = (AddLockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(AddLockFragment.class.getName());
			if(fragmentCalibrate != null)
				fragmentCalibrate.operationDone(dialogId, false);
			return true;
		}
		return false;
	}
}

/*
 * Base for dialog button handlers that act on the given activity; each returns true once it has
 * handled the id.
 */
package se.dravavia.tesmobile.dialogs;

import se.dravavia.tesmobile.core.MainActivity;

public abstract class DialogsButtonPressHandler {
	protected MainActivity mActivity;
	
	public DialogsButtonPressHandler(MainActivity activity){
		mActivity = activity;		
	}
	
	public abstract boolean onPositiveButton (int dialogId, String extras);
	public abstract boolean onNegativeButton (int dialogId);
}

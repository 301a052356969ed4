/*
 * Dispatches dialog button presses to a fixed array of handlers, here holding only the lock
 * handler, and stops at the first one returning true.
 */
package se.dravavia.tesmobile.dialogs;

import se.dravavia.tesmobile.core.MainActivity;

public class DialogsButtonPressHandlers {
	private DialogsButtonPressHandler[] dialogsPressHandlers;
	
	public DialogsButtonPressHandlers(MainActivity activity){
		dialogsPressHandlers = new DialogsButtonPressHandler[1];
		dialogsPressHandlers[0] = new LockDialogsButtonPressHandler(activity);
	}
	
	public boolean onPositiveButton (int dialogId, String extras){
		// Array order sets priority; returning false means no handler claimed the dialog id.
		for(int i = 0; i < dialogsPressHandlers.length; i++){
			if(dialogsPressHandlers[i].onPositiveButton(dialogId, extras))
				return true;
		}
		return false;
	}
	
	public boolean onNegativeButton (int dialogId){
		for(int i = 0; i < dialogsPressHandlers.length; i++){
			if(dialogsPressHandlers[i].onNegativeButton(dialogId))
				return true;
		}
		return false;
	}
}

/*
 * Checks which dialog button presses reach a screen's listener, with the dialog id and, for the
 * name dialogs, the typed text. MainHost and AlarmHost are screen subclasses that record each
 * listener call. open registers each subclass with the app theme so it can be built. dialog finds
 * the dialog shown by a fragment tag and checks it is the one on screen. idle runs the main looper
 * so that fragment transactions and clicks take effect before the next step.
 */
package se.dravavia.tesmobile.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.alarm.AlarmActivity;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.User;

/**
 * The buttons of each dialog reach the listener of the screen that shows it, with the dialog's id
 * (and the typed name for the input dialogs).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogButtonsTest {

	/** The main screen, noting what its LockDialogs.DialogListener hears. */
	public static class MainHost extends MainActivity {
		/**
		 * Entries read "+id", "+id:input" or "-id", e.g. "+161:Door" or "-10".
		 */
		final List<String> heard = new ArrayList<String>();

		@Override
		public void onPositiveButton(int id, String input) {
			heard.add("+" + id + (input != null ? ":" + input : ""));
		}

		@Override
		public void onNegativeButton(int id) {
			heard.add("-" + id);
		}
	}

	/** The alarm screen, noting what its AlarmDialogs.AlarmDialogListener hears. */
	public static class AlarmHost extends AlarmActivity {
		final List<Integer> heard = new ArrayList<Integer>();

		@Override
		public void onPositivButton(int id) {
			heard.add(id);
		}
	}

	@Test
	public void lockDialogButtonsReachTheIdsTheirHandlerTakes() {
		ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
		User user = new User();
		user.name = "anna";
		app.session().saveUserInfo(user);
		MainHost main = open(MainHost.class);

		// Every id the app shows on the main screen.
		int[] ids = { 1, 10, 18, 19, 20, 21, 22, 26, 27, 157, 158, 159, 160, 161, 162, 163, 164, 165,
				166, 167, 168, 169, 170, 180, 181, 182, 183, 184, 185, 186 };
		// Each id is shown twice, once per button, because each click dismisses the dialog.
		for (int id : ids) {
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				main.dialogShow(id);
				idle();
				// AddLockFragment fills the name dialogs through the same call.
				main.setTextInDialog("Door");
				Button button = ((AlertDialog) dialog(main, "MainActivityDialog")).getButton(which);
				// A dialog may hide a button, and a hidden button is not pressed.
				if (button.getVisibility() == View.VISIBLE) {
					button.performClick();
					idle();
				}
			}
		}
		// What LockDialogsButtonPressHandler takes, each through the button it answers.
		for (String taken : new String[] { "+1", "+10", "+18", "+26", "+160", "+161:Door", "+162", "+163",
				"+164", "+167", "+170", "+180", "+181:Door", "+182", "+183", "+184", "+185", "+186",
				"-10", "-157", "-161", "-167", "-181" }) {
			assertTrue(taken + " in " + main.heard, main.heard.contains(taken));
		}
		// Dialog 157 is shown, but a positive press never reaches the listener with its id.
		assertFalse(main.heard.contains("+157"));
	}

	@Test
	public void alarmDialogOkReachesTheAlarmScreenAndRequestingCannotBeCancelled() {
		AlarmHost alarm = open(AlarmHost.class);
		for (int id : new int[] { 1, 2, 4, 5, 6, 7 }) {
			alarm.dialogShow(id);
			idle();
			Dialog dialog = dialog(alarm, "alarmdialog");
			if (dialog instanceof ProgressDialog) {
				// Only dialog 2 may be cancelled. Any other id shown as a ProgressDialog must not
				// be cancellable.
				assertEquals("dialog " + id, id == 2, shadowOf(dialog).isCancelable());
			} else {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
			}
		}
		// Ids 2 and 6 must not reach onPositivButton, and the others must arrive in the order they
		// were shown.
		assertEquals(Arrays.asList(1, 4, 5, 7), alarm.heard);
	}

	/** Opens a screen subclass with the theme the manifest gives its screen. */
	private static <T extends Activity> T open(Class<T> type) {
		ActivityInfo info = new ActivityInfo();
		info.name = type.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		// The screens are built with this theme.
		info.theme = R.style.AppTheme_NoActionBar;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		// setup takes the screen through create, start and resume, so its fragment manager can
		// show dialogs.
		return Robolectric.buildActivity(type).setup().get();
	}

	private static Dialog dialog(FragmentActivity activity, String tag) {
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		assertTrue(dialog.isShowing() && dialog == ShadowDialog.getLatestDialog());
		return dialog;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package se.dravavia.tesmobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.LoginActivity;

/**
 * The dialogs of the login screen, one per id (the ids are LoginActivity's and the login failure
 * reasons of Session). 11 (logging in) and 13 (sending the log) show progress until the code
 * dismisses them. After a failed login (2) OK logs the user out, and the log can be mailed.
 */
public class LoginDialogs extends DialogFragment {
	private static final String ARG_ID = "id";

	public static LoginDialogs newInstance(int id) {
		LoginDialogs dialog = new LoginDialogs();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, id);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(ARG_ID);
		if (id == 11 || id == 13) {
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setIndeterminate(true);
			progress.setMessage(getText(id == 11 ? R.string.dialog_login_progress
					: R.string.dialog_login_sending_log));
			setCancelable(false);
			return progress;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message(id));
		if (id == 2 && getActivity() instanceof LoginActivity) {
			final LoginActivity activity = (LoginActivity) getActivity();
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.logoutUser();
				}
			}).setNeutralButton(R.string.menu_send_log, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.sendLogAsMail();
				}
			});
		} else {
			builder.setPositiveButton(R.string.button_ok, null);
		}
		return builder.create();
	}

	private static int message(int id) {
		switch (id) {
		case 3:
			return R.string.dialog_login_bad_credentials;
		case 4:
			return R.string.dialog_login_bad_phone;
		case 5:
			return R.string.dialog_login_no_internet;
		case 6:
			return R.string.dialog_login_no_password;
		case 7:
			return R.string.dialog_login_no_username;
		case 8:
			return R.string.dialog_login_no_server;
		case 9:
			return R.string.dialog_login_no_phone;
		case 10:
			return R.string.dialog_login_no_connection;
		default:
			return R.string.dialog_login_failed;
		}
	}
}

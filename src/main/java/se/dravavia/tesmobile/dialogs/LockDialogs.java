package se.dravavia.tesmobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import se.dravavia.tesmobile.R;

/**
 * The dialogs of the main screen (logout, app upgrade and the lock dialogs), one per id. The
 * buttons go to the host activity's DialogListener, which hands them to the
 * DialogsButtonPressHandlers. Ids 161 and 181 ask for the lock's name and pass it as the input.
 */
public class LockDialogs extends DialogFragment {
	private static final String ARG_ID = "id";
	private static final String ARG_TEXT = "text";

	/** Implemented by the activity that shows these dialogs. */
	public interface DialogListener {
		void onPositiveButton(int id, String input);

		void onNegativeButton(int id);
	}

	private EditText mInput;

	public static LockDialogs newInstance(int id) {
		LockDialogs dialog = new LockDialogs();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, id);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Fills in the dialog's text: the input of a name dialog, else the message. It also holds when
	 * the dialog is not built yet.
	 */
	public void setText(String text) {
		getArguments().putString(ARG_TEXT, text);
		Dialog dialog = getDialog();
		if (mInput != null) {
			mInput.setText(text);
		} else if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(text);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(ARG_ID);
		String text = getArguments().getString(ARG_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getActivity() instanceof DialogListener) {
					((DialogListener) getActivity()).onPositiveButton(id,
							mInput != null ? mInput.getText().toString() : null);
				}
			}
		};
		DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getActivity() instanceof DialogListener) {
					((DialogListener) getActivity()).onNegativeButton(id);
				}
			}
		};

		if (id == 161 || id == 181) {
			mInput = new EditText(getActivity());
			mInput.setSingleLine(true);
			if (text != null) {
				mInput.setText(text);
			}
			return builder.setTitle(id == 161 ? R.string.dialog_lock_name : R.string.dialog_lock_upgrade)
					.setView(mInput)
					.setPositiveButton(R.string.button_ok, positive)
					.setNegativeButton(R.string.button_cancel, negative)
					.create();
		}

		builder.setMessage(text != null ? text : getString(message(id)));
		switch (id) {
		case 157:
			// Only the negative answer is handled for this id.
			builder.setNegativeButton(R.string.button_ok, negative);
			break;
		case 1:
		case 186:
			builder.setPositiveButton(R.string.log_out, positive)
					.setNegativeButton(R.string.button_cancel, negative);
			break;
		case 182:
			builder.setPositiveButton(R.string.button_remove, positive)
					.setNegativeButton(R.string.button_cancel, negative);
			break;
		case 10:
		case 26:
		case 167:
		case 170:
		case 180:
		case 185:
			builder.setPositiveButton(R.string.button_ok, positive)
					.setNegativeButton(R.string.button_cancel, negative);
			break;
		default:
			builder.setPositiveButton(R.string.button_ok, positive);
		}
		return builder.create();
	}

	private static int message(int id) {
		switch (id) {
		case 1:
			return R.string.dialog_lock_logout;
		case 10:
			return R.string.dialog_lock_app_upgrade;
		case 18:
			return R.string.dialog_lock_battery_low;
		case 19:
			return R.string.dialog_lock_battery_bad;
		case 20:
			return R.string.dialog_lock_access_denied;
		case 21:
			return R.string.lock_communication_error;
		case 26:
			return R.string.dialog_lock_firmware_upgrade;
		case 157:
			return R.string.dialog_lock_no_contact;
		case 162:
			return R.string.label_no_locks;
		case 163:
			return R.string.dialog_lock_settings_not_read;
		case 164:
			return R.string.dialog_lock_registered;
		case 165:
			return R.string.dialog_lock_bad_hour;
		case 166:
			return R.string.dialog_lock_bad_hold_time;
		case 167:
			return R.string.dialog_lock_calibrate;
		case 168:
			return R.string.dialog_lock_calibrate_failed;
		case 169:
			return R.string.dialog_lock_calibrate_done;
		case 170:
		case 180:
			return R.string.dialog_lock_not_connected;
		case 182:
			return R.string.dialog_lock_remove;
		case 183:
			return R.string.dialog_lock_register_no_answer;
		case 184:
			return R.string.dialog_lock_register_no_internet;
		case 185:
			return R.string.dialog_lock_save_settings;
		case 186:
			return R.string.dialog_lock_installation_ongoing;
		case 22:
			return R.string.dialog_lock_operation_failed;
		default:
			// 27, 158, 159 and 160: the lock answered with an error status.
			return R.string.dialog_lock_error;
		}
	}
}

package se.dravavia.tesmobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import se.dravavia.tesmobile.R;

/**
 * The dialogs of alarm handling, one per id: 1 call failed, 2 waiting for the incoming call, 4 no
 * number to call back, 5 no incoming call came, 6 requesting the alarm, 7 the request timed out.
 * 2 and 6 show progress until the code dismisses them; the OK of the others goes to the host
 * activity when it is an AlarmDialogListener.
 */
public class AlarmDialogs extends DialogFragment {
	private static final String ARG_ID = "id";

	/** Implemented by an activity that wants the dialogs' answers. */
	public interface AlarmDialogListener {
		void onPositivButton(int id);

		void onNegativeButton(int id);
	}

	public static AlarmDialogs newInstance(int id) {
		AlarmDialogs dialog = new AlarmDialogs();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, id);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(ARG_ID);
		if (id == 2 || id == 6) {
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setIndeterminate(true);
			progress.setMessage(getText(id == 2 ? R.string.dialog_alarm_waiting_for_call
					: R.string.dialog_alarm_requesting));
			// Requesting an alarm ends only with its answer or its timeout.
			setCancelable(id == 2);
			return progress;
		}
		int message;
		switch (id) {
		case 1:
			message = R.string.dialog_alarm_call_failed;
			break;
		case 4:
			message = R.string.dialog_alarm_no_callback_number;
			break;
		case 5:
			message = R.string.dialog_alarm_call_timeout;
			break;
		default:
			message = R.string.dialog_alarm_request_timeout;
		}
		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() instanceof AlarmDialogListener) {
							((AlarmDialogListener) getActivity()).onPositivButton(id);
						}
					}
				})
				.create();
	}
}

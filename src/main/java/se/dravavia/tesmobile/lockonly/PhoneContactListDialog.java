/*
 * Dialog listing a consumer's phone number that starts a call when the number is tapped.
 * getInstance stores the consumer under CONSUMER_NAME, and onCreateDialog builds a one-row list
 * whose adapter shows a "not available" text for an empty number. The dialog cannot be cancelled
 * by back or outside touches, so tapping a number or the cancel button closes it.
 */
package se.dravavia.tesmobile.lockonly;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.util.Log;

import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.data.ServiceConsumer;

public class PhoneContactListDialog extends DialogFragment {

	public final static String CONSUMER_NAME = "serviceconsumer";

	/**
	 * Reuses row views through a ViewHolderName kept in each view's tag.
	 */
	private class PhoneNumberAdapter extends ArrayAdapter<String> {
		private Vector<String> items;

		/**
		 * Reassigned on every getView call, so it is valid only within the current call.
		 */
		ViewHolderName holderName;
		private LayoutInflater vi;

		public PhoneNumberAdapter(Context context, int textViewResourceId,
				Vector<String> objects) {

			super(context, textViewResourceId, objects);
			this.items = objects;

			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final String phoneNumber = items.get(position);

			// A new row is inflated only when no recycled view is supplied; recycled rows already
			// carry their holder.
			if (convertView == null) {
				convertView = vi.inflate(R.layout.phoneitem, null);
				holderName = new ViewHolderName();

				holderName.phoneNumber = (TextView) convertView
						.findViewById(R.id.phoneNumber);

				convertView.setTag(holderName);
			} else {
				holderName = (ViewHolderName) convertView.getTag();
			}

			// An empty entry shows the placeholder string instead of a blank row.
			if (!TextUtils.isEmpty(phoneNumber)) {
				if (holderName.phoneNumber != null) {
					holderName.phoneNumber.setText(phoneNumber);
				}
			} else {
				// No phone number available
				if (holderName.phoneNumber != null) {
					holderName.phoneNumber
							.setText(getString(R.string.value_not_available));
				}
			}

			return convertView;
		}
	}

	public static PhoneContactListDialog getInstance(ServiceConsumer serviceConsumer) {
		PhoneContactListDialog fragment = new PhoneContactListDialog();
		Bundle args = new Bundle();
		args.putSerializable(CONSUMER_NAME, serviceConsumer);

		fragment.setArguments(args);
		return fragment;
	}

	private static class ViewHolderName {
		public TextView phoneNumber;
	}

	Dialog dialog;
	PhoneNumberAdapter adapter;
	Vector<String> phoneNumbers;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ServiceConsumer consumer = (ServiceConsumer) getArguments().getSerializable(
				CONSUMER_NAME);
		Vector<String> mPhoneNumbers = new Vector<String>();
		// The list always gets exactly one entry; an empty string stands for a missing number so
		// the row still appears.
		if (TextUtils.isEmpty(consumer.phoneNo)) {
			mPhoneNumbers.add("");
		} else {
			mPhoneNumbers.add(consumer.phoneNo);
		}

		adapter = new PhoneNumberAdapter(getActivity(), R.layout.phoneitem,
				mPhoneNumbers);
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(consumer.getName())
				.setCancelable(false)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// which indexes the adapter's single entry; tapping the empty entry
							// does nothing and leaves the dialog open.
							String phoneNumber = adapter.getItem(which);

							if (!TextUtils.isEmpty(phoneNumber)) {
								// ACTION_CALL dials immediately and needs call permission. Any
								// exception from starting it is logged and shown to the user, and
								// the dialog then stays open because dismiss is skipped.
								Intent callintent = new Intent(Intent.ACTION_CALL);
								callintent.setData(Uri.parse("tel:" + phoneNumber));
								startActivity(callintent);
								dismiss();
							}

						} catch (Exception e) {
							Log.w("PhoneContactListDialog", "Could not start call", e);
							Toast.makeText(getActivity(), R.string.call_failed,
									Toast.LENGTH_LONG).show();
						}
					}
				})
				.setPositiveButton(getText(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								dismiss();
							}
						}).create();

		return dialog;
	}

	public interface DialogDoneListener {
		public void onNegativeButton(int dialogIndentity);
		public void onPositivButton(int dialogIndentity);
	}
}

/*
 * Shows a list of lock entries in an alert dialog and reports the one the user taps. The
 * two-argument constructor supplies the entry vector and the LockDoneListener. onCreateDialog
 * builds a ServiceConsumerAdapter over that vector. A tap passes the entry to the listener and
 * then dismisses, while Cancel only dismisses. The no-argument constructor leaves both fields
 * null, and onCreate uses that to close a recreated dialog at once.
 */
package se.dravavia.tesmobile.lockonly;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.LockUserInfo;
import se.dravavia.tesmobile.data.LockInfo;

public class ChooseLockDialog extends DialogFragment {
	public interface LockDoneListener {
		void ready(LockUserInfo lockUserInfos);
	}

	/**
	 * Entries to list. The adapter is built over this same vector, so it must be set before
	 * onCreateDialog runs.
	 */
	Vector<LockUserInfo> mLockInfoArray;
	Context mContext;
	private LockDoneListener readyListener;
	ServiceConsumerAdapter adapter;
	ListView mListView;
	TextView activityName;

	public ChooseLockDialog(Vector<LockUserInfo> consumers,
			LockDoneListener listner) {
		mLockInfoArray = consumers;
		readyListener = listner;
	}

	/** For the framework, which recreates a shown dialog when its activity is recreated. */
	public ChooseLockDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated dialog has neither the locks nor the listener, so it closes; the user taps
		// the door again.
		if (readyListener == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.listlinear, null, false);
		mListView = (ListView) view.findViewById(R.id.listview);
		adapter = new ServiceConsumerAdapter(getActivity(),
				R.layout.simple_list_item, mLockInfoArray);
		mListView.setAdapter(adapter);
		builder.setTitle(getString(R.string.tab_lock_admin_settings));
		// which is the tapped row position. It is looked up through mListView, which holds the
		// same adapter, so it resolves to the same entry in mLockInfoArray.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LockUserInfo lockInfo = (LockUserInfo) mListView
						.getItemAtPosition(which);
				// The listener receives the entry before the dialog is dismissed.
				readyListener.ready(lockInfo);
				dismiss();
			}
		});

		builder.setNegativeButton(getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});

		return builder.create();
	}

	/**
	 * Labels each row from its LockUserInfo and stores that entry as the row view's tag.
	 */
	public class ServiceConsumerAdapter extends ArrayAdapter<LockUserInfo> {
		private Vector<LockUserInfo> items;

		public ServiceConsumerAdapter(Context context, int textViewResourceId,
				Vector<LockUserInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_list_item, null);
			}
			// items is the same vector passed to super, so position indexes it directly.
			LockUserInfo o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v;
				if (tt != null) {
					// Gate locks show the consumer address with the 1-based row number, e.g.
					// position 0 gives "Main St 1 (1)". Other locks show their description, or the
					// consumer name with the number when the description is empty.
					if (o.lockInfo.deviceType == LockInfo.LOCK_TYPE_GATE) {
						tt.setText(o.consumer.address + " (" + (position + 1)
								+ ")");
					} else if (!TextUtils.isEmpty(o.lockInfo.description)) {
						tt.setText(o.lockInfo.description);
					} else
						tt.setText(o.consumer.getName() + " (" + (position + 1)
								+ ")");
				}
				tt.setTag(o);
			}
			return v;
		}
	}
}

/*
 * Lists the lock operations logged for the session's user. onCreate takes the Session from
 * ApplicationState. onCreateView builds LastlockArrayAdapter over mLoggConsumers and starts
 * GetLoggConsumers, which loads the entries through LastusedLockUsers in the background. In
 * onPostExecute it puts the entries into the adapter and attaches the adapter to the list. Each
 * row shows the consumer, the operation (in red when it failed), its date and time, and any error
 * code.
 */
package se.dravavia.tesmobile.lockonly;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.LogConsumer;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.storage.LastusedLockUsers;

public class HistoryFragment extends Fragment {
	private ListView mListView;
	LastlockArrayAdapter mAdapter;
	private Session mSession;
	/**
	 * Backing vector of the adapter. clear and addAll in onPostExecute change it in place.
	 */
	Vector<LogConsumer> mLoggConsumers=new Vector<LogConsumer>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSession = ((ApplicationState) getActivity().getApplication())
				.session();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.history, container, false);
		mListView = (ListView) rootView.findViewById(R.id.historylist);
		mAdapter = new LastlockArrayAdapter(getActivity(),
				R.layout.history_item, mLoggConsumers);
		 // The list gets its adapter only in onPostExecute, so it stays empty until loading
		 // finishes.
		 new GetLoggConsumers().execute();
		return rootView;
	}
	private Vector<LogConsumer> loadLoggConsumers() {
		LastusedLockUsers storage = new LastusedLockUsers();
		// Entries are loaded for the session's user name.
		return storage.loadAllServiceConsumers(mSession.getUserName());
	}
	private class GetLoggConsumers extends AsyncTask<Void, Void, Vector<LogConsumer>> {
		@Override
		protected Vector<LogConsumer> doInBackground(Void... params) {
			return 	loadLoggConsumers();
		}
		protected void onPostExecute(Vector<LogConsumer> loggConsummers) {
			// clear followed by addAll replaces any earlier entries, so a repeated load does not
			// duplicate rows.
			mAdapter.clear();
			mAdapter.addAll(loggConsummers);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class LastlockArrayAdapter extends ArrayAdapter<LogConsumer> {
		private LayoutInflater vi;
		ViewHolderName holderName;

		public LastlockArrayAdapter(Context context, int textViewResourceId,
				Vector<LogConsumer> itemsSection) {
			super(context, textViewResourceId, itemsSection);
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogConsumer loggConsumer = getItem(position);
			// ViewHolderName has no equals override, so this is an identity check. A recycled view
			// is reused only when its tag is the holder last stored in holderName; any other view
			// is inflated anew.
			if (convertView == null
					|| !(convertView.getTag().equals(holderName))) {
				convertView = vi.inflate(R.layout.history_item, null);
				holderName = new ViewHolderName();
				holderName.name = (TextView) convertView
						.findViewById(R.id.name);
				holderName.operationStatus = (TextView) convertView
						.findViewById(R.id.status);
				holderName.operationTime = (TextView) convertView
						.findViewById(R.id.time);
				holderName.operationDate = (TextView) convertView
						.findViewById(R.id.date);
				holderName.errorCode = (TextView) convertView
						.findViewById(R.id.errorcode);
				convertView.setTag(holderName);
			} else {
				holderName = (ViewHolderName) convertView.getTag();
			}
			if (loggConsumer != null) {
				// Gate-lock entries are labelled by address, all others by consumer name.
				if (loggConsumer.consumer.lockType == LockInfo.LOCK_TYPE_GATE) {
					holderName.name.setText(loggConsumer.consumer.address);
				} else
					holderName.name.setText(loggConsumer.consumer.getName());

				// Failure is detected by matching the operation text against the localized failure
				// strings, so stored entries must use the same wording to turn red.
				if (loggConsumer.operation.equals(getString(R.string.unlock_failed))
						|| loggConsumer.operation.equals(getString(R.string.lock_failed))) {
					holderName.operationStatus.setTextColor(getResources()
							.getColor(R.color.red1));
				} else
					holderName.operationStatus.setTextColor(getResources()
							.getColor(R.color.black));

				holderName.operationStatus.setText(loggConsumer.operation);
				// operationTime is "dd MMM HH:mm", trimmed. The last five characters are shown as
				// the time and all before the space as the date, so any month text works, e.g.
				// "05 sep. 14:30" gives "05 sep." and "14:30".
				String operationTime = loggConsumer.operationTime.trim();
				// Needs at least six characters after trimming, or substring throws.
				holderName.operationDate.setText(operationTime
						.substring(0, operationTime.length() - 6));
				holderName.operationTime.setText(operationTime
						.substring(operationTime.length() - 5));
				// Cleared when empty so a recycled row does not keep an earlier error code.
				if (!TextUtils.isEmpty(loggConsumer.errorCode))
					holderName.errorCode.setText(loggConsumer.errorCode);
				else
					holderName.errorCode.setText("");
			}
			return convertView;
		}
	}

	public static class ViewHolderName {
		public TextView name;
		public TextView operationStatus;
		public TextView operationTime;
		public TextView operationDate;
		public TextView batteryStatus;
		public TextView errorCode;
	}
}

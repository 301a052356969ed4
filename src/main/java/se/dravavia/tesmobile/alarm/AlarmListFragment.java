/*
 * Lists unhandled alarms waiting to be taken, lets the user request one, and shows a banner for
 * alarms already being monitored. On resume the fragment registers itself with the session,
 * reloads unhandled alarms in a background task and refreshes the banner; onPause unregisters it.
 * MessengerHandler applies new and revoked alarms delivered through getMessenger to the adapter.
 * Tapping a row shows a waiting dialog, observes the alarm and calls takeAlarm; either the
 * observer sees status Assigned and opens AlarmActivity, or a 30-second timeout resets the alarm
 * to Unhandled. A self-reposting runnable redraws rows every minute.
 */
package se.dravavia.tesmobile.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Vector;

import se.jalrizo.mobile.lock.util.WeakHandler;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.dialogs.AlarmDialogs;
import se.dravavia.tesmobile.util.CalendarUtil;

/**
 * UI fragment for the alarm module
 */
public class AlarmListFragment extends AlarmBaseFragment {

    /**
     * Alarm that has been created.
     */
    public static final int NEW_ALARM_ARIVED = 1;
    /**
     * Alarm was revoked.
     */
    public static final int ALARM_REVOKED = 2;

    /**
     * Timeout used when requesting an alarm.
     */
    private static final int REQUEST_ALARM_TIMEOUT = 30000;

    /**
     * Messenger receiving new and revoked alarms.
     */
    private final Messenger mIncomingMessenger = new Messenger(new MessengerHandler(this));

    /**
     * Backing vector given to AlarmAdapter in onCreate.
     */
    private Vector<Alarm> mAlarmItems;
    private RecyclerView mListView;
    private Vector<Alarm> mMonitoredAlarms;
    private LinearLayout mOngoingAlarmNotification;
    private TextView mOngoingAlarmLabel;
    private AlarmAdapter mAlarmAdapter;

    /**
     * True from a row tap until dismissRequestingAlarm runs; exposed through isRequestingAlarm.
     */
    private boolean mIsRequestingAlarm;
    /**
     * Alarm picked by the latest row tap; it is not cleared when the request ends, so later
     * dismissRequestingAlarm calls act on it again.
     */
    private Alarm mCurrentAlarm;
    private DialogFragment mDialogFragment;
    /**
     * Only the request timeout is posted here, so clearing all its callbacks cancels exactly that
     * timeout.
     */
    private WeakHandler mRequestAlarmTimeoutHandler;


    private WeakHandler mTimeElapsedHandler;
    /**
     * Redraws every row and reposts itself 60000 ms (one minute) later, so it keeps running until
     * mTimeElapsedHandler's callbacks are removed; each direct run() call starts another chain,
     * which is why onCreateView clears pending callbacks before calling it.
     */
    Runnable mTimeElapsedUpdater = new Runnable() {
        @Override
        public void run() {
            mAlarmAdapter.notifyDataSetChanged();
            mTimeElapsedHandler.postDelayed(mTimeElapsedUpdater, 60000);
        }

    };

    /**
     * Used when requesting alarm to dismiss the request dialog and open the alarm view.
     */
    private Alarm.AlarmObserver mAlarmObserver = new Alarm.AlarmObserver() {
        // Only the Assigned status is acted on; other transitions are ignored and leave the
        // request to the timeout.
        @Override
        public void alarmStatusChanged(final Alarm alarm, String previousStatus) {
            if ("Assigned".equals(alarm.status)) {
                // The assigned alarm becomes the session's active alarm before AlarmActivity is
                // started, so the activity opens on it.
                mSession.setActiveAlarm(alarm);

                dismissRequestingAlarm();
                // The adapter removal goes through runOnUiThread, so it runs on the main thread
                // whichever thread delivers the status change.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAlarmAdapter.remove(alarm);
                    }
                });

                startActivity(new Intent(getActivity(), AlarmActivity.class));
            }
        }
    };

    /**
     * The wrapped MessengerHandler keeps only a weak reference to this fragment, so messages
     * arriving after the fragment is collected are dropped.
     */
    public Messenger getMessenger() {
        return mIncomingMessenger;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with setAlarmListFragment(this) in onResume, so the session refers to this
        // fragment only while it is resumed.
        mSession.setAlarmListFragment(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAlarmItems = new Vector<>();

        // The adapter gets the session and the "now" string used for relative times of very recent
        // alarms.
        mAlarmAdapter = new AlarmAdapter(mAlarmItems, mSession, getString(R.string.now));

        mRequestAlarmTimeoutHandler = new WeakHandler();

        mTimeElapsedHandler = new WeakHandler();
        mTimeElapsedUpdater.run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater
                .inflate(R.layout.alarm_fragment, container, false);

        mListView = (RecyclerView) rootView.findViewById(R.id.alarmlist);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setItemAnimator(new DefaultItemAnimator());

        mOngoingAlarmLabel = (TextView) rootView.findViewById(R.id.alarmnotificationtext);
        mOngoingAlarmNotification = (LinearLayout) rootView.findViewById(R.id.alarmnotification);
        mOngoingAlarmNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlarmListDialog(mMonitoredAlarms);
            }
        });

        mListView.setAdapter(mAlarmAdapter);

        // Restarts the periodic refresh, which onDestroyView stops when the view goes away.
        mTimeElapsedHandler.removeCallbacksAndMessages(null);
        mTimeElapsedUpdater.run();

        mAlarmAdapter.SetOnItemClickListener(new AlarmAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Shows the AlarmDialogs dialog for value 6 while the request is pending; the
                // timeout below swaps it for value 7.
                dialogShow(6);
                mIsRequestingAlarm = true;
                mCurrentAlarm = mAlarmAdapter.getItem(position);
                // The observer is attached before takeAlarm is called, so an Assigned status
                // reported during that call still reaches it.
                mCurrentAlarm.addAlarmObserver(mAlarmObserver);
                System.err.println("mAlarmObserver" + mAlarmObserver.toString());

                mSession.getAlarmController().setActiveAlarm(mCurrentAlarm);

                // See if server get assigned alarm within REQUEST_ALARM_TIMEOUT
                mRequestAlarmTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissRequestingAlarm();

                        dialogShow(7);
                        mCurrentAlarm.setStatus("Unhandled"); // Resets the alarm and make it ready to take again.
                    }
                }, REQUEST_ALARM_TIMEOUT);

                AlarmController.stopAlarmAlert();
                mCurrentAlarm.takeAlarm(mSession);
            }
        });

        return rootView;

    }

    /**
     * Try to dismiss connecting dialog, remove all pending handlers and remove the
     * current alarm from the alarm controller's list.
     */
    private void dismissRequestingAlarm() {
        dialogDismiss();

        mRequestAlarmTimeoutHandler.removeCallbacksAndMessages(null);
        mIsRequestingAlarm = false;

        // Null before the first row tap, e.g. when onDestroyView runs without any request having
        // been made.
        if (mCurrentAlarm != null) {
            mSession.getAlarmController().removeFromAlarmList(mCurrentAlarm);
            mCurrentAlarm.removeAlarmObserver(mAlarmObserver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ends any pending request and stops the minute refresh so neither touches the view after
        // it is gone.
        dismissRequestingAlarm();

        mTimeElapsedHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        mSession.setAlarmListFragment(this);
        // Reloads unhandled alarms in the background on every resume; the banner check right after
        // reads the monitor directly on the main thread.
        new GetActiveAlarmList().execute();

        checkForMonitoredAlarms();
    }

    /**
     * With 3 monitored alarms the label reads "3 " followed by the ongoing_label string; a null or
     * empty list hides the banner.
     */
    private void checkForMonitoredAlarms() {
        mMonitoredAlarms = mSession.getAlarmMonitor().getMonitoredAlarms();

        if (mMonitoredAlarms != null && !mMonitoredAlarms.isEmpty()) {
            mOngoingAlarmNotification.setVisibility(View.VISIBLE);
            mOngoingAlarmLabel.setText(new StringBuilder()
                    .append(mMonitoredAlarms.size())
                    .append(" ")
                    .append(getString(R.string.ongoing_label))
                    .toString());
        } else {
            mOngoingAlarmNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Picking an entry makes it the session's active alarm and opens AlarmActivity; the dialog is
     * not cancelable, so it closes only through a choice or Cancel.
     */
    private void showAlarmListDialog(final Vector<Alarm> alarms) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final AlarmOngoingAdapter adapter = new AlarmOngoingAdapter(getActivity(), alarms);

        builder.setTitle((new StringBuilder()
                .append(getString(R.string.ongoing_label))
                .append(" ")
                .append(getString(R.string.title_alarm)))
                .toString())
                .setNegativeButton(getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Alarm item = adapter.getItem(i);
                        mSession.setActiveAlarm(item);
                        startActivity(new Intent(getActivity(), AlarmActivity.class));
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false).create().show();
    }

    /**
     * Displays a {@link android.support.v4.app.DialogFragment} .
     */
    public void dialogShow(int val) {
        // Any dialog already shown is dismissed first, so mDialogFragment tracks only the latest
        // AlarmDialogs instance.
        dialogDismiss();
        mDialogFragment = AlarmDialogs.newInstance(val);
        mDialogFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Exceptions from dismiss are caught and ignored, so calling this when the dialog is already
     * gone has no visible effect.
     */
    private void dialogDismiss() {
        if (mDialogFragment != null) {
            try {
                mDialogFragment.dismiss();
            } catch (Exception localException) {
            }
        }
    }

    public boolean isRequestingAlarm() {
        return mIsRequestingAlarm;
    }

    /**
     * Adapter when listing ongoing (currently monitored) alarms.
     */
    private class AlarmOngoingAdapter extends ArrayAdapter<Alarm> {

        private Vector<Alarm> items;
        /**
         * Holder from the latest getView call; a recycled row is compared against it to decide
         * whether to reinflate.
         */
        AlarmViewHolderName holderName;

        public AlarmOngoingAdapter(Context context,
                Vector<Alarm> items) {
            super(context, R.layout.activity_list_item, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            Alarm alarmData = items.get(position);

            // A recycled row is reused only when its tag equals the latest holder; otherwise a new
            // row is inflated and tagged with a new holder.
            if (row == null || !row.getTag().equals(holderName)) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.activity_list_item, null);
                holderName = new AlarmViewHolderName();
                holderName.time = (TextView) row.findViewById(R.id.time);
                holderName.alarmType = (TextView) row.findViewById(R.id.alarm_name);
                holderName.name = (TextView) row.findViewById(R.id.person_name);
                row.setTag(holderName);
            } else {
                holderName = (AlarmViewHolderName) row.getTag();
            }

            if (alarmData != null) {
                if (holderName.name != null) {
                    // Rows without a consumer name show the alarm code at 18sp instead.
                    if (alarmData.consumer != null && (!TextUtils
                            .isEmpty(alarmData.consumer.getName()))) {
                        holderName.name.setText(alarmData.consumer.getName());
                    } else {
                        holderName.name.setText(alarmData.alarmCode);
                        holderName.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                }

                if (holderName.time != null) {
                    // Relative time since registration, using the "now" string for very recent
                    // alarms.
                    holderName.time
                            .setText(CalendarUtil
                                    .getRelativeTime(alarmData.getTimeRegistered(), getString(R.string.now)));
                }

                if (holderName.alarmType != null) {
                    holderName.alarmType.setText(alarmData.description);
                    holderName.alarmType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
            }
            return row;

        }

    }

    /**
     * Caches the three text views of activity_list_item so reused rows skip findViewById.
     */
    private static class AlarmViewHolderName {
        public TextView alarmType;
        public TextView name;
        public TextView time;
    }

    /**
     * Loads alarms with status "Unhandled" off the main thread, ordered by priority ascending,
     * then oldest registration first.
     */
    private class GetActiveAlarmList extends AsyncTask<Void, Void, Vector<Alarm>> {

        @Override
        protected Vector<Alarm> doInBackground(Void... voids) {
            return mSession.getAlarmMonitor().loadAlarmsWithStatus("Unhandled",
                    "priority ASC, time_registered ASC");
        }

        @Override
        protected void onPostExecute(Vector<Alarm> alarms) {
            // Old rows are cleared before the fresh result is added so repeated resumes do not
            // duplicate entries.
            if (mAlarmAdapter != null && !mAlarmAdapter.isEmpty()) {
                mAlarmAdapter.clear();
                mAlarmAdapter.notifyDataSetChanged();
            }

            if (alarms != null && !alarms.isEmpty()) {

                mAlarmAdapter.addAll(alarms);
                mAlarmAdapter.notifyDataSetChanged();
            } else {
                // An empty or null result also resets the session's alarm count to 0; a non-empty
                // result leaves the count untouched here.
                mSession.setAlarmCount(0);
            }
        }
    }

    /**
     * Created during fragment construction with no explicit looper, so messages are handled on the
     * thread that constructed the fragment.
     */
    public static class MessengerHandler extends Handler {

        private final WeakReference<AlarmListFragment> mAlarmListFragment;

        public MessengerHandler(AlarmListFragment alarmListFragment) {
            mAlarmListFragment = new WeakReference<AlarmListFragment>(alarmListFragment);
        }

        @Override
        public void handleMessage(Message message) {
            AlarmListFragment fragment = mAlarmListFragment.get();
            if (fragment != null) {
                switch (message.what) {

                    // message.obj must hold an Alarm; it is appended, the host activity, which
                    // must be a MainActivity, gets the new item count, and rows are redrawn.
                    case NEW_ALARM_ARIVED:
                        Alarm newAlarm = (Alarm) message.obj;
                        if (newAlarm != null) {
                            fragment.mAlarmAdapter.add(newAlarm);
                            ((MainActivity) fragment
                                    .getActivity()).updateAlarmCount(fragment.mAlarmAdapter.getItemCount());

                            fragment.mAlarmAdapter.notifyDataSetChanged();
                        }

                        break;

                    // The revoked alarm is removed from the adapter and the activity's count is
                    // updated with the remaining item count.
                    case ALARM_REVOKED:
                        Alarm revokedAlarm = (Alarm) message.obj;
                        if (revokedAlarm != null) {
                            System.err.println("alarm revoked " + revokedAlarm.alarmNr);
                            fragment.mAlarmAdapter.remove(revokedAlarm);
                            ((MainActivity) fragment
                                    .getActivity()).updateAlarmCount(fragment.mAlarmAdapter.getItemCount());

                            fragment.mAlarmAdapter.notifyDataSetChanged();
                        }

                        break;

                    // Other message codes go to the base Handler.
                    default:
                        super.handleMessage(message);
                        break;
                }
            }
        }
    }
}

/*
 * Shows the user's completed alarms in a list, most recently closed first, and opens a read-only
 * detail dialog when a row is tapped. onCreate builds the adapter once around mAlarmItems, and
 * onCreateView attaches it to the RecyclerView. Each onResume starts GetHistoryAlarmList, which
 * queries the session's alarm monitor off the main thread and replaces the adapter contents. The
 * click handler reads the tapped alarm from mAlarmItems by position, the vector the adapter was
 * built with.
 */
package se.dravavia.tesmobile.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.util.CalendarUtil;

/**
 * UI fragment listing completed alarms.
 */
public class AlarmHistoryFragment extends AlarmBaseFragment {

    AlarmListFragment mAlarmListFragment;
    Vector<Alarm> mMonitoredAlarms;
    LinearLayout mOngoinAlarmNotification;
    /**
     * Backing vector handed to the adapter in onCreate; the row click handler indexes into it by
     * position.
     */
    private Vector<Alarm> mAlarmItems;
    private RecyclerView mListView;
    private AlarmHistoryAdapter mAlarmHistoryAdapter;

    /**
     * Alarm that has been created.
     */
    public static final int NEW_ALARM_ARIVED = 1;
    /**
     * Alarm was revoked.
     */
    public static final int ALARM_REVOKED = 2;

    /**
     * The adapter is created here, once per fragment instance, so onCreateView only has to
     * reattach it when the view is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAlarmItems = new Vector<>();

        mAlarmHistoryAdapter = new AlarmHistoryAdapter(mAlarmItems);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Shares the alarm_fragment layout with the active list; the header is made visible here
        // and shows the my_acked_alarms string.
        View rootView = inflater.inflate(R.layout.alarm_fragment, container, false);


        final TextView header = (TextView) rootView.findViewById(R.id.header);
        header.setVisibility(View.VISIBLE);
        header.setText(R.string.my_acked_alarms);

        mListView = (RecyclerView) rootView.findViewById(R.id.alarmlist);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mListView.setAdapter(mAlarmHistoryAdapter);
        mAlarmHistoryAdapter.SetOnItemClickListener(new AlarmHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the adapter and is used directly as an index into
                // mAlarmItems.
                showAlarmListDialog(mAlarmItems.get(position));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so alarms completed while the fragment was hidden appear; the
        // query runs in the background task.
        new GetHistoryAlarmList().execute();
    }

    private void showAlarmListDialog(final Alarm alarm) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The consumer name is used only when it has at least two characters; a missing consumer,
        // a null name or a one-character name such as "A" falls back to the alarm code.
        String title;
        if (alarm.consumer != null && alarm.consumer.getName() != null
                && alarm.consumer.getName().length() > 1) {
            title = alarm.consumer.getName();
        } else {
            title = alarm.alarmCode;
        }

        builder.setTitle(title).setMessage(createMessage(alarm))
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).create().show();
    }

    /**
     * Builds the dialog body: an optional ssn line, then type, registered, answered and
     * acknowledged times and the reason, one per line with no newline after the reason.
     */
    private String createMessage(Alarm alarm) {
        StringBuilder sb = new StringBuilder();

        // The ssn line is omitted when there is no consumer or the ssn is null or empty, so the
        // message then starts with the type line.
        if (alarm.consumer != null && !TextUtils.isEmpty(alarm.consumer.ssn)) {
            sb.append(getString(R.string.social_number));
            sb.append(": ");
            sb.append(alarm.consumer.ssn);
            sb.append("\n");
        }

        sb.append("Typ");
        sb.append(": ");
        sb.append(alarm.description);
        sb.append("\n");

        sb.append("Inkommen");
        sb.append(": ");

        sb.append(CalendarUtil.getFormattedTime(alarm.getTimeRegistered()));
        sb.append("\n");

        sb.append("Besvarades");
        sb.append(": ");
        sb.append(CalendarUtil.getFormattedTime(alarm.timeAnswered));
        sb.append("\n");

        sb.append("Kvitterades");
        sb.append(": ");
        sb.append(CalendarUtil.getFormattedTime(alarm.getTimeAcknowledged()));
        sb.append("\n");

        sb.append("Orsak");
        sb.append(": ");
        sb.append(alarm.reasonText);

        return sb.toString();
    }

    /**
     * Fetches alarms with status "Completed" ordered by time_closed descending, so the latest
     * closed alarm is the first row.
     */
    private class GetHistoryAlarmList extends AsyncTask<Void, Void, Vector<Alarm>> {

        @Override
        protected Vector<Alarm> doInBackground(Void... voids) {
            return mSession.getAlarmMonitor().loadAlarmsWithStatus("Completed",
                    "time_closed DESC");
        }

        @Override
        protected void onPostExecute(Vector<Alarm> alarms) {
            // Old rows are cleared before the fresh result is added so repeated resumes do not
            // duplicate entries; a null or empty result leaves the list empty.
            if (mAlarmHistoryAdapter != null && !mAlarmHistoryAdapter.isEmpty()) {
                mAlarmHistoryAdapter.clear();
                mAlarmHistoryAdapter.notifyDataSetChanged();
            }

            if (alarms != null && !alarms.isEmpty()) {

                mAlarmHistoryAdapter.addAll(alarms);
                mAlarmHistoryAdapter.notifyDataSetChanged();
            }
        }
    }
    
}

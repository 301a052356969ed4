/*
 * Backs a RecyclerView of past alarms. Each row shows the acknowledged time, the consumer name or
 * alarm code, and the description, in the order of the Vector given. Unlike AlarmAdapter, it keeps
 * no sort order, updates no session count and runs no animation. addAll and clear change the list
 * without notifying the view.
 */
package se.dravavia.tesmobile.alarm;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.util.CalendarUtil;

public class AlarmHistoryAdapter extends RecyclerView.Adapter<AlarmHistoryAdapter.ViewHolderName> {

    /**
     * Used as given, so changes made here also change the caller's Vector.
     */
    private Vector<Alarm> mAlarmList;
    private OnItemClickListener mItemClickListener;

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public AlarmHistoryAdapter(Vector<Alarm> alarmList) {
        mAlarmList = alarmList;
    }

    @Override
    public int getItemCount() {
        return mAlarmList.size();
    }

    public void addAll(Vector<Alarm> alarmList) {
        mAlarmList.addAll(alarmList);
    }

    public void clear() {
        mAlarmList.clear();
    }

    public boolean isEmpty() {
        return mAlarmList.isEmpty();
    }

    /**
     * Returns null for an empty list; an out-of-range position on a non-empty list still throws
     * from Vector.get.
     */
    public Alarm getItem(int position) {
        Alarm alarm = null;
        if (!mAlarmList.isEmpty()) {
            alarm = mAlarmList.get(position);
        }
        return alarm;
    }

    public static class ViewHolderName extends RecyclerView.ViewHolder {
        public TextView alarmtime;
        public TextView alarminfo;
        public TextView alarmtype;

        public ViewHolderName(View itemView) {
            super(itemView);

            alarmtime = (TextView) itemView.findViewById(R.id.alarmtime);
            alarminfo = (TextView) itemView.findViewById(R.id.alarminfo);
            alarmtype = (TextView) itemView.findViewById(R.id.alarmtype);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolderName holder, final int position) {
        if (mAlarmList != null && !mAlarmList.isEmpty()) {
            final Alarm alarm = mAlarmList.get(position);
            if (alarm != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemClickListener != null) {
                            // Reports the position captured at bind time.
                            mItemClickListener.onItemClick(v, position);
                        }
                    }
                });
                setAlarmInfo(holder, alarm);
            }
        }
    }

    private void setAlarmInfo(ViewHolderName holder, Alarm alarm) {
        if (holder.alarmtime != null) {
            // Every space in the formatted time becomes a line break, so a date and time separated
            // by one space show on two lines.
            String time = CalendarUtil.getFormattedTime(alarm.getTimeAcknowledged()).replace(" ", "\n");
            holder.alarmtime.setText(time);
        }

        if (holder.alarminfo != null) {
            // A name of zero or one character falls back to the alarm code; e.g. a name of "A"
            // shows alarmCode instead.
            if (alarm.consumer != null && alarm.consumer.getName() != null && alarm.consumer.getName().length() > 1) {
                holder.alarminfo.setText(alarm.consumer.getName());
            } else {
                holder.alarminfo.setText(alarm.alarmCode);
            }
        }

        if (holder.alarmtype != null) {
            holder.alarmtype.setText(alarm.description);
        }
    }

    @Override
    public ViewHolderName onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.alarm_list_item, viewGroup, false);

        return new ViewHolderName(itemView);
    }
}

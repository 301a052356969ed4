/*
 * Backs the RecyclerView of current alarm cards. Alarms live in a shared Vector that add keeps
 * ordered by priority number, then registration time, and every add, remove, addAll or clear
 * writes the new size to the Session. Binding fills each card's texts and colored separator and
 * stores on the holder a display priority and whether the alarm is handled. The attach and detach
 * callbacks read only those two holder fields to start or clear the image animation for priority 2
 * rows.
 */
package se.dravavia.tesmobile.alarm;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.util.CalendarUtil;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.ViewHolderName> {
    /**
     * The Vector given to the constructor is used directly, so add, remove, addAll and clear also
     * change the caller's list.
     */
    private Vector<Alarm> mAlarmList;
    private OnItemClickListener mItemClickListener;
    private Session mSession;
    /**
     * Reference time for the relative time labels, fixed at construction and reused on every bind.
     */
    private String mNow;

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final AlarmAdapter.OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public AlarmAdapter(Vector<Alarm> alarmList, Session session, String now) {
        mAlarmList = alarmList;
        mSession = session;
        mNow = now;
    }

    @Override
    public int getItemCount() {
        return mAlarmList.size();
    }

    // Keeps the list sorted by priority, then by registration time
    public synchronized void add(Alarm alarm) {
        mAlarmList.add(alarm);
        // Sorts ascending by priority number, breaking ties with timeRegistered's compareTo; e.g.
        // priorities 3, 2 and 3 end up ordered 2, 3, 3, with the two 3s ordered by registration
        // time.
        Collections.sort(mAlarmList, new Comparator<Alarm>() {
            public int compare(Alarm alarm1, Alarm alarm2) {
                int priority1 = alarm1.priority;
                int priority2 = alarm2.priority;
                return (priority1 < priority2 ? -1 : (priority1 > priority2 ? 1 : alarm1.timeRegistered.compareTo(alarm2.timeRegistered)));
            }
        });
        notifyDataSetChanged();
        mSession.setAlarmCount(getItemCount());
    }

    /**
     * Matches by alarmNr, not identity, and removes only the first match. When nothing matches,
     * the list is unchanged but the view is still notified and the count re-sent.
     */
    public synchronized void remove(Alarm alarm) {
        Alarm foundAlarm = null;
        for(Alarm am : mAlarmList) {
            if(am.alarmNr.equals(alarm.alarmNr)) {
                foundAlarm = am;
                break;
            }
        }
        if (!mAlarmList.isEmpty() && foundAlarm != null) {
            System.err.println("remove " + foundAlarm.alarmNr);
            mAlarmList.remove(foundAlarm);
        }
        notifyDataSetChanged();
        mSession.setAlarmCount(getItemCount());
    }

    /**
     * Appends without sorting and without notifying the RecyclerView, so only the session count
     * reflects the change at once.
     */
    public void addAll(Vector<Alarm> alarmList) {
        mAlarmList.addAll(alarmList);
        mSession.setAlarmCount(getItemCount());
    }

    public void clear() {
        mAlarmList.clear();
        mSession.setAlarmCount(getItemCount());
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

    /**
     * Holds the row views plus the state the attach and detach callbacks need, since those
     * callbacks receive only the holder and not its alarm.
     */
    public static class ViewHolderName extends RecyclerView.ViewHolder {
        public TextView alarmtime;
        public TextView alarminfo;
        public TextView personssn;
        public TextView alarmtype;
        public View verticalSeperator;
        public ImageView alarmimage;

        /**
         * Set during binding: 2 for exclusive and high, 3 for normal, 4 for low. It starts at 3,
         * so an unbound holder never animates.
         */
        public int priority;
        public boolean alarmHandled;

        public AlarmImageAnimation mAlarmImageAnimation;

        public ViewHolderName(View itemView) {
            super(itemView);

            alarmtime = (TextView)itemView.findViewById(R.id.alarmtime);
            alarminfo = (TextView)itemView.findViewById(R.id.alarminfo);
            personssn = (TextView)itemView.findViewById(R.id.personssn);
            alarmtype = (TextView)itemView.findViewById(R.id.alarmtype);
            verticalSeperator = itemView.findViewById(R.id.verticalSeperator);
            alarmimage = (ImageView)itemView.findViewById(R.id.alarmimage);
            priority = 3;
            mAlarmImageAnimation = null;
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolderName holder) {
        super.onViewDetachedFromWindow(holder);
        // Only priority 2 holders ever start an animation, so only they need clearing when they
        // leave the window.
        if(holder.priority == 2 && holder.mAlarmImageAnimation != null) {
            holder.mAlarmImageAnimation.clearImageAnimation();
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolderName holder) {
        super.onViewAttachedToWindow(holder);
        // RecyclerView binds a holder before attaching it, so these fields describe the alarm just
        // bound. An unhandled priority 2 row restarts its animation on every attach, reusing the
        // animation object after the first.
        if(!holder.alarmHandled && holder.priority == 2) {
            if (holder.mAlarmImageAnimation == null) {
                holder.mAlarmImageAnimation = new AlarmImageAnimation(holder.alarmimage);
            }
            holder.mAlarmImageAnimation.startImageAnimation();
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
                        if(mItemClickListener != null) {
                            // Reports the position captured at bind time, not the holder's current
                            // adapter position.
                            mItemClickListener.onItemClick(v, position);
                        }
                    }
                });
                setAlarmInfo(holder, alarm);
                setAlaramImage(holder, alarm);
            }
        }
    }

    private void setAlarmInfo(ViewHolderName holder, Alarm alarm) {
        // mutate gives this separator its own drawable state, so recoloring it leaves other views
        // sharing the background alone. The background must be a GradientDrawable and alarmColor a
        // string Color.parseColor accepts, or this throws.
        if(holder.verticalSeperator != null) {
            ((GradientDrawable)holder.verticalSeperator.getBackground().mutate()).setColor(Color.parseColor(alarm.alarmColor));
        }
        if(holder.alarmtime != null) {
            holder.alarmtime.setText(CalendarUtil.getRelativeTime(alarm.getTimeRegistered(), mNow));
        }

        if(holder.alarminfo != null) {
            // A name of zero or one character falls back to the alarm code; e.g. a name of "A"
            // shows alarmCode instead.
            if(alarm.consumer != null && alarm.consumer.getName() != null && alarm.consumer.getName().length() > 1) {
                holder.alarminfo.setText(alarm.consumer.getName());
            } else {
                holder.alarminfo.setText(alarm.alarmCode);
            }
        }

        if(holder.alarmtype != null) {
            holder.alarmtype.setText(alarm.description);
        }

        if(holder.personssn != null) {
            if(alarm.consumer != null && !TextUtils.isEmpty(alarm.consumer.ssn)) {
                holder.personssn.setText(alarm.consumer.ssn);
            } else {
                holder.personssn.setText("");
            }
        }

        // Any status other than exactly Unhandled counts as handled, which keeps the next attach
        // from animating.
        holder.alarmHandled = !alarm.status.equals("Unhandled");
    }

    private void setAlaramImage(ViewHolderName holder, Alarm alarm) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.alarmtime.getLayoutParams();

        switch(alarm.priority) {
            case Alarm.PRIORITY_EXCLUSIVE :
                holder.priority = 2;
                holder.alarmimage.setImageDrawable(holder.alarmimage.getResources().getDrawable(R.drawable.ic_larm_high));
                holder.alarmimage.setVisibility(View.VISIBLE);
                holder.alarmtime.setLayoutParams(params);
                break;
            case Alarm.PRIORITY_HIGH :
                holder.priority = 2;
                holder.alarmimage.setImageDrawable(holder.alarmimage.getResources().getDrawable(R.drawable.ic_larm_high));
                holder.alarmimage.setVisibility(View.VISIBLE);
                holder.alarmtime.setLayoutParams(params);
                break;
            case Alarm.PRIORITY_NORMAL :
                holder.priority = 3;
                holder.alarmimage.setVisibility(View.GONE);
                holder.alarmtime.setLayoutParams(params);
                break;
            case Alarm.PRIORITY_LOW :
                holder.priority = 4;
                holder.alarmimage.setVisibility(View.GONE);
                holder.alarmtime.setLayoutParams(params);
                break;
            // Other priority values leave the holder's priority and image visibility as the
            // recycled holder last had them.
            default :
                break;
        }
    }

    @Override
    public ViewHolderName onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.alarm_list_cardview, viewGroup, false);

        return new ViewHolderName(itemView);
    }
}

/*
 * Shows the session's active alarm and walks the user through a presence step, an optional reason
 * step, an optional action step and an acknowledge step, then signs the alarm. onCreate binds the
 * step rows and calls initView, which reads session().getActiveAlarm(), drops steps hidden by
 * settings, registers the alarm and alarm-count observers and draws the current step. The main
 * button or a matching NFC tag calls updateAlarmState, which either moves to the next enabled step
 * or opens the reason or service dialog. Those dialogs write into fields of the shared Alarm and
 * redraw through updateUiState. Alarm status changes are posted to the UI thread, where
 * handleAlarmStatusChange may place a call, show AlarmDialogs or queue a delayed timeout message.
 */
package se.dravavia.tesmobile.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.BaseActivity;
import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.TesListItem;
import se.dravavia.tesmobile.dialogs.AlarmDialogs;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.tag.Nfc;
import se.dravavia.tesmobile.tag.NfcIntentHandler;

public class AlarmActivity extends BaseActivity implements View.OnClickListener, AlarmDialogs.AlarmDialogListener {
    /**
     * Passed to Vibrator.vibrate in onNewIntent when a scanned tag matches the alarm's consumer
     * and the step can advance.
     */
    private static final int RFID_FEEDBACK_VIBRATION_TIME_MS = 200;
    private View mActionLayout;
    private View mReasonLayout;
    private TextView mCancelButton;
    private TextView mAlarmButton;
    private Alarm mAlarm;
    private Vibrator mVibrator;
    private ImageView mReasonImageView;
    /**
     * The message what-code queued when waiting for an incoming call. It is removed on
     * CallAnswered or CallFailed, so the timeout dialog only appears if neither status arrives
     * first.
     */
    private static final int MSG_DIALOG_WAITING_FOR_INCOMING_CALL = 100;
    /**
     * Registered in initView and removed in onDestroy. Only registered when an active alarm
     * exists.
     */
    private Alarm.AlarmObserver alarmObserver = new ActivityAlarmObserver();
    /**
     * Keeps the activity only through a WeakReference, so a delayed message that fires after the
     * activity is gone does nothing.
     */
    private final MyAlarmHandler mHandler = new MyAlarmHandler(this);
    /**
     * Adds each service at most once, using Service.equals through contains. If performedServices
     * is null, nothing is stored. This is synchronized on the activity together with
     * removedPerformedService.
     */
    private synchronized void addPerformedService(Service theService) {
        if (mAlarm.performedServices != null && !mAlarm.performedServices.contains(theService)) {
            mAlarm.performedServices.add(theService);
        }
    }

    /**
     * The counterpart of addPerformedService: removes the service only if the list exists and
     * holds an equal element.
     */
    private synchronized void removedPerformedService(Service theService) {
        if (mAlarm.performedServices != null && mAlarm.performedServices.contains(theService)) {
            mAlarm.performedServices.remove(theService);
        }
    }

    private TextView mAlarmCountView;
    private ImageView mActionImageView;
    private ImageView mPresenceImageView;
    private TextView mAlarmType;
    private ImageView mAlarmIcon;
    private TextView mRoomNumber;
    private TextView mSSN;
    private View mPresenceLayout;
    private View mAcknowledgeLayout;
    private TextView mAcknowledgeTextView;
    /**
     * The step rows in display order. updateUiElements recolours only these, so rows that initView
     * removes for hidden steps are never touched again.
     */
    private Vector<View> mViews;
    private TextView mDepartment;
    private TextView mName;
    private TextView mReasonTextView;
    private TextView mActionTextView;
    private TextView mPresenceTextView;
    private NfcIntentHandler mNfcIntentHandler;
    private Nfc mNfc;
    /**
     * Set in onResume and cleared in onPause. MyAlarmHandler reads it to decide whether the
     * timeout dialog may be shown.
     */
    private boolean isActivityVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.err.println("ALARM ACTIVITY ONCREATE");
        setActionBarIcon(R.drawable.ic_ab_back_dark);

        setBackgroundColor(getResources().getColor(R.color.transparent));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The list must exist before initView, because initView removes hidden rows from it.
        mViews = new Vector<View>();
        mAlarmType = (TextView) findViewById(R.id.alarmtype);
        mAlarmIcon = (ImageView) findViewById(R.id.alarmicon);
        mRoomNumber = (TextView) findViewById(R.id.roomnumber);
        mDepartment = (TextView) findViewById(R.id.department);
        mName = (TextView) findViewById(R.id.name);
        mSSN = (TextView) findViewById(R.id.ssn);
        mAlarmButton = (TextView) findViewById(R.id.button);
        mCancelButton = (TextView) findViewById(R.id.cancel);

        mReasonLayout = findViewById(R.id.reason);
        mActionLayout = findViewById(R.id.action);

        mReasonLayout.setOnClickListener(this);
        mActionLayout.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mAlarmButton.setOnClickListener(this);


        // Each step row uses the same child ids, text and check, so the same id lookups are
        // repeated inside each row layout.
        mPresenceLayout = findViewById(R.id.presence);
        mPresenceTextView = (TextView) mPresenceLayout.findViewById(R.id.text);
        mPresenceTextView.setText(getString(R.string.alarm_presence));
        mPresenceImageView = (ImageView) mPresenceLayout.findViewById(R.id.check);

        mAcknowledgeLayout = findViewById(R.id.acknowledge);
        mAcknowledgeTextView = (TextView) mAcknowledgeLayout.findViewById(R.id.text);
        mAcknowledgeTextView.setText(getString(R.string.alarm_acknowledge));

        mReasonTextView = (TextView) mReasonLayout.findViewById(R.id.text);
        mReasonTextView.setText(getString(R.string.alarm_reason));
        mReasonImageView = (ImageView) mReasonLayout.findViewById(R.id.check);

        mActionTextView = (TextView) mActionLayout.findViewById(R.id.text);
        mActionTextView.setText(getString(R.string.alarm_action));
        mActionImageView = (ImageView) mActionLayout.findViewById(R.id.check);

        // Added in step order. initView may later remove the reason and action rows.
        mViews.add(mPresenceLayout);
        mViews.add(mReasonLayout);
        mViews.add(mActionLayout);
        mViews.add(mAcknowledgeLayout);

        // Runs only after every view field above is bound, because updateUiState and
        // updateUiElements dereference them.
        initView();

        // The NFC helpers are created here and used from onResume and onNewIntent, so both depend
        // on onCreate having finished.
        mNfc = new Nfc(this);
        mNfcIntentHandler = new NfcIntentHandler(this, NfcIntentHandler.INTENT_ALARM_ACTIVITY);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.err.println("ALARM ACTIVITY ONRESUME");
        mNfcIntentHandler.enableForeground();
        // Set to true on every resume but reset to false only in onDestroy. The flag therefore
        // stays true while the activity is paused.
        session().getAlarmController().setStopSoundAlert(true);
        isActivityVisible = true;
        // Cleared only in onDestroy, not in onPause, so the session sees the screen as visible
        // until it is destroyed.
        session().setAlarmActivityVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops foreground NFC dispatch, so tag intents reach onNewIntent only between onResume
        // and onPause.
        mNfcIntentHandler.disableForeground();
        isActivityVisible = false;
        if (mAlarm != null) {
            // Saves the alarm on each pause, so the step, reason and service choices held on the
            // shared Alarm are passed to Alarm.store.
            mAlarm.store();
        }
    }

    /**
     * With no active alarm, mAlarm stays null and nothing is filled in. No observer is registered,
     * and the click and NFC handlers then do nothing for the steps.
     */
    private void initView() {
        //Fill all the field
        mAlarm =  session().getActiveAlarm();
        if (mAlarm != null) {
            // A hidden step is both set to GONE and removed from mViews. updateAlarmState and the
            // reason dialog consult the same settings, so they skip that step.
            if (!session().getSettings().showAlarmAction()) {
                mActionLayout.setVisibility(View.GONE);
                mViews.remove(mActionLayout);
            }
            if (!session().getSettings().showAlarmReason()) {
                mReasonLayout.setVisibility(View.GONE);
                mViews.remove(mReasonLayout);
            }

            // Passes the stored state as the new state, so prevState equals newState and
            // updateUiElements restores the checkmarks of the steps before it. For example,
            // reopening at the action step shows the presence check, plus the reason check if that
            // step is enabled.
            updateUiState(mAlarm.alarmState);
            mAlarm.addAlarmObserver(alarmObserver);
            session().addAlarmCountObserver(mObserver);
            // An empty oldStatus makes this act on the alarm's current status when the screen
            // opens. For example, an alarm already "Assigned" starts its callback handling at
            // once.
            handleAlarmStatusChange(mAlarm, "");

            mAlarmType.setText((mAlarm.description));
            // The name falls back from the consumer's name to alarmCode. If both are empty, the
            // info block is made INVISIBLE, while the SSN is still set or blanked.
            if (null != mAlarm.consumer) {
                findViewById(R.id.infolayout).setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mAlarm.consumer.getName())) {
                    mName.setText(mAlarm.consumer.getName());
                } else if (!TextUtils.isEmpty(mAlarm.alarmCode)) {
                    mName.setText(mAlarm.alarmCode);
                } else  {
                    findViewById(R.id.infolayout).setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(mAlarm.consumer.ssn)) {
                    mSSN.setText(mAlarm.consumer.ssn);
                } else {
                    mSSN.setText("");
                }
            }
            setDrawable(mAlarm);
        }
    }

    /**
     * Starts from the high-priority icon, so EXCLUSIVE, HIGH and any priority not listed all show
     * it. NORMAL and LOW get their own icons.
     */
    private void setDrawable(Alarm alarm) {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_larm_high);
        switch (alarm.priority) {
            case Alarm.PRIORITY_EXCLUSIVE:
            case Alarm.PRIORITY_HIGH:
                drawable = getResources().getDrawable(R.drawable.ic_larm_high);
                break;
            case Alarm.PRIORITY_NORMAL:
                drawable = getResources().getDrawable(R.drawable.ic_larm_medium);
                break;
            case Alarm.PRIORITY_LOW:
                drawable = getResources().getDrawable(R.drawable.ic_larm_low);
                break;
        }
        mAlarmIcon.setBackground(drawable);
    }

    /**
     * Reads prevState before overwriting alarmState, because updateUiElements needs both values.
     * Equal values mean a redraw of the same step rather than a move forward.
     */
    private void updateUiState(int newState) {
        int prevState = mAlarm.alarmState;
        mAlarm.alarmState = newState;
        switch (mAlarm.alarmState) {
            case Alarm.STATE_PRESENCE: {
                //Wait for RFID scan
                updateUiElements(mPresenceLayout, -1);
                mAlarmButton.setText(getString(R.string.alarm_presence).toUpperCase());
                break;
            }
            case Alarm.STATE_REASON: {
                updateUiElements(mReasonLayout, prevState);
                mAlarmButton.setText(getString(R.string.alarm_reason).toUpperCase());
                break;
            }
            case Alarm.STATE_ACTION: {
                updateUiElements(mActionLayout, prevState);
                mAlarmButton.setText(getString(R.string.alarm_action).toUpperCase());
                break;
            }
            case Alarm.STATE_ACKNOWLEDGE: {
                updateUiElements(mAcknowledgeLayout, prevState);
                mAlarmButton.setText(getString(R.string.alarm_acknowledge).toUpperCase());
                break;
            }
            default:
                break;
        }

        // The cancel button is hidden once the alarm has left the presence step. Nothing here
        // makes it visible again.
        if (mAlarm.alarmState != Alarm.STATE_PRESENCE) {
            mCancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights the row of the current step and greys the rest. It then shows checkmarks based on
     * prevState. When moving forward, the check goes on the step just left: reason to action ticks
     * reason. When prevState equals the current state, which happens on redraw, every earlier
     * enabled step is ticked instead.
     */
    private void updateUiElements(View viewToUpdate, int prevState) {
        int textColorInactive = getResources().getColor(R.color.v4_text_secondary_color);
        int textColorActive = getResources().getColor(R.color.v4_text_color);
        for (View currView : mViews) {
            // Assumes every row in mViews has a TextView with id text.
            TextView textView = (TextView) currView.findViewById(R.id.text);
            if (currView.equals(viewToUpdate)) {
                textView.setTextColor(textColorActive);
            } else {
                textView.setTextColor(textColorInactive);
            }
        }
        switch(prevState) {
            case Alarm.STATE_PRESENCE: {
                mPresenceImageView.setVisibility(View.VISIBLE);
                break;
            }
            case Alarm.STATE_REASON: {
                // Equal states happen on a redraw, such as initView or the reason dialog
                // re-rendering without advancing. In that case only the steps before reason, here
                // presence, are ticked.
                if (prevState == mAlarm.alarmState) {
                    mPresenceImageView.setVisibility(View.VISIBLE);
                } else {
                    mReasonImageView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case Alarm.STATE_ACTION: {
                if (prevState == mAlarm.alarmState) {
                    mPresenceImageView.setVisibility(View.VISIBLE);
                    if (session().getSettings().showAlarmReason()) {
                        mReasonImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mActionImageView.setVisibility(View.VISIBLE);
                }
            break;
            }
            // Moving into acknowledge ticks the step just left through that step's own case. This
            // case only handles a redraw, ticking presence and each enabled optional step.
            case Alarm.STATE_ACKNOWLEDGE: {
                if (prevState == mAlarm.alarmState) {
                    mPresenceImageView.setVisibility(View.VISIBLE);
                    if (session().getSettings().showAlarmReason()) {
                        mReasonImageView.setVisibility(View.VISIBLE);
                    }
                    if (session().getSettings().showAlarmAction()) {
                        mActionImageView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles the main button and a matching tag scan. From presence it jumps to the first enabled
     * later step. At reason or action it only opens the matching dialog, which does the advancing.
     * At acknowledge it signs and closes.
     */
    private void updateAlarmState() {
        if (mAlarm == null) {
            return;
        }
        switch (mAlarm.alarmState) {
            case Alarm.STATE_PRESENCE:
                if (session().getSettings().showAlarmReason()) {
                    updateUiState(Alarm.STATE_REASON);
                } else if (session().getSettings().showAlarmAction()) {
                    updateUiState(Alarm.STATE_ACTION);
                } else {
                    updateUiState(Alarm.STATE_ACKNOWLEDGE);
                }
                break;
            case Alarm.STATE_REASON:
                showResonListDialog(session().getAlarmController().getReasonList());
                break;
            case Alarm.STATE_ACTION:
                showServiceListDialog(session().getVisitHandler().getServiceList());
                break;
            case Alarm.STATE_ACKNOWLEDGE:
                if (mAlarm != null) {
                    // Signs with whatever reasonId and reasonText the Alarm holds. These are set
                    // by the reason dialog; if that step is hidden, they keep the values the Alarm
                    // already carries.
                    mAlarm.signAlarm(mAlarm.reasonId, session(), mAlarm.reasonText);
                    // The active alarm is cleared after finish is requested. onDestroy later
                    // removes this activity's observers.
                    finish();
                    session().setActiveAlarm(null);
                }
                break;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.alarm_layout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_menu, menu);
        MenuItem notificationItem = menu.findItem(R.id.menu_alarm);
        // Replaces the menu item with a custom badge view. Tapping the badge just finishes this
        // screen.
        MenuItemCompat.setActionView(notificationItem, R.layout.alarm_action_bar_notification);
        View alarmView = MenuItemCompat.getActionView(notificationItem);
        alarmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mAlarmCountView = (TextView)alarmView.findViewById(R.id.alarmcount);
        ImageView alarmImage = (ImageView) alarmView.findViewById(R.id.alarmicon);
        Drawable alarmDrawable = getResources().getDrawable(R.drawable.ic_larm);
        alarmImage.setImageDrawable(alarmDrawable);
        // mAlarmCountView is null until this point, so count changes reported earlier are dropped
        // by updateAlarmCount. This call then shows the current count.
        updateAlarmCount(session().getAlarmCount());
        return true;
    }

    /**
     * Registered in initView only when there is an alarm, and removed in onDestroy.
     */
    private Session.AlarmCountObserver mObserver = new Session.AlarmCountObserver() {

        @Override
        public void alarmCountChanged(final int count) {
            updateAlarmCount(count);
        }
    };

    /**
     * May be called from a thread other than the UI thread, so the view change is posted with
     * runOnUiThread. A count of zero hides the badge; any other value, for example 3, shows "3".
     */
    public void updateAlarmCount(final int alarmCount) {
        if(mAlarmCountView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (alarmCount == 0) {
                        mAlarmCountView.setVisibility(View.INVISIBLE);
                    } else {
                        mAlarmCountView.setVisibility(View.VISIBLE);
                        mAlarmCountView.setText(Integer.toString(alarmCount));
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {
        // Undoes the session flags and observer registrations made in onResume and initView.
        super.onDestroy();
        session().setAlarmActivityVisible(false);
        session().getAlarmController().setStopSoundAlert(false);
        session().removeAlarmCountObserver(mObserver);
        if (mAlarm != null) {
            mAlarm.removeAlarmObserver(alarmObserver);
        }
    }

    /**
     * Dispatches on the alarm's status string. The statuses CallFinished and Completed are
     * recognized but cause no action.
     */
    private void handleAlarmStatusChange(Alarm alarm, String oldStatus) {
        EventLog.add("AlarmActivity: handleAlarmStatusChange: " + alarm.status +
                " previousStatus: " + oldStatus);
        if ("Assigned".equals(alarm.status)) {

            //on new alarm:
            // 1. start call back to patient (if applicable)
            session().getAlarmController().setAlarmHandled(true);
            // When both flags are true, a call is placed straight to callbackNumber through
            // ACTION_CALL. An empty number shows AlarmDialogs id 4 instead.
            if (alarm.IPACSenabled && alarm.isVoiceAlarm()) {
                if (alarm.callbackNumber.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + alarm.callbackNumber));
                    startActivity(intent);
                } else {
                    dialogShow(4);
                }
            } else {
                System.err.println(alarm.alarmCode + " alarm ipacs " + alarm.IPACSenabled + " alarm isvoice "+alarm.isVoiceAlarm());
                if (alarm.isVoiceAlarm()) {
                    // wait for the incoming call, with a timeout
                    dialogShow(2);
                    // The delay is incomingCallTimeout seconds converted to milliseconds. For
                    // example, 30 becomes 30000 ms, after which MyAlarmHandler may show dialog id
                    // 5.
                    Message msg = mHandler.obtainMessage(MSG_DIALOG_WAITING_FOR_INCOMING_CALL);
                    int dialogTimeoutMillis = session().getSettings().incomingCallTimeout * 1000;
                    mHandler.sendMessageDelayed(msg, dialogTimeoutMillis);
                }
            }
        } else if ("CallAnswered".equals(alarm.status)) {
            // remove "Waiting for call" message
            mHandler.removeMessages(MSG_DIALOG_WAITING_FOR_INCOMING_CALL);

            // this only applies if it is a voice alarm
            if(alarm.isVoiceAlarm()) {
                try {
                    // Only the tracked dialog fragment is dismissed. Any failure is printed and
                    // ignored.
                    dialogDismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("CallFinished".equals(alarm.status)) {

        } else if ("CallFailed".equals(alarm.status)) {

            // remove "Waiting for call" message
            mHandler.removeMessages(MSG_DIALOG_WAITING_FOR_INCOMING_CALL);

            // Dialog id 1 replaces whatever AlarmDialogs fragment is currently tracked.
            dialogShow(1);
        } else if ("Completed".equals(alarm.status)) {
        }
    }

    //Some dialogs require user Action
    public void dialogShow(int id) {
        // Dismissing first keeps a single tracked fragment, since mDialogFragment only ever points
        // to the latest one shown under the tag "alarmdialog".
        dialogDismiss();
        mDialogFragment = AlarmDialogs.newInstance(id);
        mDialogFragment.show(getSupportFragmentManager(), "alarmdialog");
    }

    /**
     * Exceptions from dismiss are swallowed. mDialogFragment keeps its reference afterwards, so a
     * later call may try to dismiss the same fragment again.
     */
    private void dialogDismiss() {
        if (mDialogFragment != null) {
            try {
                mDialogFragment.dismiss();
            } catch (Exception e) {
            }
        }
    }

    private DialogFragment mDialogFragment;


    /**
     * Choosing a row stores the reason on the Alarm. The step only advances, to action or to
     * acknowledge depending on settings, when the dialog was opened at the reason step. Opened
     * from a later step via the reason row, it only replaces the reason and redraws. Cancel
     * changes nothing, and because the dialog is not cancelable, back or an outside tap cannot
     * close it.
     */
    private void showResonListDialog(final Vector<TesListItem> theReasonList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ReasonListAdapter adapter = new ReasonListAdapter(this, theReasonList);
        builder.setTitle(getString(R.string.title_acknowledge_options))
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TesListItem reason = theReasonList.get(i);
                        if (mAlarm != null) {
                            mAlarm.reasonId = reason.itemId;
                            mAlarm.reasonText = reason.itemText;

                            if (mAlarm.alarmState == Alarm.STATE_REASON) {
                                if (session().getSettings().showAlarmAction()) {
                                    mAlarm.alarmState = Alarm.STATE_ACTION;
                                } else {
                                    mAlarm.alarmState = Alarm.STATE_ACKNOWLEDGE;
                                }
                            }
                            // If the state did not change, this is a redraw with equal states, so
                            // the checkmarks of earlier steps are re-shown.
                            updateUiState(mAlarm.alarmState);
                        }
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Each row is a simple_list_item whose root view is cast directly to TextView.
     */
    private class ReasonListAdapter  extends ArrayAdapter<TesListItem> {
        TesListItemViewHolder holderName;
        private Vector<TesListItem> items;

        public ReasonListAdapter(Context context, Vector<TesListItem> theItems) {
            super(context, R.layout.simple_list_item, theItems);
            items = theItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TesListItem reason = items.get(position);
            // A recycled row is reused only when its tag equals the holder this adapter last
            // assigned. Otherwise a new row is inflated and given a new holder.
            if (convertView != null && convertView.getTag().equals(holderName)) {
                holderName = (TesListItemViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater =
                        (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.simple_list_item, null);

                holderName = new TesListItemViewHolder();
                holderName.itemText = (TextView) convertView;
                convertView.setTag(holderName);
            }
            if (holderName.itemText != null)
                holderName.itemText.setText(reason.itemText);

            return convertView;
        }
    }

    private static class TesListItemViewHolder {
        public TextView itemText;
    }

    /**
     * Multi-choice list of services. Rows are pre-checked from performedServices using indexOf, so
     * matching relies on Service equality. OK moves from state 2 to state 3 whatever is ticked.
     */
    private void showServiceListDialog(final ArrayList<Service> theServiceList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The adapter receives the same performedServices Vector that the item click listener
        // edits, so redrawn rows reflect ticks made in this dialog.
        ServiceListAdapter adapter = new ServiceListAdapter(this, theServiceList, mAlarm.performedServices);
        builder.setTitle(getString(R.string.title_action_options))
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mAlarm.alarmState == Alarm.STATE_ACTION) {
                            mAlarm.alarmState = Alarm.STATE_ACKNOWLEDGE;
                        }
                        updateUiState(mAlarm.alarmState);
                        dialogInterface.dismiss();
                    }
                })
                        //Do not set a onclick listener here - else it will be dismissed
                .setAdapter(adapter, null)
                .setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
        // Choice mode and the click listener are set on the dialog's ListView after show(). Taps
        // therefore toggle checks through the listener below without closing the dialog.
        ListView list = dialog.getListView();
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(listener);
        // Pre-checking matches services with indexOf, which uses Service.equals. A performed
        // service that is missing from the current list is skipped.
        for (Service currService : mAlarm.performedServices) {
            int pos = theServiceList.indexOf(currService);
            if (pos != -1) {
                list.setItemChecked(pos, true);
            }
        }
    }

    /**
     * The ListView has already toggled the row by the time this runs, so isChecked is the new
     * state. Changes go into performedServices at once, and Cancel does not undo them.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            CheckedTextView text = (CheckedTextView) view;
            Service clickedService = (Service) adapterView.getItemAtPosition(i);
            if (text.isChecked()) {
                addPerformedService(clickedService);
            } else {
                removedPerformedService(clickedService);
            }
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        // Only ACTION_TECH_DISCOVERED intents are handled. The scan advances the alarm only if the
        // consumer's rfid matches case-insensitively, for example "ABC" against "abc", and the
        // alarm is at presence or acknowledge. At those two steps a tag therefore moves past
        // presence or signs the alarm.
        String action = intent.getAction();
        if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)){
            ServiceConsumer sc = mNfc.GetServiceConsumer(intent);
            if (sc != null) {
                if (mAlarm != null && mAlarm.consumer != null && mAlarm.consumer.rfid != null &&
                        mAlarm.consumer.rfid.toLowerCase().equals(sc.rfid.toLowerCase()) &&
                        (mAlarm.alarmState == Alarm.STATE_PRESENCE || mAlarm.alarmState == Alarm.STATE_ACKNOWLEDGE)) {
                    mVibrator.vibrate(RFID_FEEDBACK_VIBRATION_TIME_MS);
                    updateAlarmState();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The reason row opens its dialog at any step after presence. The action row opens the
        // service dialog at every step except action, where the main button opens it instead.
        switch (view.getId()) {
            case R.id.reason:
                if (mAlarm != null && mAlarm.alarmState != Alarm.STATE_PRESENCE) {
                    showResonListDialog(session().getAlarmController().getReasonList());
                }
                break;
            case R.id.action:
                if (mAlarm != null && mAlarm.alarmState != Alarm.STATE_ACTION) {
                    showServiceListDialog(session().getVisitHandler().getServiceList());
                }
                break;
            case R.id.button:
                updateAlarmState();
                break;
            case R.id.cancel:
                // Leaves without signing. Because the cancel button is hidden after presence, this
                // normally happens only at the first step.
                session().setActiveAlarm(null);
                finish();
                break;
        }
    }

    /**
     * Dialog button callbacks from AlarmDialogs are accepted but cause no action here.
     */
    @Override
    public void onPositivButton(int id) {
    }

    @Override
    public void onNegativeButton(int id) {
    }

    /**
     * Status changes are re-posted to the UI thread before handleAlarmStatusChange touches views
     * or dialogs.
     */
    private class ActivityAlarmObserver implements Alarm.AlarmObserver {
        @Override
        public void alarmStatusChanged(final Alarm alarm, final String oldStatus) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleAlarmStatusChange(alarm, oldStatus);
                }
            });
        }
    }

    private static class MyAlarmHandler extends Handler {
        private final WeakReference<AlarmActivity> mActivity;

        public MyAlarmHandler(AlarmActivity activity) {
            mActivity = new WeakReference<AlarmActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AlarmActivity activity =  mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_DIALOG_WAITING_FOR_INCOMING_CALL: {
                        // If the activity is paused when the timeout fires, the dialog is skipped
                        // and the message is not queued again.
                        if (activity.isActivityVisible) {
                            activity.dialogShow(5);
                        }
                    }
                    break;
                    default: {
                        super.handleMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Each row is a CheckedTextView from the checkbox layout. It is ticked when a performed
     * service has the same id.
     */
    private class ServiceListAdapter extends ArrayAdapter<Service> {
        ServiceListItemViewHolder holderName;
        private ArrayList<Service> items;
        private Vector<Service> performedServices;

        public ServiceListAdapter(Context context, ArrayList<Service> theItems, Vector<Service> thePerformedServices) {
            super(context, R.layout.checkbox, theItems);
            items = theItems;
            performedServices = thePerformedServices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Service service = items.get(position);
            // The same reuse rule as ReasonListAdapter: a recycled row is kept only if its tag
            // equals the holder last assigned.
            if (convertView != null && convertView.getTag().equals(holderName)) {
                holderName = (ServiceListItemViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater =
                        (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.checkbox, null);

                holderName = new ServiceListItemViewHolder();
                holderName.itemText = (CheckedTextView) convertView;
                convertView.setTag(holderName);
            }
            if (holderName.itemText != null)
                holderName.itemText.setText(service.name);

            //Check if we have already performed this service
            for (Service currService : performedServices) {
                if(currService.id.equals(service.id)) {
                    holderName.itemText.setChecked(true);
                }
            }
            return convertView;
        }
    }

    private static class ServiceListItemViewHolder {
        public CheckedTextView itemText;
    }

}

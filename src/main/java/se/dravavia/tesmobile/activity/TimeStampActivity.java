/*
 * Records when the session's user starts and stops work, keeping the status and times in the
 * default shared preferences so they outlast the activity. onCreate restores the screen from that
 * stored state. With status START it shows the start time and the time elapsed, and enables only
 * the stop button. With STOP, if the start is under 12 hours old, it shows the end time and the
 * time worked. If a different user was stored, or the 12 hours have passed, it clears the user and
 * status. The click handlers write the new state through updatePreference, refresh the views, then
 * send a RegistrationPost through the session's communicator.
 */
package se.dravavia.tesmobile.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.RegistrationMessage;
import se.dravavia.tesmobile.dm80.RegistrationPost;
import se.dravavia.tesmobile.util.CalendarUtil;

public class TimeStampActivity extends SttMobileLockActivity{

	/**
	 * Preference keys shared by onCreate and the click handlers. WORK_STATUS holds START or STOP,
	 * and the two time keys hold epoch milliseconds written by the Date overload of
	 * updatePreference.
	 */
	public static final String WORK_STATUS = "work_status";
	public static final String START = "start";
	private static final String STOP = "stop";
	private static final String USER = "user";
	private static final String WORK_TIME_START = "time_start";
	private static final String WORK_TIME_STOP = "time_stop";
	private Vibrator mVibrator;
	private SharedPreferences mPrefs;
	private ImageView mStartButton;
	private ImageView mStopButton;
	private Button mCancelButton;
	private TextView mWorkStatus;
	private TextView mDiffText;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timestamp);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mWorkStatus = (TextView) findViewById(R.id.working_status);
		mDiffText = (TextView) findViewById(R.id.diff);
		mStartButton = (ImageView) findViewById(R.id.start_time);
		mStopButton = (ImageView) findViewById(R.id.stop_time);
		mCancelButton = (Button) findViewById(R.id.back);

		String user = mPrefs.getString(USER, "");
		// The stored state counts only for the user who wrote it. Any other user falls to the
		// final else, which clears the user and status.
		if (user.equals(session().getUser().name)) {
			String workStatus = mPrefs.getString(WORK_STATUS, "");
			if (workStatus.equals(START)) {
				long startdate = mPrefs.getLong(WORK_TIME_START, 0);
				String startTime = getFormattedTime(new Date(startdate));
				// The indexes count from the end, so any month text works, e.g. "05 Mar 14:30"
				// gives "14" and "30".
				String startTxt = startTime.substring(startTime.length() - 5, startTime.length() - 3) + ":"
						+ startTime.substring(startTime.length() - 2);
				// The duration is taken from strings reparsed with the yearless pattern, so start
				// and now land in the same default year. The parsed now drops its seconds, and
				// both times use the default time zone.
				DateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
				Date startDate;
				try {
					startDate = formatter.parse(startTime);
					Calendar start = Calendar.getInstance();
					start.setTimeInMillis(startDate.getTime());
					long millis = 0;
					// The trimmed string must match "dd MMM HH:mm", or parse throws ParseException
					// and the duration is skipped.
					String date = CalendarUtil.getDateAndTimeString();
					Date stopDate = formatter.parse(date.trim());
					Calendar now = Calendar.getInstance();
					now.setTimeInMillis(stopDate.getTime());
					// This handles a shift that crosses the new year. With start "31 Dec 22:00"
					// and now "01 Jan 06:00", now parses earlier, gains one year, and the
					// difference becomes 8 hours.
					if (now.before(start)) now.add(Calendar.YEAR, 1);
					millis = now.getTimeInMillis() - start.getTimeInMillis();
					// For example, 93,900,000 ms is 1565 minutes. That gives min 1565 % 60 = 5,
					// hour 26 % 24 = 2 and days 1, shown as "(1 d 2 h 5 m)".
					long min = ((millis / (1000 * 60)) % 60);
					long hour = ((millis / (1000 * 60 * 60)) % 24);
					long days = ((millis / (1000 * 60 * 60 * 24)));
					mWorkStatus.setText(getString(R.string.started) + ": "
							+ startTxt);
					if (days > 0) {
						mDiffText.setText(getText(R.string.duration) + ": ("+ days+" d " +hour+ " h " +min+" m)");
					} else if (hour >0) {
						mDiffText.setText(getText(R.string.duration) + ": ("+ hour+" h "+min+" m)");
					} else {
						mDiffText.setText(getText(R.string.duration) + ": ("+ min+" m)");
					}
					mDiffText.setTextColor(getResources().getColor(R.color.grey3));
					mDiffText.setVisibility(View.VISIBLE);										
				} catch (ParseException e1) {
					e1.printStackTrace();							
				}				
				mWorkStatus.setVisibility(View.VISIBLE);
				
				mStartButton.setEnabled(false);
				mStopButton.setEnabled(true);
			} else if (workStatus.equals(STOP)) {
				long startdate = mPrefs.getLong(WORK_TIME_START, 0);
				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(startdate);
				Calendar now = Calendar.getInstance();

				// The age is measured from the full stored start timestamp, not from the stop
				// time, and uses integer hours. So 11 h 59 m counts as 11 and still shows the
				// finished shift.
				long hours = ((now.getTimeInMillis() - start
						.getTimeInMillis()) / (1000 * 60 * 60));
				if (hours < 12) {
					long startDatestart = mPrefs.getLong(WORK_TIME_START, 0);
					String startTimestart = getFormattedTime(new Date(
							startDatestart));
					long stopTime = mPrefs.getLong(WORK_TIME_STOP, 0);
					String stopTimeStr = getFormattedTime(new Date(stopTime));
					// The HH:mm tail is cut from the end of the formatted string, so the month
					// text length does not matter.
					String stop = stopTimeStr.substring(stopTimeStr.length() - 5, stopTimeStr.length() - 3) + ":"
							+ stopTimeStr.substring(stopTimeStr.length() - 2);
					updateEndWorkTimeStatus(stopTimeStr, startTimestart, stop);
					mWorkStatus.setVisibility(View.VISIBLE);
					mStopButton.setEnabled(false);
					mStartButton.setEnabled(true);
					
				} else {
					// With the status cleared, the next onCreate matches neither branch, so only
					// the start button is enabled.
					updatePreference(USER, "", mPrefs);
					updatePreference(WORK_STATUS, "", mPrefs);
					mStopButton.setEnabled(false);
				}
			}
		} else {
			updatePreference(USER, "", mPrefs);
			updatePreference(WORK_STATUS, "", mPrefs);
			mStopButton.setEnabled(false);
		}

		mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Preferences are committed before the message is sent, so if the send throws, the
				// exception is caught and the local state still reflects the press.
				String startTime = CalendarUtil.getHourMinutes();
				mWorkStatus.setText(getString(R.string.started) + ": "
						+ startTime);
				mVibrator.vibrate(600);
				updatePreference(USER, session().getUser().name, mPrefs);
				updatePreference(WORK_STATUS, START, mPrefs);
				// The same minute-precision Date is stored and sent, so the restored screen and
				// the sent message agree.
				Date startDate = CalendarUtil.getDateWithoutSeconds();
				updatePreference(WORK_TIME_START, startDate, mPrefs);
				mWorkStatus.setVisibility(View.VISIBLE);
				mStartButton.setEnabled(false);
				mStopButton.setEnabled(true);
				mDiffText.setVisibility(View.INVISIBLE);
				
				try {
					RegistrationMessage message = new RegistrationMessage();
					message.eventType = "WORK_START";
					message.visitStartTime = startDate;
					message.teamID = session().getUser().teamId;
					message.personellID = session().getPersonnelId();

					RegistrationPost post = new RegistrationPost(message);
					session().getDm80ClientsCommunicator().send(post);							
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});

		mStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String stopTime = CalendarUtil.getHourMinutes();
				// A repeat index of -1 plays the pattern once without looping.
				mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
				updatePreference(USER, session().getUser().name, mPrefs);
				updatePreference(WORK_STATUS, STOP, mPrefs);				
				Date enddate = CalendarUtil.getDateWithoutSeconds();
				updatePreference(WORK_TIME_STOP, enddate, mPrefs);
				mWorkStatus.setVisibility(View.VISIBLE);
				mStopButton.setEnabled(false);
				mStartButton.setEnabled(true);
				
				// If no start was ever stored, this reads 0, so the epoch is used as the start
				// time.
				long work_time_start = mPrefs.getLong(WORK_TIME_START, 0);
				// The arguments are the full formatted end, the full formatted start, and the
				// HH:mm text to display.
				updateEndWorkTimeStatus(getFormattedTime(enddate), 
						getFormattedTime(new Date(work_time_start)),stopTime);
				try {
					DateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
					Date startDate = new Date(work_time_start);

					RegistrationMessage message = new RegistrationMessage();
					message.eventType = "WORK_STOP";
					message.visitStartTime = startDate;
					message.visitStopTime = enddate;
					message.teamID = session().getUser().teamId;
					message.personellID = session().getPersonnelId();										

					RegistrationPost post = new RegistrationPost(message);
					session().getDm80ClientsCommunicator().send(post);							
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * commit writes synchronously; its boolean result is ignored.
	 */
	private void updatePreference(String Key, String value,
			SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(Key, value);
		editor.commit();
	}

	/**
	 * The Date is stored as getTime() milliseconds. Readers use getLong with a default of 0.
	 */
	private void updatePreference(String Key, Date value,
			SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(Key, value.getTime());
		editor.commit();
	}

	/**
	 * This uses the same parse, year-wrap and day/hour/minute split as the running-shift case in
	 * onCreate. It differs only in the "ended" label and the black text, where the running shift
	 * uses grey3.
	 */
	private void updateEndWorkTimeStatus(String stopTime, String startTime, String stop) {
		try {
			DateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
			Date stopDate = formatter.parse(stopTime);
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(stopDate.getTime());
			Calendar start = Calendar.getInstance();
			Date startDate = formatter.parse(startTime);
			start.setTimeInMillis(startDate.getTime());
			if (now.before(start)) now.add(Calendar.YEAR, 1);
			long millis = now.getTimeInMillis() - start.getTimeInMillis();
			long min = ((millis / (1000 * 60)) % 60);
			long hour = ((millis / (1000 * 60 * 60)) % 24);
			long days = ((millis / (1000 * 60 * 60 * 24)));
			mWorkStatus.setText(getString(R.string.ended) + ": " + stop);
			if (days > 0) {
				mDiffText.setText(getText(R.string.duration) + ": ("+ days+" d " +hour+ " h " +min+" m)");
			} else if (hour >0) {
				mDiffText.setText(getText(R.string.duration) + ": ("+ hour+" h "+min+" m)");
			} else {
				mDiffText.setText(getText(R.string.duration) + ": ("+ min+" m)");
			}
			mDiffText.setTextColor(getResources().getColor(R.color.black));						
			mDiffText.setVisibility(View.VISIBLE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new formatter in the default locale and time zone. The output therefore
	 * matches the "dd MMM HH:mm" parsers used elsewhere in this class.
	 */
	public static String getFormattedTime(Date dt) {
		final SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm");
		return format.format(dt);
	}
}

/*
 * Checks the time stamp screen: start posts a WORK_START registration and leaves only stop
 * enabled, and stop posts WORK_STOP and enables start again. The running shift shows again when
 * the screen is reopened, and the started time is readable in a Swedish locale. open starts the
 * activity, runs pending work and returns it.
 */
package se.dravavia.tesmobile.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;

/** Stamping in and out on TimeStampActivity posts the work start and stop to the DM80. */
public class TimeStampJobTest extends AppTestBase {

	private TimeStampActivity open() {
		host.app.startActivity(new Intent(host.app, TimeStampActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.serve();
		return (TimeStampActivity) host.top();
	}

	@Test
	public void startAndStopPostTheWorkRegistrations() {
		login("anna", "anna123", 0);
		TimeStampActivity stamps = open();
		// With no shift running, only start can be pressed.
		assertFalse(stamps.findViewById(R.id.stop_time).isEnabled());

		stamps.findViewById(R.id.start_time).performClick();
		// StartTime is matched only as a prefix because its value is the time of the click.
		assertTrue(serverSaid("post Registration from anna: EventType=WORK_START PersonnelID=P100 TeamID=T1 StartTime="));
		stamps.findViewById(R.id.back).performClick();
		host.serve();

		// The screen opened again shows the running shift of the same user.
		stamps = open();
		// Reopened, the screen shows the start of the shift that is still running.
		assertTrue(host.screen(), host.screen().contains(stamps.getString(R.string.started) + ": "));
		assertFalse(stamps.findViewById(R.id.start_time).isEnabled());
		stamps.findViewById(R.id.stop_time).performClick();
		assertTrue(serverSaid("EventType=WORK_STOP PersonnelID=P100 TeamID=T1 StartTime="));
		assertTrue(host.screen(), host.screen().contains(stamps.getString(R.string.ended) + ": "));
		assertTrue(stamps.findViewById(R.id.start_time).isEnabled());
	}

	@Test
	public void theStartedTimeShowsWhereMonthNamesAreNotThreeLetters() {
		login("anna", "anna123", 0);
		TimeStampActivity stamps = open();
		stamps.findViewById(R.id.start_time).performClick();
		stamps.findViewById(R.id.back).performClick();
		host.serve();
		Calendar start = Calendar.getInstance();
		start.set(2024, Calendar.MARCH, 5, 14, 30, 0);
		// The stored start is replaced with 14:30 on a fixed day; commit writes it before the
		// screen is reopened and reads it.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong("time_start", start.getTimeInMillis()).commit();

		Locale locale = Locale.getDefault();
		// Swedish month names are not all three letters long; the old locale is put back in
		// finally so later tests keep it.
		Locale.setDefault(new Locale("sv", "SE"));
		try {
			stamps = open();
			// Only the time of day is checked, not the date part.
			assertTrue(host.screen(), host.screen().contains(stamps.getString(R.string.started) + ": 14:30"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}

package se.dravavia.tesmobile.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;

/** The display preferences: planned times shown or not, action list sorted by subtype or not. */
public class ApplicationPreferencesJobTest extends AppTestBase {

	@Test
	public void theDisplayChoicesTakeEffectAndLastToTheNextStart() {
		host.app.startActivity(new Intent(host.app, ApplicationPreferences.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.serve();
		ApplicationPreferences prefs = (ApplicationPreferences) host.top();
		assertTrue(host.screen(), host.screen().contains(prefs.getString(R.string.customise)));

		// Tapping the two rows: times off, sorting on.
		shadowOf(prefs.getListView()).performItemClick(0);
		shadowOf(prefs.getListView()).performItemClick(1);
		assertTrue(Session.REMOVE_TIME_FROM_PLANNED_VISIT);
		assertTrue(Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE);
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertFalse(stored.getBoolean(ApplicationPreferences.KEY_SHOW_PLANNED_TIME, true));

		// A new process starts with the defaults; the session reads the choices back.
		Session.REMOVE_TIME_FROM_PLANNED_VISIT = false;
		Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = false;
		host.restart();
		assertTrue(host.waitFor(5000, () -> Session.REMOVE_TIME_FROM_PLANNED_VISIT && Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE));
	}
}

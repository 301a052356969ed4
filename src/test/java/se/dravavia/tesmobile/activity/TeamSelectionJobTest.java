/*
 * Checks how login ends in a team: a user with several teams picks from the list, a user with one
 * team skips it, and a team whose data cannot be fetched sends the user back to login. Assertions
 * read the active department, the team id kept in the login preferences and row counts in the
 * database tables. rows opens the shared database for one count and always closes it again.
 */
package se.dravavia.tesmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.widget.EditText;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.alarm.AlarmListFragment;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.visit.VisitController;

/** TeamSelectionActivity: the team list, and the team's data loaded into the app. */
public class TeamSelectionJobTest extends AppTestBase {

	@Test
	public void pickingATeamLoadsItsPersonsLocksListsAndSchedule() {
		login("anna", "anna123", 0);

		// Anna ends up in team T1, both in the live settings and in the preference file that is
		// read at the next start.
		assertEquals("T1", host.app.session().getSettings().getActiveDepartment().mGuid);
		assertEquals("T1", host.app.getSharedPreferences(Session.PREF_LOGIN_FILE, 0)
				.getString(TeamSelectionActivity.PREF_TEAM_ID, ""));
		// Both tables hold two rows from the first batch once login returns.
		assertEquals(2, rows("PERSON_INFO"));
		assertEquals(2, rows("LOCK_INFO"));
		// The second batch: the TES lists and the personnel schedule (three visits and a lunch).
		VisitController visits = host.app.session().getVisitHandler();
		// The schedule comes in a later batch, so this waits up to 10 s for all four activities
		// before checking the lists.
		assertTrue(host.waitFor(10000, () -> visits.getPlannedActivities().size() == 4));
		assertEquals(3, visits.getServiceList().size());
		assertEquals(1, visits.getVisitExceptionCancel().size());
		assertEquals(1, visits.getVisitExceptionMissed().size());
		assertEquals(4, rows("VISIT_INFO"));
	}

	@Test
	public void aUserOfOneTeamSkipsTheListAndAnAlarmTeamLoadsNothing() {
		// The address and Bo's phone number go into the settings before he logs in.
		host.settings("127.0.0.1:" + server.getPort(), "0707654321");
		MainActivity main = login("bo", "bo456", 0);

		assertEquals("T2", host.app.session().getSettings().getActiveDepartment().mGuid);
		// The alarm list fragment on the main screen marks the alarm team; no person rows are
		// loaded for it.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(AlarmListFragment.class.getName()));
		assertEquals(0, rows("PERSON_INFO"));
	}

	@Test
	public void anAlarmTeamUserOpeningTheAppAgainGetsTheMainScreen() {
		host.settings("127.0.0.1:" + server.getPort(), "0707654321");
		login("bo", "bo456", 0);

		// A fresh launch after the login must end on the main screen again.
		host.launch();
		assertTrue(host.screen(), host.waitFor(10000, () -> host.top() instanceof MainActivity));
	}

	@Test
	public void theTeamListWhoseDataCannotBeFetchedEndsTheLogin() {
		// The login is done by hand so the test stops on the team list instead of passing it.
		host.launch();
		((EditText) host.top().findViewById(R.id.usernamefield)).setText("anna");
		((EditText) host.top().findViewById(R.id.passwordfiled)).setText("anna123");
		host.top().findViewById(R.id.login).performClick();
		assertTrue(host.waitFor(20000, () -> host.top() instanceof TeamSelectionActivity));
		// The screen's text ends with the two team names, each after a "| " separator.
		assertTrue(host.screen(), host.screen().endsWith("| Home care North | Night patrol"));
		// With the server gone, the team picked next cannot get its data.
		server.stop();

		shadowOf(((TeamSelectionActivity) host.top()).getListView()).performItemClick(0);

		assertTrue(host.screen(), host.waitFor(20000, () -> host.top() instanceof LoginActivity
				&& host.screen().contains(host.app.getString(R.string.dialog_login_failed))));
		// The failed fetch clears both the logged-in state and the primary login info.
		assertFalse(host.app.session().isLoggedIn());
		assertFalse(host.app.session().getPrimaryLogginInfo());
	}

	private static long rows(String table) {
		try {
			return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), table);
		} finally {
			// Closing in finally keeps the open count balanced even when the query throws.
			DatabaseManager.getInstance().closeDatabase();
		}
	}
}

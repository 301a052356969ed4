/*
 * Drives the main screen after a real login to the test server. It covers the tabs and the drawer
 * greeting, and the service user list with letter sections, search, filter and the expired-key
 * banner. It also covers users with no last name or no ssn, a user's detail screen, the lock
 * history tab after a failed unlock, and logout from both servers. Several tests restart the
 * server with an edited copy of the seed XML that seed() reads. rows counts a table's entries
 * through the shared DatabaseManager and closes the database after each query.
 */
package se.dravavia.tesmobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import dm80.Dm80Server;
import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.SettingsActivity;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.lockhelpers.LockOperationResponseReceiver;
import se.dravavia.tesmobile.lockonly.ConsumerInfoFragment;
import se.dravavia.tesmobile.lockonly.ViewPagerFragment;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LastusedLockUsers;
import se.dravavia.tesmobile.util.CalendarUtil;

/** The main screen after a login: drawer, tabs, the service users, a user's details, the lock history, logout. */
public class MainScreenJobTest extends AppTestBase {

	@Test
	public void theMainScreenShowsTheTabsAndTheDrawerGreetsTheUser() {
		MainActivity main = login("anna", "anna123", 0);
		assertTrue(main.getVisibleFragment() instanceof ViewPagerFragment);
		// The tab titles show upper-cased, so the expected text upper-cases the string resources.
		String tabs = "| " + main.getString(R.string.title_section1).toUpperCase() + " | "
				+ main.getString(R.string.title_section2).toUpperCase() + " |";
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains(tabs)));

		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		assertTrue(host.screen(), host.screen().contains("| Anna | Home care North | " + main.getString(R.string.collegues)
				+ " | " + main.getString(R.string.alarm_history) + " | " + main.getString(R.string.personal_activity)
				+ " | " + main.getString(R.string.time_stamping) + " | "));
		// Back closes the open drawer and stays on the screen.
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}

	@Test
	public void theServiceUsersComeInLetterSectionsToSearchAndFilterWithTheKeyBanner() throws Exception {
		// The team's keys ended at midnight.
		server.stop();
		// A new server on a free port replaces the stopped one, and the settings must point at its
		// port before login.
		server = new Dm80Server(0, seed().replace("validDays=\"1\"", "validDays=\"0\""), null);
		host.settings("127.0.0.1:" + server.getPort(), "0701234567");
		MainActivity main = login("anna", "anna123", 0);
		// In the screen text each letter header comes before its users' names and addresses.
		String all = "| L | Karin Lund | Storgatan 1 | S | Olle Strand | Parkvägen 7";
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains(all)));

		((EditText) main.findViewById(R.id.search)).setText("olle");
		host.serve();
		assertTrue(host.screen(), host.screen().contains("| Filter | S | Olle Strand | Parkvägen 7"));
		// The filter offers what the team's locks give: here all of them, none gate, low or missing.
		main.findViewById(R.id.filterlayout).performClick();
		host.serve();
		assertTrue(host.screen(), host.screen().endsWith("[dialog] | " + main.getString(R.string.item_all)));
		// Picking row 0 brings both users back, as the next assert shows.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
		host.serve();
		assertTrue(host.screen(), host.screen().contains(all));

		// With validDays set to 0 the banner shows the expired-key label, and tapping it explains
		// the expiry in a dialog with OK.
		assertEquals(main.getString(R.string.key_expired_label), text(main, R.id.notificationtext));
		main.findViewById(R.id.notificationlayout).performClick();
		assertTrue(host.screen(), host.screen().endsWith("[dialog] | " + main.getString(R.string.key_expired) + " | OK"));
	}

	@Test
	public void aServiceUserWithoutALastNameGetsASectionOfTheirOwn() throws Exception {
		server.stop();
		// A blank last name puts that user in a '#' section listed before the letter sections, and
		// the list still has 4 entries.
		server = new Dm80Server(0, seed().replace("lastName=\"Strand\"", "lastName=\"\""), null);
		host.settings("127.0.0.1:" + server.getPort(), "0701234567");
		MainActivity main = login("anna", "anna123", 0);
		ListView users = (ListView) main.findViewById(R.id.userlist);
		assertTrue(host.screen(), host.waitFor(10000, () -> users.getCount() == 4));
		assertTrue(host.screen(), host.screen().contains("| # | Parkvägen 7 | L | Karin Lund | Storgatan 1"));
	}

	@Test
	public void serviceUsersWithoutSsnAreAllStored() throws Exception {
		server.stop();
		// With every ssn attribute removed, both users must still get a PERSON_INFO row.
		server = new Dm80Server(0, seed().replaceAll(" ssn=\"[^\"]*\"", ""), null);
		host.settings("127.0.0.1:" + server.getPort(), "0701234567");
		login("anna", "anna123", 0);
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains("Olle Strand")));
		assertTrue(host.waitFor(10000, () -> rows("PERSON_INFO") == 2));
	}

	@Test
	public void aServiceUserOpensTheirDetails() {
		MainActivity main = login("anna", "anna123", 0);
		ListView users = (ListView) main.findViewById(R.id.userlist);
		assertTrue(host.waitFor(10000, () -> users.getCount() == 4));

		// A performer with action registration gets the user's registration screen; its name row opens the details.
		shadowOf(users).performItemClick(1);
		host.serve();
		main.findViewById(R.id.nameinfo).performClick();
		host.serve();
		assertTrue(main.getVisibleFragment() instanceof ConsumerInfoFragment);
		assertTrue(host.screen(), host.screen().contains("| Karin Lund | 19400101-1234 | Storgatan 1 | 11122 Stockholm |"));
		assertTrue(host.screen(), host.screen().contains("| Key box at the door |"));
		main.findViewById(R.id.roaddescription).performClick();
		assertTrue(host.screen(), host.screen().endsWith("[dialog] | Second floor, left | OK"));
	}

	@Test
	public void theHistoryTabListsTheLockOperations() {
		MainActivity main = login("anna", "anna123", 0);
		ListView users = (ListView) main.findViewById(R.id.userlist);
		assertTrue(host.waitFor(10000, () -> users.getCount() == 4));
		// What a failed unlock of Karin Lund's door leaves behind.
		ServiceConsumer karin = (ServiceConsumer) users.getItemAtPosition(1);
		karin.lockOperation = main.getString(R.string.unlock_failed);
		karin.operationTime = CalendarUtil.getDateAndTimeString();
		// E71 is stored with the entry and shown last in its history row.
		new LockOperationResponseReceiver().addToLastusedlocked(karin, "E71", host.app.session());
		// Waiting on storage makes sure the entry is saved before the tab reads it.
		assertTrue(host.waitFor(10000, () -> new LastusedLockUsers().loadAllServiceConsumers("anna").size() == 1));

		// The tab reads the history when its view is made: away to another screen and back.
		shadowOf((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(2);
		host.serve();
		main.onBackPressed();
		host.serve();
		// The sliding tab strip holds its tab views inside its first child, and child 1 is the
		// history tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.slidingtab)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		host.serve();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		// The expected row splits the time string the way the row shows it: its first six
		// characters, then the rest from index 7, trimmed.
		String entry = "| Karin Lund | " + karin.lockOperation + " | " + karin.operationTime.substring(0, 6) + " | "
				+ karin.operationTime.substring(7).trim() + " | E71";
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains(entry)));
		// A failed unlock shows its status in red1.
		assertEquals(main.getResources().getColor(R.color.red1),
				((TextView) main.findViewById(R.id.status)).getCurrentTextColor());
	}

	@Test
	public void logoutFromTheDrawerLeavesBothServersAndPurgesTheData() throws Exception {
		// A second server from the same seed serves as the secondary; it is stopped in finally so
		// that a failing assert doesn't leave it running.
		Dm80Server secondary = new Dm80Server(0, seed(), null);
		try {
			host.setting(SettingsActivity.KEY_DM80_2, "127.0.0.1:" + secondary.getPort());
			MainActivity main = login("anna", "anna123", 0);
			assertTrue(host.waitFor(20000, () -> secondary.lines().toString().contains("login anna -> Accepted")));
			assertTrue(host.waitFor(10000, () -> host.screen().contains("Karin Lund")));
			assertEquals(2, rows("PERSON_INFO"));

			((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
			main.findViewById(R.id.drawer_footer_logout).performClick();
			host.serve();
			assertTrue(host.screen(), host.screen().contains("[dialog] | " + main.getString(R.string.dialog_lock_logout)));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			assertTrue(host.screen(), host.waitFor(20000, () -> host.top() instanceof LoginActivity));
			assertTrue(serverSaid("post MELogoutMessage from anna"));
			assertTrue(host.waitFor(20000, () -> secondary.lines().toString().contains("post MELogoutMessage from anna")));
			// Both tables being empty shows that the logout purged the stored users and locks.
			assertEquals(0, rows("PERSON_INFO"));
			assertEquals(0, rows("LOCK_INFO"));
			assertFalse(host.app.session().isLoggedIn());
			assertFalse(host.app.session().getPrimaryLogginInfo());
		} finally {
			secondary.stop();
		}
	}

	private static String seed() throws Exception {
		// The seed path is relative, so the tests must run with the project root as the working
		// directory.
		return new String(Files.readAllBytes(Paths.get("stubs/dm80/seed.xml")), StandardCharsets.UTF_8);
	}

	private static long rows(String table) {
		try {
			// The close in finally keeps the manager's open and close calls paired even when the
			// query throws.
			return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), table);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}

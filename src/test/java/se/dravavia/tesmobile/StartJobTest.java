/*
 * Checks the app's start and its settings against the per-test server from AppTestBase. restart
 * reruns ApplicationState.onCreate and serve starts the services it requested, after which the
 * test checks the new session, the server addresses taken from the settings, an empty PERSON_INFO
 * table and the login screen. A second server confirms that changing the primary address on the
 * settings screen redirects the next login at once. After a real login, a restart must log in
 * again with no user input and open the main screen.
 */
package se.dravavia.tesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.preference.EditTextPreference;

import java.nio.file.Paths;

import org.junit.Test;

import dm80.Dm80Server;
import se.dravavia.tesmobile.activity.SettingsActivity;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;
import se.dravavia.tesmobile.service.SttMobileService;
import se.dravavia.tesmobile.storage.DatabaseManager;

/** The app's start (ApplicationState.onCreate, SttMobileService), its settings, a start after a login. */
public class StartJobTest extends AppTestBase {

	@Test
	public void startOpensTheDatabaseReadsTheServersAndStartsTheService() {
		// Set before restart so that the rerun onCreate reads it, as the SECONDARY check below
		// shows.
		host.setting(SettingsActivity.KEY_DM80_2, "127.0.0.1:7");
		// Kept to prove that the restart builds a new session rather than reusing this one.
		Session before = host.app.session();
		host.restart();
		// Needed because restart only queues the service starts; without this turn
		// service(SttMobileService) would return null.
		host.serve();

		assertNotSame(before, host.app.session());
		assertTrue(host.service(SttMobileService.class) != null);
		Dm80ClientsCommunicator dm80 = host.app.session().getDm80ClientsCommunicator();
		assertEquals("127.0.0.1:" + server.getPort(), dm80.getAddress(Dm80Index.PRIMARY));
		assertEquals("127.0.0.1:7", dm80.getAddress(Dm80Index.SECONDARY));
		// Nobody has logged in, so the table is empty; each openDatabase here is paired with the
		// closeDatabase that follows.
		assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "PERSON_INFO"));
		DatabaseManager.getInstance().closeDatabase();
		// No saved login: the service logs nobody in, and the launcher shows the login screen.
		assertTrue(host.launch() instanceof LoginActivity);
		// The server prints a line for each login it handles, so no such line means the service
		// made no login attempt.
		assertFalse(server.lines().toString().contains("login"));
	}

	@Test
	public void theGearOpensTheSettingsWhoseServerTheLoginUses() throws Exception {
		// Port 0 takes a free port; the finally block stops this server even when an assertion
		// fails.
		Dm80Server other = Dm80Server.start(0, Paths.get("stubs/dm80/seed.xml"), null);
		try {
			host.launch().findViewById(R.id.settings).performClick();
			host.serve();
			SettingsActivity settings = (SettingsActivity) host.top();
			((EditTextPreference) settings.findPreference(SettingsActivity.KEY_DM80_1)).setText("127.0.0.1:" + other.getPort());
			// The edited preference reaches the session's communicator straight away, without a
			// restart.
			assertEquals("127.0.0.1:" + other.getPort(),
					host.app.session().getDm80ClientsCommunicator().getAddress(Dm80Index.PRIMARY));
			settings.finish();
			// finish alone leaves the activity on the host's stack; serve closes it and resumes
			// the login screen.
			host.serve();

			login("anna", "anna123", 0);
			assertTrue(other.lines().toString().contains("login anna -> Accepted"));
			assertFalse(server.lines().toString().contains("login"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void aStartAfterALoginLogsInSilentlyAndResumesTheMainScreen() {
		login("anna", "anna123", 0);
		assertTrue(host.waitFor(10000, () -> host.screen().contains("Karin Lund")));
		host.restart();
		host.serve();

		// Two accepted logins: the one above and the silent one the restart made from the saved
		// login.
		assertTrue(host.waitFor(20000, () -> server.lines().stream().filter(l -> l.contains("login anna -> Accepted")).count() == 2));
		assertTrue(host.waitFor(10000, () -> host.app.session().isLoggedIn()));
		host.launch();
		assertTrue(host.screen(), host.waitFor(5000, () -> host.top() instanceof MainActivity));
	}
}

/*
 * Builds MainActivity directly under Robolectric, without a login server, after loggedIn saves a
 * user on the app's session. One test gives the session a performer team with the lock module and
 * clicks each drawer row. The other sets a required newer version and download URL, accepts the
 * upgrade offer, and checks that the APK fetched from a local HTTP server is opened for
 * installation. idle runs the main looper's queued work after each UI step.
 */
package se.dravavia.tesmobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.DownloadFileAsync;
import se.dravavia.tesmobile.alarm.AlarmHistoryFragment;
import se.dravavia.tesmobile.data.Department;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.lockonly.SearchLockFragment;

/**
 * The main screen's drawer rows, and the app upgrade it offers after a login. (MainScreenJobTest
 * covers the drawer's greeting, its tabs and logout against the DM80 replacement.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void drawerRowsShowTheirTitlesAndOpenTheirFragments() {
		Session session = loggedIn();
		Department team = new Department();
		// A performer team with only the lock module decides which rows the drawer offers.
		team.mRoles = new Vector<String>(Arrays.asList(Department.ROLE_PERFORMER));
		team.mModules = new Vector<String>(Arrays.asList(Department.MODULE_LOCK));
		session.getSettings().setActiveDepartment(team);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list);
		int[] titles = { R.string.collegues, R.string.alarm_history, R.string.personal_activity, R.string.time_stamping };
		Class<?>[] fragments = { SearchLockFragment.class, AlarmHistoryFragment.class, SearchLockFragment.class,
				SearchLockFragment.class };
		// Each row opens its fragment, also when one of its kind is already on the back stack.
		// Position 0 is the header, the last one the footer.
		assertEquals(titles.length + 2, drawer.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			// Rows start at index 1 because of the header; getView builds each row so its title
			// can be read and the row passed to performItemClick.
			View row = drawer.getAdapter().getView(i + 1, null, drawer);
			assertEquals(main.getString(titles[i]), ((TextView) row.findViewById(R.id.title)).getText().toString());
			drawer.performItemClick(row, i + 1, i + 1);
			idle();
			assertEquals(fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
	}

	@Test
	public void acceptedUpgradeDownloadsTheNewVersionAndOpensItForInstallation() throws Exception {
		final byte[] apk = "new app".getBytes("US-ASCII");
		// Port 0 picks a free port, which is read back from the server's address to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Only the exact versioned path gets 200 with the bytes; any other path gets 404
				// with no body (length -1), so a wrong file name fails the download.
				int status = exchange.getRequestURI().getPath().equals("/apps/CareApp_1.1.apk") ? 200 : 404;
				exchange.sendResponseHeaders(status, status == 200 ? apk.length : -1);
				if (status == 200) {
					exchange.getResponseBody().write(apk);
				}
				exchange.close();
			}
		});
		server.start();
		try {
			// The login gave a newer version and where to get it; the last logout asked for the check.
			Session session = loggedIn();
			session.getSettings().requiredAppVersion = "1.1";
			// The URL ends in a slash and the handler only serves /apps/CareApp_1.1.apk, so the
			// app must add a file name built from version 1.1.
			session.getSettings().requiredAppUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/";
			// Marks the check as due, so the new MainActivity shows the offer during setup.
			session.storeUpgradeAction(true);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

			// The offer is a DialogFragment tagged MainActivityDialog, and its AlertDialog gives
			// access to the positive button.
			AlertDialog offer = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
					.findFragmentByTag("MainActivityDialog")).getDialog();
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent install = null;
			// Polls up to 100 rounds of a 50 ms sleep and an idle, about five seconds, until the
			// install intent has been started.
			for (int i = 0; i < 100 && install == null; i++) {
				Thread.sleep(50);
				idle();
				install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			// The upgrade flag is cleared once the offer is accepted.
			assertFalse(session.getUpgradeAction());
			assertEquals(DownloadFileAsync.APK_MIME_TYPE, install.getType());
			File file = new File(install.getData().getPath());
			assertEquals("CareApp_1.1.apk", file.getName());
			// The saved file must hold exactly the bytes the server sent.
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop(0);
		}
	}

	/** The state a login leaves: the saved user. */
	private static Session loggedIn() {
		Session session = ((ApplicationState) RuntimeEnvironment.getApplication()).session();
		User user = new User();
		user.name = "anna";
		session.saveUserInfo(user);
		return session;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

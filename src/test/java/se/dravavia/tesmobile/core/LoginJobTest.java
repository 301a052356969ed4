/*
 * Tests how the login screen handles input and the server. A good login stores the password as an
 * MD5 hex digest and as a 256-byte Base64 RSA value, and shows the team's users. Empty fields,
 * missing settings and no network each stop the login with their own dialog before anything
 * reaches the server. Refused logins stay on the login screen and show the reason, and an
 * unreachable server leaves the progress dialog showing until a three-minute give-up. loginSays
 * and tapLogin fill the fields and tap Log in; closedPort finds a port that nothing listens on.
 */
package se.dravavia.tesmobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.widget.EditText;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.dm80.Dm80Client;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;
import se.dravavia.tesmobile.util.Base64;

/** LoginActivity.login: its checks, the passwords it sends, and each answer of the server. */
public class LoginJobTest extends AppTestBase {

	@Test
	public void loginSendsMd5AndRsaToThePrimaryAndPicksTheTeam() throws Exception {
		login("anna", "anna123", 0);

		assertTrue(serverSaid("login anna -> Accepted"));
		SharedPreferences saved = host.app.getSharedPreferences(Session.PREF_LOGIN_FILE, 0);
		byte[] md5 = MessageDigest.getInstance("MD5").digest("anna123".getBytes("UTF-8"));
		// %032x pads the digest to 32 hex digits, since BigInteger drops leading zeros, and signum
		// 1 keeps bytes with the top bit set from reading as negative.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), saved.getString(LoginActivity.PREF_USER_PASSWORD, ""));
		assertEquals(256, Base64.decode(saved.getString(LoginActivity.PREF_USER_RSA_PASSWORD, "")).length);
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains("Karin Lund")));
	}

	@Test
	public void emptyFieldsAndNoNetworkStopTheLoginWithTheirDialogs() {
		host.launch();
		assertTrue(loginSays("", "anna123", R.string.dialog_login_no_username));
		assertTrue(loginSays("anna", "", R.string.dialog_login_no_password));
		// Each settings call empties either the server or the phone while the other stays set, so
		// only the missing one triggers its dialog; the last call restores both.
		host.settings("", "0701234567");
		assertTrue(loginSays("anna", "anna123", R.string.dialog_login_no_server));
		host.settings("127.0.0.1:" + server.getPort(), "");
		assertTrue(loginSays("anna", "anna123", R.string.dialog_login_no_phone));
		host.settings("127.0.0.1:" + server.getPort(), "0701234567");
		ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// All three network types are marked disconnected so that no connection counts as
		// internet.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET }) {
			shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, true, State.DISCONNECTED));
		}
		assertTrue(loginSays("anna", "anna123", R.string.dialog_login_no_internet));
		assertFalse(server.lines().toString().contains("login"));
	}

	@Test
	public void refusedLoginsShowWhyOnTheLoginScreen() {
		host.launch();
		assertTrue(loginSays("anna", "wrong", R.string.dialog_login_bad_credentials));
		// With this phone number the server refuses the login even though the password is right.
		host.settings("127.0.0.1:" + server.getPort(), "0709999999");
		assertTrue(loginSays("anna", "anna123", R.string.dialog_login_bad_phone));
		assertTrue(host.top() instanceof LoginActivity);
	}

	@Test
	public void withNoServerTheLoginGivesUpAfterThreeMinutes() throws Exception {
		host.settings("127.0.0.1:" + closedPort(), "0701234567");
		host.launch();
		Dm80Client primary = host.app.session().getDm80ClientsCommunicator().getClient(Dm80Index.PRIMARY);
		// The link gives up on the closed port under the client's lock and drops what is queued;
		// holding that lock here lets the tap queue its login first, however quick the refusals are.
		synchronized (primary) {
			tapLogin("anna", "anna123");
		}
		// Waits for the client to stop sending, so that from here only the timer matters: progress
		// still shows, and 180 simulated seconds bring the failure dialog.
		assertTrue(host.waitFor(20000, () -> !primary.isBusySendingRequest()));
		assertTrue(host.screen().contains(host.app.getString(R.string.dialog_login_progress)));
		host.advance(180000);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.dialog_login_failed)));
	}

	/** Types the user and password, taps Log in and tells whether the dialog with the text shows. */
	private boolean loginSays(String user, String password, int text) {
		tapLogin(user, password);
		// The dialog marker is required too, so the text appearing elsewhere on the screen does
		// not count.
		return host.waitFor(10000, () -> host.screen().contains(" [dialog]")
				&& host.screen().contains(host.app.getString(text)));
	}

	private void tapLogin(String user, String password) {
		((EditText) host.top().findViewById(R.id.usernamefield)).setText(user);
		((EditText) host.top().findViewById(R.id.passwordfiled)).setText(password);
		host.top().findViewById(R.id.login).performClick();
	}

	static int closedPort() throws Exception {
		// Port 0 asks the system for a free port; the socket closes when the block ends, leaving
		// the port unbound so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}

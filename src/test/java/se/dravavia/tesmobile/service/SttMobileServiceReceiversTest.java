/*
 * Drives the app's broadcast handling inside the app hosted by AppTestBase. A shutdown broadcast
 * must turn the saved login flag off. A Wi-Fi network-state broadcast must log in again to a
 * restarted Dm80Server, but only once mobile data is reported down. Network states are set through
 * Robolectric's ConnectivityManager shadow. Reconnects are counted from the server's own log
 * lines.
 */
package se.dravavia.tesmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import dm80.Dm80Server;
import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;

/** The broadcasts SttMobileService listens to: the phone shutting down, and Wi-Fi coming up. */
public class SttMobileServiceReceiversTest extends AppTestBase {

	@Test
	public void aShutdownForgetsTheSavedLogin() {
		login("anna", "anna123", 0);
		// The default is false, so this passes only when the login actually stored the flag as
		// true.
		assertTrue(host.app.getSharedPreferences("logginfile", 0).getBoolean("loggedinprim", false));

		host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		host.serve();
		// The default is true here, so the test passes only when the flag is written as false, not
		// when the key is merely gone.
		assertFalse(host.app.getSharedPreferences("logginfile", 0).getBoolean("loggedinprim", true));
	}

	/**
	 * Builds a NetworkInfo whose detailed and coarse states agree (both CONNECTED or both
	 * DISCONNECTED), with subtype 0 and marked available.
	 */
	private NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * Dm80Server logs "login <name> -> <status>" for each login, so this counts anna's accepted
	 * logins on the current server instance only.
	 */
	private long logins() {
		return server.lines().stream().filter(l -> l.contains("login anna -> Accepted")).count();
	}

	@Test
	public void wifiComingUpWithoutMobileDataReconnectsTheServer() throws Exception {
		login("anna", "anna123", 0);
		Dm80ClientsCommunicator dm80 = host.app.session().getDm80ClientsCommunicator();
		// The server goes away; the app's own retries fail and it gives the connection up.
		int port = server.getPort();
		server.stop();
		assertTrue(host.waitFor(20000, () -> !dm80.isConnected()));
		host.advance(1000);
		// The new server uses the same port so the app's configured address reaches it. Its log
		// starts empty, so logins() begins again at 0. The empty console stream ends its console
		// thread at once.
		server = Dm80Server.start(port, Paths.get("stubs/dm80/seed.xml"), new ByteArrayInputStream(new byte[0]));

		ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// While mobile data is up, Wi-Fi changes nothing.
		host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		// The condition is never true, so this just lets 1.5 s pass, giving an unwanted reconnect
		// time to show up before asserting there was none.
		host.waitFor(1500, () -> false);
		assertEquals(0, logins());

		// With mobile data now disconnected, the same Wi-Fi broadcast must lead to exactly one
		// accepted login and a connected link.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		assertTrue(host.waitFor(20000, () -> logins() == 1 && dm80.isConnected()));
	}
}

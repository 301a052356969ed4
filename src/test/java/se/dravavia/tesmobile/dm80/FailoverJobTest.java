package se.dravavia.tesmobile.dm80;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import dm80.Dm80Server;
import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.activity.SettingsActivity;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;

/** The second DM80 server, and the way back to a server that was lost (Session, Dm80ClientsCommunicator). */
public class FailoverJobTest extends AppTestBase {

	@Test
	public void aLoginThePrimaryRefusesGoesToTheSecondary() throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/dm80/seed.xml")), StandardCharsets.UTF_8);
		Dm80Server primary = new Dm80Server(0, seed.replace("password=\"anna123\"", "password=\"changed\""), null);
		try {
			host.setting(SettingsActivity.KEY_DM80_1, "127.0.0.1:" + primary.getPort());
			host.setting(SettingsActivity.KEY_DM80_2, "127.0.0.1:" + server.getPort());
			login("anna", "anna123", 0);

			assertTrue(primary.lines().toString().contains("login anna -> BadCredentials"));
			assertTrue(serverSaid("login anna -> Accepted"));
			assertFalse(host.app.session().getPrimaryLogginInfo());
			assertTrue(host.app.session().getSecondaryLogginInfo());
		} finally {
			primary.stop();
		}
	}

	@Test
	public void aLostServerIsLoggedInAgainByTheKeepAliveWhenItIsBack() throws Exception {
		ShadowAlarmManager.setAutoSchedule(true);
		login("anna", "anna123", 0);
		assertTrue(host.waitFor(10000, () -> host.screen().contains("Karin Lund")));
		// Started again with the team saved, the session keeps its connection alive (mode 1).
		host.restart();
		host.serve();
		assertTrue(host.waitFor(20000, () -> host.app.session().getDm80ClientsCommunicator()
				.getClient(Dm80Index.PRIMARY).isLoggedInToServer()));

		int port = server.getPort();
		server.stop();
		Dm80Client primary = host.app.session().getDm80ClientsCommunicator().getClient(Dm80Index.PRIMARY);
		// The lost link's login is tried at once, and given up while no server answers.
		assertTrue(host.waitFor(20000, () -> primary.getLoginCounter() > 0 && !primary.isBusySendingRequest()));
		server = Dm80Server.start(port, Paths.get("stubs/dm80/seed.xml"), null);

		host.advance(host.app.session().getSettings().keepAliveTimeout * 1000L);
		assertTrue(serverSaid("login anna -> Accepted"));
		assertTrue(serverSaid("keep-alive from anna"));
	}

	@Test
	public void aServerThatKeepsDroppingTheLinkIsTriedAgainFiveMinutesLater() throws Exception {
		ShadowAlarmManager.setAutoSchedule(true);
		login("anna", "anna123", 0);
		assertTrue(host.waitFor(10000, () -> host.screen().contains("Karin Lund")));
		// The server address now takes each connection and drops it.
		ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		dropping.setSoTimeout(20000);
		host.setting(SettingsActivity.KEY_DM80_1, "127.0.0.1:" + dropping.getLocalPort());
		host.restart();
		host.serve();

		// The saved login is tried at start, and again on each lost link: five times, then the link rests.
		// A link is dropped once the app's first frame has come and the thread that lost the link
		// before has done its login, so that no other thread of the app meets the closed link.
		Dm80Client primary = host.app.session().getDm80ClientsCommunicator().getClient(Dm80Index.PRIMARY);
		Thread lost = null;
		for (int link = 0; link < 6; link++) {
			try (Socket s = dropping.accept()) {
				s.setSoTimeout(20000);
				for (int b = 0; b != 3 && b != -1; b = s.getInputStream().read()) {
				}
				if (lost != null) {
					lost.join(20000);
				}
				lost = primary.mConnectorThread;
			}
		}
		lost.join(20000);
		assertTrue(primary.isClientBlocked());
		dropping.close();
		Dm80Server back = Dm80Server.start(dropping.getLocalPort(), Paths.get("stubs/dm80/seed.xml"), null);
		try {
			host.advance(4 * 60 * 1000);
			assertFalse(back.lines().toString().contains("login"));
			host.advance(60 * 1000);
			assertTrue(host.waitFor(20000, () -> back.lines().toString().contains("login anna -> Accepted")));
			assertFalse(primary.isClientBlocked());
		} finally {
			back.stop();
		}
	}
}

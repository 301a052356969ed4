package se.dravavia.tesmobile.dm80;

import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import dm80.Dm80Server;
import se.dravavia.tesmobile.AppHost;
import se.dravavia.tesmobile.AppTestBase;

public class FailoverJobTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		ShadowAlarmManager.setAutoSchedule(true);
		login("anna", "anna123", 0);
		host.end();
		host.app.session().getDm80ClientsCommunicator().disconnect();
		host.app.onCreate();
		host = new AppHost();
		assertTrue(host.waitFor(20000, () -> server.lines().stream().filter(l -> l.contains("login anna -> Accepted")).count() == 2));
		System.out.println("MODE " + host.app.session().getDm80ClientsCommunicator().getClient(Dm80ClientsCommunicator.Dm80Index.PRIMARY).getConnectionMode());
		int port = server.getPort();
		server.stop();
		Thread.sleep(3000);
		host.serve();
		System.out.println("STARTING SECOND");
		Dm80Server second = Dm80Server.start(port, Paths.get("stubs/dm80/seed.xml"), null);
		try {
			for (int i = 0; i < 8 && !second.lines().toString().contains("login anna"); i++) {
				System.out.println("ADVANCE " + i);
				host.advance(60000);
				host.waitFor(2000, () -> false);
			}
			assertTrue(second.lines().toString(), second.lines().toString().contains("login anna -> Accepted"));
		} finally {
			second.stop();
		}
	}
}

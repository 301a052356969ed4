package se.dravavia.tesmobile.dm80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import java.util.Vector;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.storage.DatabaseManager;

/**
 * The app's DM80 client, as the session drives it, against the DM80 replacement: a post that
 * waits in the app's storage for its Ack, and an alarm that the server pushes. Logins and list
 * requests are the login and team selection jobs' tests.
 */
public class Dm80LinkTest extends AppTestBase {

	@Test
	public void aPostTheServerTakesIsAckedAndLeavesTheAppsStorage() {
		login("anna", "anna123", 0);
		final Vector<String> answers = new Vector<String>();
		host.app.session().sendRegistrationRFID(new Session.RegisterRFIDCallback() {
			@Override
			public void onSuccess(ServiceConsumer consumer) {
				answers.add("ack");
			}

			@Override
			public void onFailure() {
				answers.add("failure");
			}
		}, "0aff12ee", "C2");

		assertTrue(host.waitFor(20000, () -> !answers.isEmpty()));
		assertEquals("[ack]", answers.toString());
		assertTrue(serverSaid("post RegisterRFID from anna: TagID=0aff12ee PersonGUID=C2 PersonnelGUID=P100"));
		assertEquals(0, new Dm80RequestStorage().loadAll().size());
	}

	@Test
	public void anAlarmTheServerPushesReachesTheAlarmController() throws Exception {
		login("anna", "anna123", 0);
		console("alarm C1 2 Fall in the bathroom");

		assertTrue(serverSaid("ack of push"));
		assertTrue(host.app.session().getAlarmController().isIncommingAlarm());
		assertEquals(1, host.app.session().getAlarmCount());
		assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "ALARM_INFO"));
		DatabaseManager.getInstance().closeDatabase();
	}
}

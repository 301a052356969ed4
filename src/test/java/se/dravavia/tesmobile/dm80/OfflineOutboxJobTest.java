package se.dravavia.tesmobile.dm80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import dm80.Dm80Server;
import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.TimeStampActivity;

/**
 * Posts made while no DM80 answers stay in the outbox (Dm80RequestQueue, files of
 * Dm80RequestStorage) and go out when the server is back, each file dropped on its Ack.
 */
public class OfflineOutboxJobTest extends AppTestBase {

	/** Logs in, loses the server, and stamps the work start: the post waits in one file. */
	private void postWhileTheServerIsDown() throws Exception {
		login("anna", "anna123", 0);
		server.stop();
		host.app.startActivity(new Intent(host.app, TimeStampActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.serve();
		host.top().findViewById(R.id.start_time).performClick();
		assertTrue(host.waitFor(20000, () -> outbox().length == 1
				&& !host.app.session().getDm80ClientsCommunicator().getClient(Dm80ClientsCommunicator.Dm80Index.PRIMARY).isBusySendingRequest()));
		server = Dm80Server.start(server.getPort(), Paths.get("stubs/dm80/seed.xml"), new ByteArrayInputStream(new byte[0]));
	}

	private String[] outbox() {
		return host.app.getDir("Dm80RequestMessage", Context.MODE_PRIVATE).list();
	}

	@Test
	public void theOutboxGoesOutAfterTheSavedLoginAtStart() throws Exception {
		postWhileTheServerIsDown();

		host.restart();
		host.serve();

		assertTrue(serverSaid("login anna -> Accepted"));
		assertTrue(serverSaid("post Registration from anna"));
		assertTrue(host.waitFor(10000, () -> outbox().length == 0));
	}

	@Test
	public void afterABootTheSendMessageDataAlarmSendsTheOutbox() throws Exception {
		postWhileTheServerIsDown();
		ShadowAlarmManager.setAutoSchedule(true);

		host.restart();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.serve();
		host.advance(30000);
		assertEquals(1, outbox().length);

		host.advance(15000);
		assertTrue(serverSaid("post Registration from anna"));
		assertTrue(host.waitFor(10000, () -> outbox().length == 0));
	}
}

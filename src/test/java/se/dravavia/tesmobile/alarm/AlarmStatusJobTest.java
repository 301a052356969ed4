/*
 * Drives a logged-in app through alarms pushed from the server console and checks two outcomes. A
 * later status push of Revoked removes the alarm from the list, brings the session's alarm count
 * to zero and stores that status. A take sent while the server is stopped stays Accepted, shows
 * the request-timeout dialog at 30 simulated seconds and falls back to Unhandled.
 */
package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.dravavia.tesmobile.R;

/** Alarm status update: statuses pushed for an alarm in the list, and a take the server never assigns. */
public class AlarmStatusJobTest extends AlarmJobTestBase {

	@Test
	public void aRevokedAlarmLeavesTheListAndTheCount() throws Exception {
		loginBo();
		console("alarm C3 2 Fall in the hall", "ack of push");
		assertTrue(host.screen(), shows("Fall in the hall"));

		console("status 1 Revoked", "ack of push 1000001");
		assertTrue(host.screen(), host.waitFor(10000, () -> !host.screen().contains("Fall in the hall")));
		assertEquals(0, host.app.session().getAlarmCount());
		assertEquals("Revoked", stored("1").status);
	}

	@Test
	public void aTakeWithNoAssignedInTimeSaysSoAndLeavesTheAlarmUnhandled() throws Exception {
		loginBo();
		console("alarm C3 2 Fall in the hall", "ack of push");
		assertTrue(host.screen(), shows("Fall in the hall"));
		// The server goes away: the take gets no answer.
		server.stop();
		tap("Fall in the hall");
		assertEquals("Accepted", stored("1").status);

		// The 29 s and 1 s steps bracket the timeout: the dialog must be absent just before 30 s
		// and present at 30 s.
		host.advance(29000);
		assertFalse(host.screen().contains(host.app.getString(R.string.dialog_alarm_request_timeout)));
		host.advance(1000);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.dialog_alarm_request_timeout)));
		assertEquals("Unhandled", stored("1").status);
	}
}

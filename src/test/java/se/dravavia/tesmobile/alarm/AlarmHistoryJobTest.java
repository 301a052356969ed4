/*
 * Checks that an alarm Bo has taken and signed shows in the drawer's alarm history with its reason
 * and the service user's personal number, while an alarm nobody took stays out of it.
 */
package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;

/** Alarm history: the drawer's list of completed alarms, and the details of one. */
public class AlarmHistoryJobTest extends AlarmJobTestBase {

	@Test
	public void aSignedAlarmIsInTheHistoryWithItsDetails() throws Exception {
		loginBoInAlarmMode();
		// Both alarms are pushed and acknowledged, but only the first one is taken and signed.
		console("alarm C3 2 Fall in the hall", "ack of push 1000000");
		console("alarm C3 3 Door open", "ack of push 1000001");
		take("Fall in the hall");
		handleByButtons("False alarm");
		assertTrue(host.waitFor(10000, () -> host.top() instanceof MainActivity));

		drawer(host.app.getString(R.string.alarm_history));
		assertTrue(host.screen(), shows(host.app.getString(R.string.my_acked_alarms)));
		assertTrue(host.screen(), shows("Fall in the hall"));
		// Door open was never handled, so it must not be in the history.
		assertTrue(host.screen(), !host.screen().contains("Door open"));
		tap("Fall in the hall");
		assertTrue(host.screen(), host.screen().contains("Orsak: False alarm"));
		assertTrue(host.screen(), host.screen().contains("19281212-9012"));
	}
}

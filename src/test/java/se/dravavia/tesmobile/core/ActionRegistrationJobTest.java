/*
 * Logs in as a performer with action registration and opens a service user from the list to reach
 * RegistrationFragment. Tapping add reaches RegistrationAddActionsFragment with no actions
 * selected, and back returns to the same user's registration screen.
 */
package se.dravavia.tesmobile.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;

/** A performer with action registration: a service user opens RegistrationFragment, whose add button opens the actions. */
public class ActionRegistrationJobTest extends AppTestBase {

	@Test
	public void theAddButtonOpensTheActionsAndBackReturnsToTheServiceUser() {
		MainActivity main = login("anna", "anna123", 0);
		ListView users = (ListView) main.findViewById(R.id.userlist);
		// Four entries means two service users plus their letter section headers, so position 1 is
		// the first user.
		assertTrue(host.waitFor(10000, () -> users.getCount() == 4));
		shadowOf(users).performItemClick(1);
		host.serve();
		assertTrue(host.screen(), main.getVisibleFragment() instanceof RegistrationFragment && host.screen().contains("| Karin Lund |"));

		main.findViewById(R.id.add).performClick();
		host.serve();
		assertTrue(main.getVisibleFragment() instanceof RegistrationAddActionsFragment);
		assertTrue(host.screen(), host.screen().contains("| " + main.getString(R.string.no_selected_actions)));

		main.onBackPressed();
		host.serve();
		assertTrue(host.screen(), main.getVisibleFragment() instanceof RegistrationFragment && host.screen().contains("| Karin Lund |"));
	}
}

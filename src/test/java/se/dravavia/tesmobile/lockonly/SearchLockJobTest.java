package se.dravavia.tesmobile.lockonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.Test;

import lockstub.StandInLock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.LockUserInfo;

/**
 * The nearby-lock scan of the menu's Search lock.
 */
public class SearchLockJobTest extends LockJobTestBase {

	@Test
	public void nearbyLocksAreListedStrongestFirstWithTheirServiceUsers() throws Exception {
		inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FLAT_DOOR_KEY).setSignal(-80);
		inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY).setSignal(-50);
		// A lock that the server has not registered is not listed.
		inRange("00:02:5B:00:00:99", "Spare", StandInLock.CLASSIC, FRONT_DOOR_KEY).setSignal(-40);
		loginToHomeCareNorth();

		shadowOf(main).clickMenuItem(R.id.actionsearchlock);
		host.serve();
		final String found = "2 " + host.app.getString(R.string.found_locks);
		assertTrue(host.screen(), runUntil(15000, () -> host.screen().contains(found)));
		ListView list = (ListView) main.findViewById(R.id.locklistview);
		assertEquals("Karin Lund", ((LockUserInfo) list.getAdapter().getItem(0)).consumer.getName());
		assertEquals("Olle Strand", ((LockUserInfo) list.getAdapter().getItem(1)).consumer.getName());

		// A tap on a row opens the service user's lock screen.
		list.getAdapter().getView(0, null, list).performClick();
		host.serve();
		assertTrue(host.screen(), main.findViewById(R.id.centerImage) != null && host.screen().contains("Karin Lund"));
	}

	@Test
	public void aScanCutShortByTheScreenGoingOffRunsAgainWhenItComesBack() throws Exception {
		inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FLAT_DOOR_KEY);
		inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		loginToHomeCareNorth();

		shadowOf(main).clickMenuItem(R.id.actionsearchlock);
		host.serve();
		// The screen goes off once the LE scan is over and the classic discovery has begun.
		assertTrue(runUntil(5000, () -> BluetoothAdapter.getDefaultAdapter().isDiscovering()));
		host.sleep(1000);
		final String found = "2 " + host.app.getString(R.string.found_locks);
		assertTrue(host.screen(), runUntil(15000, () -> host.screen().contains(found)));
	}
}

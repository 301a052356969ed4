package se.dravavia.tesmobile.lockonly;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;

import lockstub.StandInLock;
import se.dravavia.tesmobile.R;

/**
 * A lock installer's jobs on the lock settings of a service user: remove a lock, install one
 * (find and read it, configure, test, register it in the server), and update one.
 */
public class ManageLocksJobTest extends LockJobTestBase {

	@Test
	public void removeTheFrontDoorThenInstallItAgain() throws Exception {
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.settingslayout);
		assertTrue(host.screen(), shows("Main entrance"));

		lockRowButton(R.id.removelock);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(serverSaid("post RegisterLock from anna: DeviceAddress=00025B3C4D5E PersonGuid= PrevPersonGUID=C1"));

		// With no lock left, the install screen opens; the installer names the new lock.
		click(R.id.addlockimage);
		type("Kitchen door");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains("S3C4D5E")));
		host.advance(1000);

		click(R.id.counterclockwise);
		click(R.id.unlock_install);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(20000, () -> !front.isLocked()));

		click(R.id.regorupdate);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), shows(R.string.dialog_lock_registered));
		assertTrue(front.isMountedRight());
		assertTrue(serverSaid("post RegisterLock from anna: SerialNumber=S3C4D5E DeviceAddress=00025B3C4D5E"));
		assertTrue(serverSaid("PersonGuid=C1 PersonnelGuid=P100 BatteryStatus=6800 Description=Kitchen door"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), shows("Kitchen door"));
	}

	@Test
	public void updateRenamesTheDoorInTheServer() throws Exception {
		inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.settingslayout);

		lockRowButton(R.id.uppdatelock);
		host.advance(300);
		assertTrue(host.screen(), shows("Main entrance"));
		type("Front entrance");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains("S3C4D5E")));
		host.advance(1000);

		click(R.id.regorupdate);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), shows(R.string.dialog_lock_registered));
		assertTrue(serverSaid("PersonGuid=C1 PersonnelGuid=P100 BatteryStatus=6800 Description=Front entrance"));
	}

	private void lockRowButton(int button) {
		ListView locks = (ListView) main.findViewById(R.id.numberoflocklist);
		locks.getAdapter().getView(0, null, locks).findViewById(button).performClick();
		host.serve();
	}
}

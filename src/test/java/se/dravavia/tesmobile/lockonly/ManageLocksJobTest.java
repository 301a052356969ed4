/*
 * Plays a lock installer on a service user's lock settings: removing a lock, installing one and
 * renaming one. Installing means naming, finding and reading the lock, then choosing its direction
 * or calibrating it, test-unlocking it and registering it, each checked against the RegisterLock
 * posts the server receives. Dialogs are answered with type and press from the base class.
 * lockRowButton taps a button in the first row of the lock list. The last test checks that a phone
 * without Bluetooth LE leaves no lock-search thread running.
 */
package se.dravavia.tesmobile.lockonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

import lockstub.StandInLock;
import se.dravavia.tesmobile.R;
import se.jalrizo.mobile.lock.SttLockSearcher;

/**
 * A lock installer's jobs on the lock settings of a service user: remove a lock, install one
 * (find and read it, configure, calibrate and test it, register it in the server), and update one.
 */
public class ManageLocksJobTest extends LockJobTestBase {
	/**
	 * The address of the unowned lock the seed adds, with colons as the lock itself reports it.
	 */
	private static final String HALL_DOOR = "18:E2:88:00:00:02";

	/** The server also knows an ACE lock that is not installed anywhere yet. */
	@Override
	protected String seed(String xml) throws Exception {
		// owner is empty, so this lock belongs to nobody until the install registers it to Olle
		// Strand.
		return super.seed(xml).replace("<List category=\"ALARM_REASON\">",
				"<Lock address='18E288000002' type='3' owner='' key='" + FLAT_DOOR_KEY + "'/><List category=\"ALARM_REASON\">");
	}

	@Test
	public void removeTheFrontDoorThenInstallItAgain() throws Exception {
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.settingslayout);
		assertTrue(host.screen(), shows("Main entrance"));

		// Removal posts RegisterLock with an empty PersonGuid and the former owner C1 in
		// PrevPersonGUID.
		lockRowButton(R.id.removelock);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(serverSaid("post RegisterLock from anna: DeviceAddress=00025B3C4D5E PersonGuid= PrevPersonGUID=C1"));

		// Once the server takes the removal, with no lock left, the install screen opens; the
		// installer names the new lock.
		assertTrue(host.screen(), host.waitFor(20000, () -> host.top().findViewById(R.id.addlockimage) != null));
		// The name typed into this dialog is posted later as Description.
		click(R.id.addlockimage);
		type("Kitchen door");
		press(DialogInterface.BUTTON_POSITIVE);
		// The serial number is shown once the lock has been found and read.
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains("S3C4D5E")));
		host.advance(1000);

		// This direction choice is what isMountedRight confirms after the registration.
		click(R.id.counterclockwise);
		// The classic test unlock needs a confirming dialog before the door opens.
		click(R.id.unlock_install);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(20000, () -> !front.isLocked()));

		// Registration posts the serial, the address, owner C1, installer P100, the battery value
		// and the typed name.
		click(R.id.regorupdate);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), shows(R.string.dialog_lock_registered));
		assertTrue(front.isMountedRight());
		assertTrue(serverSaid("post RegisterLock from anna: SerialNumber=S3C4D5E DeviceAddress=00025B3C4D5E"));
		assertTrue(serverSaid("PersonGuid=C1 PersonnelGuid=P100 BatteryStatus=6800 Description=Kitchen door"));
		// Closing the registered dialog goes back to the lock list, which must now show the new
		// name.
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
		// The current name is shown before it is replaced by the typed one.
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

	@Test
	public void addAnAceDoorCalibrateAndTestIt() throws Exception {
		StandInLock hall = inRange(HALL_DOOR, "Hall door", StandInLock.ACE, FLAT_DOOR_KEY);
		// The hall lock reports a firmware version of its own, set before the app reads it.
		hall.setFirmwareVersion("H2305_NEC3.1.0_1");
		loginToHomeCareNorth();
		openServiceUser("Olle Strand");
		click(R.id.settingslayout);

		click(R.id.addnewlocklayout);
		type("Hall door");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains("S000002")));

		// A security lock must be calibrated.
		click(R.id.locksecurity);
		assertTrue(host.screen(), shows(R.string.dialog_lock_calibrate));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), runUntil(5000, () -> host.screen().contains(host.app.getString(R.string.dialog_lock_calibrate_done))));
		press(DialogInterface.BUTTON_POSITIVE);
		// Calibration must have written 4 to setting 8 of the lock.
		assertEquals(4, hall.setting(8));

		// Unlike the classic door, this ACE test unlock needs no confirming dialog.
		click(R.id.unlock_install);
		assertTrue(runUntil(5000, () -> !hall.isLocked()));

		click(R.id.regorupdate);
		assertTrue(host.screen(), shows(R.string.dialog_lock_registered));
		// The ACE registration posts an empty LockConfiguration and owner C2.
		assertTrue(serverSaid("post RegisterLock from anna: SerialNumber=S000002 DeviceAddress=18E288000002 LockConfiguration= PersonGuid=C2"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), shows("Hall door"));
	}

	@Test
	public void aPhoneWithoutBluetoothLeEndsItsLockSearchThread() throws Exception {
		// This switches off the LE feature that the base class switched on before the test.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		// Threads are captured before login, so only threads started afterwards are checked for
		// SttLockSearcher frames.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.settingslayout);

		click(R.id.addnewlocklayout);
		type("Back door");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains("S3C4D5E")));
		// The classic discovery ends on the main thread; the search's own thread ends with it.
		assertTrue(host.waitFor(10000, () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !before.contains(t.getKey())
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(SttLockSearcher.class.getName())))));
	}

	/**
	 * Builds a fresh view for row 0 from the adapter and clicks a button in it, so the click
	 * reaches whatever listener the adapter attaches to that row.
	 */
	private void lockRowButton(int button) {
		ListView locks = (ListView) main.findViewById(R.id.numberoflocklist);
		locks.getAdapter().getView(0, null, locks).findViewById(button).performClick();
		host.serve();
	}
}

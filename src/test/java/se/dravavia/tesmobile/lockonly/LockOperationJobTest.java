/*
 * Drives a service user's lock screen through unlock and lock, and through the ways an operation
 * can fail. Each test puts locks in range with inRange, logs anna in and opens a service user. It
 * then taps the centre image or the lock button and checks the lock's state, the dialog shown and
 * the event line the server received. seed reads the running test's name through the TestName
 * rule, so one class can seed each test differently.
 */
package se.dravavia.tesmobile.lockonly;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import lockstub.StandInLock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;

/**
 * Lock and unlock a door from the service user's lock screen, and the result handling after it.
 */
public class LockOperationJobTest extends LockJobTestBase {

	/**
	 * seed reads the current method name from this rule to choose the expired-key variant.
	 */
	@Rule
	public final TestName test = new TestName();

	/**
	 * Karin Lund also has a back door, so the lock screen asks which door to open. For the expired
	 * key, the server hands out the front door's key valid until this midnight.
	 */
	@Override
	protected String seed(String xml) throws Exception {
		// The match includes the double-quoted firmware prefix, so it only changes the lock with
		// firmware starting H1793. The back door added below uses single quotes, so it keeps
		// validDays='1'.
		if (test.getMethodName().startsWith("anExpiredKey")) {
			xml = xml.replace("validDays=\"1\" firmware=\"H1793", "validDays=\"0\" firmware=\"H1793");
		}
		// super.seed drops ActionReg first. The back door goes in just before the ALARM_REASON
		// list, owned by C1 and holding the front door's key, so Karin Lund has two doors and
		// every tap asks which one.
		return super.seed(xml).replace("<List category=\"ALARM_REASON\">", "<Lock address='00025B3C4D5F' name='Back door' type='1'"
				+ " owner='C1' key='" + FRONT_DOOR_KEY + "' validDays='1' firmware='H1793_NEC2.2.0_1' description='Back entrance'/>"
				+ "<List category=\"ALARM_REASON\">");
	}

	@Test
	public void unlockAndLockTheChosenDoor() throws Exception {
		// Only the front door is in range, so picking Main entrance must reach this lock.
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");

		click(R.id.centerImage);
		pick("Main entrance");
		assertTrue(host.waitFor(20000, () -> !front.isLocked()));
		// For this classic door the unlock is posted as Event=1 and the lock further down as
		// Event=0, both with Result=0.
		assertTrue(serverSaid("DeviceAddress=00025B3C4D5E Event=1 Result=0"));
		// The front door's firmware is older than the recommended one.
		assertTrue(host.screen(), shows(R.string.dialog_lock_firmware_upgrade));
		// Declining the upgrade offer takes the dialog off the lock screen before the next tap.
		press(DialogInterface.BUTTON_NEGATIVE);

		// The lock button offers the same door choice as the unlock.
		click(R.id.lockbig);
		pick("Main entrance");
		assertTrue(host.waitFor(20000, front::isLocked));
		assertTrue(serverSaid("DeviceAddress=00025B3C4D5E Event=0 Result=0"));

		// The history tab lists both operations.
		main.onBackPressed();
		// Leaving the lock screen shows the history tab, which must hold both outcome strings.
		host.serve();
		assertTrue(host.screen(), shows(R.string.lock_success));
		assertTrue(host.screen(), shows(R.string.unlock_success));
	}

	@Test
	public void turningTheScreenWhileTheDoorsAreOfferedDropsTheChoice() throws Exception {
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.centerImage);
		assertTrue(host.screen(), shows("Back entrance"));

		// turn recreates the activity and returns the new MainActivity; main is replaced so later
		// lookups hit the live one.
		main = (MainActivity) host.turn();
		// The door list is not restored after the turn, so the user must open the service user
		// again.
		assertFalse(host.screen(), host.screen().contains("Back entrance"));
		openServiceUser("Karin Lund");
		click(R.id.centerImage);
		pick("Main entrance");
		assertTrue(host.waitFor(20000, () -> !front.isLocked()));
	}

	@Test
	public void aceDoorOpensThroughTheLockChainAndWarnsOfALowBattery() throws Exception {
		StandInLock flat = inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FLAT_DOOR_KEY);
		// 6300 mV is low enough to give a warning but still lets the door open.
		flat.setBatteryMillivolts(6300);
		loginToHomeCareNorth();
		openServiceUser("Olle Strand");

		click(R.id.centerImage);
		// An ACE door needs no door pick. runUntil advances the app clock 100 ms per step, so
		// 10000 allows up to 100 steps.
		assertTrue(host.screen(), runUntil(10000, () -> !flat.isLocked()));
		assertTrue(host.screen(), shows(R.string.enter_door));
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains(host.app.getString(R.string.dialog_lock_battery_low))));
		assertTrue(serverSaid("DeviceAddress=18E288CCDDEE Event=0 Result=0 BatteryStatus=6300"));
	}

	@Test
	public void anAceDoorWithAnotherKeyDeniesAccess() throws Exception {
		// The flat door holds the front door's key, so the app's key does not match it and the
		// door stays locked.
		StandInLock flat = inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FRONT_DOOR_KEY);
		loginToHomeCareNorth();
		openServiceUser("Olle Strand");

		click(R.id.centerImage);
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains(host.app.getString(R.string.dialog_lock_access_denied))));
		assertTrue(flat.isLocked());
	}

	@Test
	public void aDoorOutOfRangeGivesACommunicationError() throws Exception {
		// No lock is put in range, so the unlock fails and the server gets Result=1.
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.centerImage);
		pick("Main entrance");
		assertTrue(host.screen(), shows(R.string.lock_communication_error));
		assertTrue(serverSaid("DeviceAddress=00025B3C4D5E Event=1 Result=1"));
	}

	@Test
	public void anAceDoorThatNeverAnswersTimesOut() throws Exception {
		// With no ACE lock in range, the app is given up to 45000 ms of clock time to report no
		// contact.
		loginToHomeCareNorth();
		openServiceUser("Olle Strand");
		click(R.id.centerImage);
		assertTrue(host.screen(), runUntil(45000, () -> host.screen().contains(host.app.getString(R.string.dialog_lock_no_contact))));
		assertTrue(serverSaid("DeviceAddress=18E288CCDDEE Event=0 Result=1"));
	}

	@Test
	public void anExpiredKeyIsRefusedWithoutContactingTheDoor() throws Exception {
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.centerImage);
		pick("Main entrance");
		assertTrue(host.screen(), shows(R.string.dialog_lock_access_denied));
		// An empty log shows the app refused the expired key without sending anything to the lock.
		assertTrue(front.isLocked() && front.log().isEmpty());
	}

	@Test
	public void aWeakBatteryStopsTheMotor() throws Exception {
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		// At 5900 mV, unlike 6300 in the ACE test, the door stays locked, and the server gets
		// Result=1 with that battery value.
		front.setBatteryMillivolts(5900);
		loginToHomeCareNorth();
		openServiceUser("Karin Lund");
		click(R.id.centerImage);
		pick("Main entrance");
		assertTrue(host.screen(), shows(R.string.dialog_lock_battery_bad));
		assertTrue(front.isLocked());
		assertTrue(serverSaid("DeviceAddress=00025B3C4D5E Event=1 Result=1 BatteryStatus=5900"));
	}
}

package se.dravavia.tesmobile.lockhelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;

import lockstub.StandInLock;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.lockonly.LockJobTestBase;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;

/**
 * Firmware: downloaded from the server after the team is chosen, and installed when the user
 * accepts the upgrade offered after a lock operation.
 */
public class LockUpgradeJobTest extends LockJobTestBase {

	@Test
	public void classicDoorIsUpgradedAfterItsLogIsRead() throws Exception {
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		// The lock's clock is a day ahead, out of the period of the key the phone holds; at noon, so
		// that the temporary key for its day still holds when the lock is back after the upgrade.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 12);
		upgradeFrontDoor(front, tomorrow);
		assertEquals("H1793_NEC2.2.0_1", front.firmwareVersion());
		assertTrue(serverSaid("temporary key for 00025B3C4D5E to anna"));
		assertTrue(serverSaid("FirmwareUpgradeReport from anna: PersonnelID=P100 Result=SUCCESS Version=H1793_NEC2.2.0_1 DeviceAddress=00025B3C4D5E"));
		// The lock's log, read before the upgrade, goes with the report.
		assertTrue(serverSaid("Unlock OK"));
		assertEquals("H1793_NEC2.2.0_1", installedVersion(FRONT_DOOR));
	}

	@Test
	public void theWholeLogGoesWithTheUpgradeReport() throws Exception {
		StandInLock front = inRange(FRONT_DOOR, "Front door", StandInLock.CLASSIC, FRONT_DOOR_KEY);
		// Two log entries before the unlock: the battery goes low and back.
		front.setBatteryMillivolts(6300);
		front.setBatteryMillivolts(6800);
		// At noon, so that the lock's day does not end during the upgrade.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		upgradeFrontDoor(front, noon);
		assertTrue(serverSaid("Battery status changed"));
		assertTrue(serverSaid("Unlock OK"));
	}

	@Test
	public void aceDoorIsUpgradedOverBluetoothLe() throws Exception {
		StandInLock flat = inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FLAT_DOOR_KEY);
		offerFlatDoorUpgrade();
		press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.screen(), runUntil(60000, () -> host.screen().contains(host.app.getString(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS))));
		assertEquals("H2305_NEC3.1.0_1", flat.firmwareVersion());
		assertTrue(serverSaid("FirmwareUpgradeReport from anna: PersonnelID=P100 Result=SUCCESS Version=H2305_NEC3.1.0_1 DeviceAddress=18E288CCDDEE"));
		assertEquals("H2305_NEC3.1.0_1", installedVersion(FLAT_DOOR));
	}

	@Test
	public void aceDoorThatRefusesTheLoginEndsTheUpgradeWithAnError() throws Exception {
		StandInLock flat = inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FLAT_DOOR_KEY);
		offerFlatDoorUpgrade();
		// The lock's clock is a day ahead, out of the period of the key the phone holds.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		flat.setClock(tomorrow.getTime());
		press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.screen(), runUntil(60000, () -> host.screen().contains(host.app.getString(R.string.ALERT_FIRMWAREUPGRADE_ERROR))));
	}

	private String installedVersion(String address) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			LockInfo lock = LockInfoStorage.getLockInfoFromCursor(new LockInfoStorage(host.app).getLockInfoByAddress(address, db));
			return lock.installedVersion;
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/** Logs in once the firmware is fetched, offers the front door's upgrade, sets the lock's clock and upgrades. */
	private void upgradeFrontDoor(StandInLock front, Calendar clock) throws Exception {
		loginToHomeCareNorth();
		assertTrue(host.waitFor(20000, () -> new File(host.app.getDir("LockFirmwares", Context.MODE_PRIVATE), "H1793_NEC2.2.0_1#46273.dat").exists()
				&& new File(host.app.getDir("LockFirmwareSignatures", Context.MODE_PRIVATE), "H1793_NEC2.2.0_1_00025B3C4D5E.sig").exists()));

		openServiceUser("Karin Lund");
		click(R.id.centerImage);
		assertTrue(host.screen(), shows(R.string.dialog_lock_firmware_upgrade));
		front.setClock(clock.getTime());
		press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.screen(), shows(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
	}

	/** Logs in and opens the flat door's lock, which offers its upgrade. */
	private void offerFlatDoorUpgrade() throws Exception {
		loginToHomeCareNorth();
		openServiceUser("Olle Strand");
		click(R.id.centerImage);
		assertTrue(host.screen(), runUntil(30000, () -> host.screen().contains(host.app.getString(R.string.dialog_lock_firmware_upgrade))));
	}
}

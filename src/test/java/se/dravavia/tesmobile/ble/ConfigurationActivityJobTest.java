/*
 * Exercises the lock configuration screen through intents. A read intent with the lock's address
 * list returns the lock's settings as GenericValues in the result. A write intent with the address
 * and edited values changes the lock object's settings and blacklist. The run helper starts the
 * screen for a result from the top activity, waits until it is destroyed and requires RESULT_OK.
 */
package se.dravavia.tesmobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import lockstub.StandInLock;
import se.dravavia.tesmobile.ble.data.GenericValues;
import se.dravavia.tesmobile.ble.data.Utility;
import se.dravavia.tesmobile.lockonly.LockJobTestBase;

/**
 * The ACE lock's configuration screen, opened by its intent: it reads the lock's settings, and
 * writes settings back.
 */
public class ConfigurationActivityJobTest extends LockJobTestBase {

	@Test
	public void readsTheSettingsAndWritesThemBack() throws Exception {
		StandInLock flat = inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FLAT_DOOR_KEY);
		host.launch();

		Intent read = new Intent(host.app, ConfigurationActivity.class)
				.putExtra(ConfigurationActivity.CONFIGURATION_ACTION, ConfigurationActivity.READ_CONFIGURATION)
				.putStringArrayListExtra(ConfigurationActivity.LIST_OF_DRAVAVIA_DEVICES, new ArrayList<String>(Arrays.asList(FLAT_DOOR)));
		Intent result = run(read);
		GenericValues values = (GenericValues) result.getSerializableExtra(ConfigurationActivity.CONFIGURATION_VALUES);
		assertEquals(5, values.lock_hold_time_s);
		assertEquals(6800, values.battery_level_mv);
		assertEquals("SCCDDEE", values.serialNumber);
		assertEquals("1.0", values.firmware);

		values.lock_hold_time_s = 9;
		values.setBlacklistAddress("AABBCCDDEEFF");
		run(write(values));
		// The value written as lock_hold_time_s is read back from the lock at setting(12).
		assertEquals(9, flat.setting(12));
		// The blacklist address is given without separators and reads back from the lock as
		// colon-separated pairs.
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF"), flat.blacklist());
	}

	@Test
	public void writesTheSettingsWithoutSettingTheClock() throws Exception {
		StandInLock flat = inRange(FLAT_DOOR, "Flat door", StandInLock.ACE, FLAT_DOOR_KEY);
		host.launch();
		GenericValues values = new GenericValues();
		// The values are built locally from a 20-byte buffer with no prior read; the write must
		// still succeed and set the hold time.
		values.storeValues(new byte[20]);
		values.lock_hold_time_s = 9;
		run(write(values));
		assertEquals(9, flat.setting(12));
	}

	/** The intent that writes these values to the flat door. */
	private Intent write(GenericValues values) {
		return new Intent(host.app, ConfigurationActivity.class)
				.putExtra(ConfigurationActivity.CONFIGURATION_ACTION, ConfigurationActivity.WRITE_CONFIGURATION)
				.putExtra(Utility.DRAVAVIA_LOCK_ADDRESS, FLAT_DOOR)
				.putExtra(ConfigurationActivity.CONFIGURATION_VALUES, values);
	}

	/** Sends the intent and runs the screen until it ends; gives its result, which must be OK. */
	private Intent run(Intent intent) throws Exception {
		host.top().startActivityForResult(intent, 1);
		host.serve();
		final Activity screen = host.top();
		assertTrue(screen instanceof ConfigurationActivity);
		// runUntil keeps the host running for up to 15 s until the screen is destroyed, which is
		// how it ends its work.
		assertTrue(runUntil(15000, () -> screen.isDestroyed()));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}
}

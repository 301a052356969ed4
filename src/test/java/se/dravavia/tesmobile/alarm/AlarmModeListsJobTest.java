/*
 * Checks alarm mode after a second login with a secondary DM80 set: the alarm reasons and the
 * service list are stored, and one keep-alive reaches both servers. storedServices reads the names
 * of services S1 to S3 from the shared database and closes it again.
 */
package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.TesListItem;
import se.dravavia.tesmobile.storage.AlarmReasonListStorage;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.ServiceInfoStorage;

/**
 * Alarm mode after login, with a secondary DM80: the alarm reasons and the service list are fetched
 * and kept, and the keep-alive reaches each DM80.
 */
public class AlarmModeListsJobTest extends AlarmJobTestBase {

	@Test
	public void loginKeepsTheListsAndTheKeepAliveReachesTheServer() throws Exception {
		// The second login sets alarm mode up (see loginBoInAlarmMode); a secondary DM80 is set for it.
		loginBo();
		logout();
		// The secondary must be in the settings before the second login, which is the one that
		// sets alarm mode up.
		secondaryDm80();
		login("bo", "bo456", 0);
		// The reasons are fetched after login, so this waits until the stored list is no longer
		// null.
		assertTrue(host.waitFor(20000, () -> new AlarmReasonListStorage().loadData().reasonList != null));
		List<String> reasons = new ArrayList<String>();
		for (TesListItem item : new AlarmReasonListStorage().loadData().reasonList) {
			reasons.add(item.itemText);
		}
		assertEquals("[Fall, Needed help to the toilet, False alarm]", reasons.toString());
		assertTrue(host.waitFor(10000, () -> "[Shower, Medication, Shopping]".equals(storedServices().toString())));

		ScheduledAlarm keepAlive = scheduled("com.sttcondigi.com.KeepAlive");
		// The keep-alive repeats every 80000 ms.
		assertEquals(80000, keepAlive.getIntervalMs());
		// Sending the pending intent fires the keep-alive now instead of waiting out the interval.
		keepAlive.operation.send();
		assertTrue(serverSaid("keep-alive from bo"));
		assertTrue(host.waitFor(10000, () -> secondary.lines().toString().contains("keep-alive from bo")));
	}

	private List<String> storedServices() {
		List<String> names = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ServiceInfoStorage storage = new ServiceInfoStorage();
		Cursor c = storage.getServiceCusor(new String[] { "S1", "S2", "S3" }, db);
		// Services are read only when the cursor has rows; otherwise the list stays empty and the
		// wait above keeps polling.
		if (c.getCount() > 0) {
			for (Service s : storage.getServices(c)) {
				names.add(s.name);
			}
		}
		// The cursor and the database are closed on every call, so polling does not leave the
		// database open.
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return names;
	}
}

/*
 * Round-trips one Visit through VisitStorage on Robolectric's application context. The visit is
 * stored and read back through a status query on the shared DatabaseManager connection, then
 * compared field by field. After all visits are deleted, the same query must return no rows.
 */
package se.dravavia.tesmobile.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.visit.Visit;

@RunWith(RobolectricTestRunner.class)
public class VisitStorageTest {

	@Test
	public void visitIsStoredReadBackAndDeleted() {
		Visit visit = new Visit();
		visit.serverId = "V-1";
		visit.name = "Morning";
		// A fixed instant, so the read-back Date can be compared with equals.
		visit.startTime = new Date(1709629200000L);
		visit.expectedDuration = 45;
		visit.setLocked(true);
		Service shower = new Service();
		shower.id = "7";
		shower.name = "Shower";
		visit.plannedServices = new ArrayList<Service>();
		visit.plannedServices.add(shower);
		VisitStorage storage = new VisitStorage(RuntimeEnvironment.getApplication());

		storage.storeVisit(visit);

		// storeVisit must give the visit its row id; a positive value shows it was inserted.
		assertTrue(visit.id > 0);
		// Each openDatabase is paired with closeDatabase in the finally block, so the connection
		// is released even when an assertion fails.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// The newly stored visit is expected to be found under status "0".
			Cursor c = storage.getVisitsWithStatus(new String[] { "0" }, db);
			assertTrue(c.moveToFirst());
			Visit back = VisitStorage.getSimpleVisitFromCursor(c);
			c.close();
			assertEquals(visit.id, back.id);
			assertEquals("V-1", back.serverId);
			assertEquals("Morning", back.name);
			assertEquals(visit.startTime, back.startTime);
			// endTime was never set, so it must come back as null rather than some default date.
			assertNull(back.endTime);
			assertEquals(45, back.expectedDuration);
			assertTrue(back.isLocked());
			assertEquals("Shower", back.plannedServices.get(0).name);

			storage.deleteAllVisits();

			c = storage.getVisitsWithStatus(new String[] { "0" }, db);
			assertEquals(0, c.getCount());
			c.close();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
}

package se.dravavia.tesmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.data.PersonnelActivity;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.visit.Visit;

/** A scanned NFC tag opens TagRegistrationActivity, which registers it to the visited service user. */
public class TagRegistrationJobTest extends AppTestBase {

	/**
	 * Logs in, makes Olle Strand's planned visit the active one, and scans Karin Lund's tag (seed:
	 * rfid 04A1B2C3) as Android hands a tag to the app. The visit screen that makes a visit active
	 * is not part of this program: the test picks the visit as that screen would.
	 */
	private void scanKarinsTagAtOllesVisit() {
		scanAtOllesVisit(new byte[] { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 }, "04a1b2c3");
	}

	private void scanAtOllesVisit(byte[] tag, String tagId) {
		login("anna", "anna123", 0);
		for (PersonnelActivity pa : host.app.session().getVisitHandler().getPlannedActivities()) {
			if (pa instanceof Visit && ((Visit) pa).consumer != null && "Olle Strand".equals(((Visit) pa).consumer.getName())) {
				host.app.session().setActiveVisit((Visit) pa);
			}
		}
		host.app.startActivity(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(host.app.getPackageName())
				.putExtra(NfcAdapter.EXTRA_ID, tag)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.serve();
		assertTrue(host.screen(), host.top() instanceof TagRegistrationActivity
				&& host.screen().contains(tagId) && host.screen().contains("Olle Strand"));
	}

	private String rfidOf(String ssn) {
		Cursor c = DatabaseManager.getInstance().openDatabase()
				.rawQuery("SELECT RFID FROM PERSON_INFO WHERE SSN = ?", new String[] { ssn });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	@Test
	public void aTagMovedToTheVisitedServiceUserIsRegisteredAndStored() {
		scanKarinsTagAtOllesVisit();

		host.top().findViewById(R.id.register).performClick();
		assertTrue(serverSaid("post RegisterRFID from anna"));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains(host.app.getString(R.string.register_rfid_done))));
		assertEquals("04a1b2c3", rfidOf("19350505-5678"));
		assertEquals("", rfidOf("19400101-1234"));
	}

	@Test
	public void aTagNoServiceUserHoldsIsRegistered() {
		scanAtOllesVisit(new byte[] { 0x0A, 0x0B, 0x0C, 0x0D }, "0a0b0c0d");

		host.top().findViewById(R.id.register).performClick();
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains(host.app.getString(R.string.register_rfid_done))));
		assertEquals("0a0b0c0d", rfidOf("19350505-5678"));
	}

	@Test
	public void withoutTheServerTheRegistrationFails() {
		scanKarinsTagAtOllesVisit();
		server.stop();

		host.top().findViewById(R.id.register).performClick();
		assertTrue(host.screen(), host.waitFor(30000, () -> host.screen().contains(host.app.getString(R.string.register_rfid_failed))));
		assertEquals("04a1b2c3", rfidOf("19400101-1234"));
	}
}

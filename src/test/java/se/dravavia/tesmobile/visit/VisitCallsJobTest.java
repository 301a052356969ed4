package se.dravavia.tesmobile.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.NoteInfo;
import se.dravavia.tesmobile.data.PersonnelActivity;
import se.dravavia.tesmobile.dm80.Dm80Client;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;
import se.dravavia.tesmobile.storage.DatabaseManager;

/**
 * The visit calls of VisitController, made after a login as the visit screens would make them
 * (those screens are not part of this program): their VISIT_INFO rows and their posts.
 */
public class VisitCallsJobTest extends AppTestBase {

	/** The seed's note is from 07:45 today; from midnight, so that a note sent now comes after it. */
	@Override
	protected String seed(String xml) throws Exception {
		return xml.replace("time=\"07:45\"", "time=\"00:00\"");
	}

	private VisitController visits() {
		login("anna", "anna123", 0);
		linkFree();
		return host.app.session().getVisitHandler();
	}

	/**
	 * Waits until the app has nothing out to the server. A message sent while the answer to the
	 * last one is on its way is queued for the link's next free turn, which may already have passed.
	 */
	private void linkFree() {
		Dm80Client primary = host.app.session().getDm80ClientsCommunicator().getClient(Dm80Index.PRIMARY);
		assertTrue(host.waitFor(10000, () -> !primary.isBusySendingRequest()));
	}

	private Visit planned(VisitController visits, String name) {
		for (PersonnelActivity pa : visits.getPlannedActivities()) {
			if (pa instanceof Visit && name.equals(pa.getName())) {
				return (Visit) pa;
			}
		}
		throw new AssertionError(name);
	}

	private long rowsStoredBy(String operator) {
		long n = DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "VISIT_INFO", "operator = ?", new String[] { operator });
		DatabaseManager.getInstance().closeDatabase();
		return n;
	}

	@Test
	public void visitsAreReportedAndStored() {
		VisitController visits = visits();
		Visit morning = planned(visits, "Morning visit");
		Visit evening = planned(visits, "Evening visit");

		visits.reportCommonVisit(evening, 1);
		assertTrue(serverSaid("VisitID=V3 RegType=31 PersonnelID=P100 PersonnelName=anna"));
		assertEquals(0, rowsStoredBy("anna"));

		linkFree();
		morning.performedServices = new ArrayList<>(visits.getServiceList().subList(0, 2));
		morning.endTime = new Date();
		visits.reportVisit(morning, 2);
		assertTrue(serverSaid("PersonKey/SSN=19400101-1234 VisitID=V1 RegType=36 PersonnelID=P100 PersonnelName=anna Service/DateTime="));
		assertTrue(serverSaid("Service/ServiceID=S2"));
		assertEquals(1, rowsStoredBy("anna"));

		visits.storeFinishedVisit(evening);
		assertEquals(2, rowsStoredBy("anna"));
		assertSame(evening, visits.getStoredVisits().get(0));
	}

	@Test
	public void notesAreSentAndListed() {
		VisitController visits = visits();
		Visit morning = planned(visits, "Morning visit");

		visits.sendNote(morning, "");
		visits.sendNote(morning, "Door was open");
		assertTrue(serverSaid("RegType=99"));
		linkFree();
		final AtomicReference<Vector<NoteInfo>> notes = new AtomicReference<>();
		visits.requestNoteListData(morning.consumer.personKeyId, new Session.FetchNoteListCallback() {
			@Override
			public void onFetchNoteListDataReceived(Vector<NoteInfo> noteList) {
				notes.set(noteList);
			}

			@Override
			public void onFailure(int reason, String msg) {
			}
		});
		assertTrue(host.waitFor(10000, () -> notes.get() != null));
		StringBuilder texts = new StringBuilder();
		for (NoteInfo n : notes.get()) {
			texts.append(n.description).append('|');
		}
		assertEquals("Slept badly last night.|Door was open|", texts.toString());
		assertEquals("the empty note is not sent", 1, server.lines().stream().filter(l -> l.contains("RegType=99")).count());
	}

	@Test
	public void eachNoteListGoesToItsOwnRequest() {
		VisitController visits = visits();
		final AtomicReference<Vector<NoteInfo>> karin = new AtomicReference<>();
		final AtomicReference<Vector<NoteInfo>> olle = new AtomicReference<>();
		// The server, held here, answers once both requests are made.
		synchronized (server) {
			visits.requestNoteListData(planned(visits, "Morning visit").consumer.personKeyId, notesTo(karin));
			visits.requestNoteListData(planned(visits, "Shopping").consumer.personKeyId, notesTo(olle));
		}
		assertTrue(host.waitFor(10000, () -> karin.get() != null && olle.get() != null));
		assertEquals(1, karin.get().size());
		assertEquals(0, olle.get().size());
	}

	private static Session.FetchNoteListCallback notesTo(final AtomicReference<Vector<NoteInfo>> notes) {
		return new Session.FetchNoteListCallback() {
			@Override
			public void onFetchNoteListDataReceived(Vector<NoteInfo> noteList) {
				notes.set(noteList);
			}

			@Override
			public void onFailure(int reason, String msg) {
			}
		};
	}
}

/*
 * Tests that DM80 replies sent through a LocalDm80 connection are parsed into the object each
 * request receives in onResponse. The cases are the login fields, a two-list reply that also
 * writes person and lock rows to the app database, and a lock list with one bad entry. Each test's
 * anonymous request subclass adds its onResponse argument to the shared queue. exchange sends the
 * request, answers it with an XML envelope and waits for that argument.
 */
package se.dravavia.tesmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dravavia.tesmobile.dm80.ListRequest;
import se.dravavia.tesmobile.dm80.LocalDm80;
import se.dravavia.tesmobile.dm80.LoginRequest;
import se.dravavia.tesmobile.dm80.MultiListRequest;
import se.dravavia.tesmobile.dm80.Request;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;

/**
 * Replies reach SttXmlParser as the app reads them: framed, Base64, SttCipher and gzip, through
 * Dm80Client.
 */
@RunWith(RobolectricTestRunner.class)
public class SttXmlParserTest {
	/**
	 * The request callbacks and the test thread meet only here. If no reply is parsed, poll gives
	 * null, and the test fails on its first field access.
	 */
	private final BlockingQueue<Object> responses = new LinkedBlockingQueue<Object>();
	private LocalDm80 dm80;

	@Before
	public void setUp() throws Exception {
		// A new LocalDm80 per test gives each test its own port, connection and communicator.
		dm80 = new LocalDm80();
	}

	@After
	public void tearDown() throws Exception {
		dm80.close();
	}

	/** Sends request, answers it with data and returns what the request was handed. */
	private Object exchange(Request request, String data) throws Exception {
		dm80.send(request);
		// The envelope echoes the request's own message id, which is how the reply reaches this
		// request's onResponse. DateTime is a fixed value that none of the tests check.
		dm80.reply("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Response>\r\n  <MessageID>"
				+ request.getMsgId() + "</MessageID>\r\n  <DateTime>20240305101500</DateTime>\r\n"
				+ "  <Data>" + data + "</Data>\r\n</Response>");
		// Waits at most ten seconds, so a reply the parser drops fails the test instead of hanging
		// it.
		return responses.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void loginReplyFillsTheLoginResponse() throws Exception {
		LoginRequest login = new LoginRequest("anna", "md5", "rsa", new PhoneSettings()) {
			@Override
			public void onResponse(Object data) {
				responses.add(data);
			}
		};

		// The reply holds edge cases: an empty ProtocolVersion, an escaped ampersand, a
		// non-numeric RequestTimeout ("x") and an extra NewSetting element.
		LoginResponse r = (LoginResponse) exchange(login, "<MELoginResponse>"
				+ "<Status>Accepted</Status><ProtocolVersion/><PersonnelID>P-7</PersonnelID>"
				+ "<Application>Alarm &amp; Action</Application><KeepAliveTimeout>60</KeepAliveTimeout>"
				+ "<RequestTimeout>x</RequestTimeout><PINCodeEnabled>true</PINCodeEnabled>"
				+ "<NewSetting><Part>1</Part></NewSetting><UseNotes>2</UseNotes>"
				+ "<Departments><Department><Name>Norr</Name><Guid>D1</Guid>"
				+ "<Roles><Role>AlarmOp</Role><Role>Performer</Role></Roles>"
				+ "<Modules><Module>Alarm</Module></Modules></Department></Departments>"
				+ "</MELoginResponse>");

		assertEquals("Accepted", r.status);
		assertEquals("P-7", r.personnelId);
		assertEquals("Alarm & Action", r.application);
		assertEquals(60, r.keepAliveTimeout);
		// The "x" does not fail the parse. requestTimeout keeps the value a fresh LoginResponse
		// starts with.
		assertEquals(new LoginResponse().requestTimeout, r.requestTimeout);
		assertTrue(r.pinCodeEnabled);
		assertEquals(2, r.useNotesMode);
		Department d = r.departments.get(0);
		assertEquals("Norr", d.mName);
		assertEquals("D1", d.mGuid);
		// Roles keep their order in the reply.
		assertEquals("[AlarmOp, Performer]", d.mRoles.toString());
		assertEquals("[Alarm]", d.mModules.toString());
	}

	@Test
	public void listReplyFillsThePersonAndLockRows() throws Exception {
		MultiListRequest lists = new MultiListRequest() {
			@Override
			public void onResponse(Object data) {
				responses.add(data);
			}
		};
		// Two lists go in one message. The result Vector holds one DataResponse per list, in this
		// order.
		lists.add(new ListRequest("PersonInfo", "TeamID", "T1,null", "nolocks"));
		lists.add(new ListRequest("LockInfo", "TeamID", "T1", "withkeys"));

		// The GrantedServices list includes an empty ID. The person also carries a nested Locks
		// entry with its own address, type and battery status.
		Vector<?> result = (Vector<?>) exchange(lists, "<DataResponse>"
				+ "<PersonInfoList><PersonInfo><PersonKey><SSN>19400101-1234</SSN><ID>G-1</ID>"
				+ "<AlarmCode>A9</AlarmCode></PersonKey><FirstName>Elsa</FirstName>"
				+ "<LastName>Berg</LastName><DoorCode>1234</DoorCode>"
				+ "<Locks><LockInfo><DeviceAddress>001A2B3C4D5E</DeviceAddress><DeviceType>1</DeviceType>"
				+ "<BattStatus>Low</BattStatus></LockInfo></Locks>"
				+ "<Relatives><Relative><Name>Olle</Name><Phone>0701</Phone></Relative></Relatives>"
				+ "<GrantedServices><ID>S1</ID><ID></ID><ID>S2</ID></GrantedServices>"
				+ "</PersonInfo></PersonInfoList>"
				+ "<LockInfoList><LockInfo><PersonKey><ID>G-1</ID></PersonKey>"
				+ "<DeviceName>Front door</DeviceName><DeviceAddress>001A2B3C4D5E</DeviceAddress>"
				+ "<DeviceType>1</DeviceType><TBDN><TBDNK>a2V5</TBDNK><ValidFrom>20240301000000</ValidFrom>"
				+ "<ValidUntil>20240401000000</ValidUntil></TBDN>"
				+ "<FirmwareVersion><Installed>2.1</Installed></FirmwareVersion>"
				+ "<BattStatus>Ok</BattStatus></LockInfo></LockInfoList>"
				+ "</DataResponse>");

		assertEquals(2, result.size());
		assertEquals("PersonInfo", ((DataResponse) result.get(0)).getTag());
		DataResponse locks = (DataResponse) result.get(1);
		assertEquals("LockInfo", locks.getTag());
		assertEquals(1, locks.getDataList().size());

		Application app = RuntimeEnvironment.getApplication();
		// The parse has already stored the rows. They are read back through the storage classes,
		// and closeDatabase in finally balances this openDatabase even when an assert fails.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor c = new PersonInfoStorage(app).getPersonInfoCursorByPersonKeyId("G-1", db);
			ServiceConsumer person = PersonInfoStorage.getPersonInfoFromCursor(c, true);
			assertEquals(1, c.getCount());
			c.close();
			assertEquals("Elsa", person.firstName);
			assertEquals("19400101-1234", person.ssn);
			assertEquals("1234", person.doorCode);
			// After this reply, which has one nested lock, the person row has mainLock true and
			// mainLockValue 0.
			assertTrue(person.mainLock);
			assertEquals(0, person.mainLockValue);
			assertEquals("Olle", person.relatives.get(0).mName);
			// The empty second ID is dropped, so "S1, S2, (empty)" becomes "[S1, S2]".
			assertEquals("[S1, S2]", person.grantedServicesId.toString());

			// The reply gives 001A2B3C4D5E, but the row is found by 00:1A:2B:3C:4D:5E, so the
			// stored address is in colon form.
			LockInfo lock = LockInfoStorage.getLockInfoFromCursor(
					new LockInfoStorage(app).getLockInfoByAddress("00:1A:2B:3C:4D:5E", db));
			assertEquals("G-1", lock.personKeyId);
			assertEquals("Front door", lock.deviceName);
			// The key text is stored as it came, with no decoding.
			assertEquals("a2V5", lock.lockKey);
			assertEquals("2.1", lock.installedVersion);
			// ValidUntil is read with the pattern yyyyMMddHHmmss in the default time zone, the
			// same way this expected Date is built.
			assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240401000000"), lock.validUntil);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	@Test
	public void aLockWithAnEmptyDateIsLeftOutAndTheRestOfTheListKept() throws Exception {
		// A single ListRequest, unlike MultiListRequest, receives a DataResponse rather than a
		// Vector.
		ListRequest locks = new ListRequest("LockInfo", "TeamID", "T1", "withkeys") {
			@Override
			public void onResponse(Object data) {
				responses.add(data);
			}
		};

		// The first lock has an empty ValidFrom. The second lock is complete.
		DataResponse result = (DataResponse) exchange(locks, "<DataResponse><LockInfoList>"
				+ "<LockInfo><DeviceName>Back door</DeviceName><DeviceAddress>001A2B3C4D5F</DeviceAddress>"
				+ "<TBDN><TBDNK>a2V5</TBDNK><ValidFrom></ValidFrom><ValidUntil>20240401000000</ValidUntil></TBDN></LockInfo>"
				+ "<LockInfo><DeviceName>Front door</DeviceName><DeviceAddress>001A2B3C4D5E</DeviceAddress>"
				+ "<TBDN><TBDNK>a2V5</TBDNK><ValidFrom>20240301000000</ValidFrom><ValidUntil>20240401000000</ValidUntil></TBDN></LockInfo>"
				+ "</LockInfoList></DataResponse>");

		// A null result, a null list or any size other than one fails. The bad lock must cost only
		// its own entry.
		assertTrue("the whole list was lost", result != null && result.getDataList() != null
				&& result.getDataList().size() == 1);
		assertEquals("Front door", ((LockInfo) result.getDataList().get(0)).deviceName);
	}
}

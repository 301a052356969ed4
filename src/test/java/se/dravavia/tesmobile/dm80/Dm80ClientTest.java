/*
 * Drives the app's DM80 client against LocalDm80 over a real socket. It checks the XML of a sent
 * list request, that a stored post is dropped on its Ack, and how Nack, Error, a reply that is not
 * gzip and an envelope out of order are handled. The request callbacks record text in the events
 * queue, and nextEvent waits up to ten seconds for each entry.
 */
package se.dravavia.tesmobile.dm80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;

@RunWith(RobolectricTestRunner.class)
public class Dm80ClientTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private LocalDm80 dm80;

	@Before
	public void setUp() throws Exception {
		dm80 = new LocalDm80();
	}

	@After
	public void tearDown() throws Exception {
		dm80.close();
	}

	private String nextEvent() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	private RegisterRFIDPost rfidPost() {
		// Each event names its message id, so an Ack or Nack meant for another message would not
		// match.
		return new RegisterRFIDPost("A1B2", "person-1", "staff-1") {
			@Override
			public void onAck() {
				events.add("ack " + getMsgId());
			}

			@Override
			public void onNack() {
				events.add("nack " + getMsgId());
			}
		};
	}

	@Test
	public void sentMessageIsOneCipheredFrameOfXml() throws Exception {
		ListRequest request = new ListRequest("PersonInfo", "TeamID", "Södra,null", "nolocks");

		String xml = dm80.send(request);

		// The DateTime varies with the clock, so the frame is compared only before and after it.
		assertEquals("<?xml version=\"1.0\"?><Request><MessageID>" + request.getMsgId()
				+ "</MessageID>", xml.substring(0, xml.indexOf("<DateTime>")));
		assertTrue(xml, xml.endsWith("</DateTime><Data><RequestData><RequestList><Request><Type>PersonInfo"
				+ "</Type><Key>TeamID</Key><Value>Södra,null</Value><Param>nolocks</Param>"
				+ "</Request></RequestList></RequestData></Data></Request>"));
	}

	@Test
	public void storedPostIsDroppedOnItsAck() throws Exception {
		RegisterRFIDPost post = rfidPost();
		Dm80RequestStorage storage = new Dm80RequestStorage();

		assertTrue(dm80.send(post).contains("<RegisterRFID><TagID>A1B2</TagID>"));
		// The post is stored in Dm80RequestStorage when it is sent, before any answer comes.
		assertEquals(1, storage.loadAll().size());
		assertTrue(storage.loadAll().get(0).getDataToSend().contains("<TagID>A1B2</TagID>"));

		dm80.reply("<Ack><MessageID>" + post.getMsgId() + "</MessageID><DateTime/></Ack>");

		assertEquals("ack " + post.getMsgId(), nextEvent());
		assertEquals(0, storage.loadAll().size());
		// After the Ack, the primary client is no longer busy sending.
		assertFalse(dm80.communicator.getClient(Dm80Index.PRIMARY).isBusySendingRequest());
	}

	@Test
	public void errorRepliesFailTheMessageOrResendIt() throws Exception {
		RegisterRFIDPost post = rfidPost();
		dm80.send(post);
		dm80.reply("<Nack><MessageID>" + post.getMsgId() + "</MessageID><DateTime/></Nack>");
		assertEquals("nack " + post.getMsgId(), nextEvent());
		// A Nack also removes the stored post.
		assertEquals(0, new Dm80RequestStorage().loadAll().size());

		// An Error declines an outstanding authentication.
		dm80.send(new AuthRequiredRequest("key") {
			@Override
			public void onFailureOrTimeout() {
				events.add("auth failed");
			}
		});
		// The Error carries message id 0, not the request's, and it still fails the outstanding
		// authentication.
		dm80.reply("<Error><MessageID>0</MessageID><DateTime/><Status>Denied</Status>"
				+ "<ErrorMessage>No key</ErrorMessage></Error>");
		assertEquals("auth failed", nextEvent());

		// A reply that is not gzip fails the request; an envelope out of order makes it resent.
		final ListRequest request = new ListRequest("TESList", "Category", "SERVICELIST") {
			@Override
			public void onFailureOrTimeout() {
				events.add("request failed");
			}
		};
		dm80.send(request);
		// These bytes skip gzip, so the client cannot unpack them and fails the request.
		dm80.replyUnzipped("<Response/>".getBytes("UTF-8"));
		assertEquals("request failed", nextEvent());

		dm80.reply("<Response><DateTime/><MessageID>" + request.getMsgId() + "</MessageID></Response>");
		// DateTime comes before MessageID in this envelope. The client answers by sending the
		// request again, which readFrame picks up.
		assertTrue(dm80.readFrame().contains("<MessageID>" + request.getMsgId() + "</MessageID>"));
	}
}

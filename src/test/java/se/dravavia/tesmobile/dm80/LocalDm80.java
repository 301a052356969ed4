package se.dravavia.tesmobile.dm80;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import org.robolectric.RuntimeEnvironment;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;
import se.dravavia.tesmobile.util.Base64;
import se.dravavia.tesmobile.util.SttCipher;

/**
 * Test helper: the DM80 end of one connection on 127.0.0.1, and the app's own
 * Dm80ClientsCommunicator, with its primary client pointed at it.
 */
public class LocalDm80 {
	private final ServerSocket server;
	private Socket socket;
	public final Dm80ClientsCommunicator communicator;

	public LocalDm80() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
		communicator = new Dm80ClientsCommunicator(app.session(), new Dm80RequestQueue(), null, null, null) {
			@Override
			public void dm80ClientConnected(Dm80Index index) {
				// The session's login, which a connect starts here, is not part of these tests.
			}
		};
		communicator.setPrimaryAddress("127.0.0.1:" + server.getLocalPort());
	}

	/**
	 * Sends msg as the app does and returns the XML of the frame that the client writes.
	 */
	public String send(OutgoingMessage msg) throws IOException {
		communicator.send(msg, Dm80Index.PRIMARY);
		if (socket == null) {
			socket = server.accept();
			socket.setSoTimeout(10000);
		}
		return readFrame();
	}

	/**
	 * Reads one frame, 0x02 + Base64(SttCipher(xml)) + 0x03, and returns the xml.
	 */
	public String readFrame() throws IOException {
		InputStream in = socket.getInputStream();
		assertEquals(2, in.read());
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int c = in.read(); c != 3; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			text.write(c);
		}
		InputStream xml = new SttCipher.InputStream(
				new Base64.InputStream(new ByteArrayInputStream(text.toByteArray()), 0));
		return new Scanner(xml, "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * Answers as the server does: gzip, SttCipher, Base64, framed.
	 */
	public void reply(String xml) throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write(xml.getBytes("UTF-8"));
		gzip.close();
		replyUnzipped(zipped.toByteArray());
	}

	public void replyUnzipped(byte[] content) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(2);
		out.write(Base64.encodeBytes(SttCipher.EncryptMessage(content)).getBytes("US-ASCII"));
		out.write(3);
		out.flush();
	}

	public void close() throws IOException {
		communicator.disconnect();
		server.close();
	}
}

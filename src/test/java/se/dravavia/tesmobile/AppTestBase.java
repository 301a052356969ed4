package se.dravavia.tesmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dm80.Dm80Server;
import se.dravavia.tesmobile.activity.TeamSelectionActivity;
import se.dravavia.tesmobile.core.MainActivity;

/**
 * The app as its start joins it (AppHost), against the DM80 replacement of stubs/dm80 started on
 * this machine for each test, with the settings a user types pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Dm80Server server;
	protected AppHost host;
	private PipedOutputStream console;

	@Before
	public void startAppAndServer() throws Exception {
		PipedInputStream in = new PipedInputStream();
		console = new PipedOutputStream(in);
		server = new Dm80Server(0, seed(new String(Files.readAllBytes(Paths.get("stubs/dm80/seed.xml")), "UTF-8")), in);
		host = new AppHost();
		host.settings("127.0.0.1:" + server.getPort(), "0701234567");
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
		console.close();
	}

	/** The replacement's seed data; a test may change it (e.g. add login settings) before the server starts. */
	protected String seed(String xml) throws Exception {
		return xml;
	}

	/** Types a line on the replacement server's console (alarm and status pushes). */
	protected void console(String line) throws IOException {
		console.write((line + "\n").getBytes("UTF-8"));
		console.flush();
	}

	/** Whether the server has printed a line holding the text, waiting for it while the app runs. */
	protected boolean serverSaid(final String text) {
		return host.waitFor(20000, () -> server.lines().stream().anyMatch(l -> l.contains(text)));
	}

	/** Logs in on the login screen as a user would, and picks the team row given; ends on the main screen. */
	protected MainActivity login(String user, String password, int team) {
		host.launch();
		((EditText) host.top().findViewById(R.id.usernamefield)).setText(user);
		((EditText) host.top().findViewById(R.id.passwordfiled)).setText(password);
		host.top().findViewById(R.id.login).performClick();
		host.waitFor(30000, () -> host.top() instanceof TeamSelectionActivity || host.top() instanceof MainActivity);
		if (host.top() instanceof TeamSelectionActivity) {
			shadowOf(((TeamSelectionActivity) host.top()).getListView()).performItemClick(team);
		}
		assertTrue(host.screen(), host.waitFor(30000, () -> host.top() instanceof MainActivity));
		return (MainActivity) host.top();
	}
}

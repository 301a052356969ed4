/*
 * Checks each path by which the app mails its log: alarms after login, the dialog on leaving the
 * team list, the mail screen and the SttGetLogFromPhone SMS. Before each test a GreenMail SMTP
 * server starts on a free local port, and its host and port are stored under Mail's preference
 * keys; it stops after the test. The seed turns EnableLogMail on. mails waits for a count of
 * messages and checks the subject and sender of the last one.
 */
package se.dravavia.tesmobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.MailActivity;
import se.dravavia.tesmobile.activity.TeamSelectionActivity;
import se.dravavia.tesmobile.receiver.Sms;

/** The app's log mails, sent by log/Mail to an SMTP server (GreenMail) on this machine. */
public class LogMailJobTest extends AppTestBase {
	/**
	 * Started fresh for each test, so received messages never carry over between tests.
	 */
	private GreenMail smtp;

	@Override
	protected String seed(String xml) {
		return xml.replace("</LoginSettings>", "<EnableLogMail>true</EnableLogMail></LoginSettings>");
	}

	@Before
	public void startMailServer() {
		// As started by hand (README): SMTP on 127.0.0.1, any sender's login taken.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		// The port is read after start because dynamicPort picks it only then.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(Mail.PREF_SMTP_HOST, "127.0.0.1")
				.putString(Mail.PREF_SMTP_PORT, String.valueOf(smtp.getSmtp().getPort())).commit();
	}

	@After
	public void stopMailServer() {
		smtp.stop();
	}

	/** Waits for the mails (one per recipient) and gives the last one's HTML. */
	private String mails(int count) throws Exception {
		// Waiting for at least count and then asserting the exact count makes an extra mail fail
		// the test.
		assertTrue(host.waitFor(20000, () -> smtp.getReceivedMessages().length >= count));
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(count, got.length);
		// Every send here arrives as two mails, one per recipient, so the counts go 2 after one
		// send and 4 after two.
		MimeMessage last = got[count - 1];
		assertTrue(last.getSubject(), last.getSubject().startsWith("STT-logg user: anna telnr: 0701234567 Tid: "));
		assertEquals("log.sender@mail.example", last.getFrom()[0].toString());
		return last.getContent().toString();
	}

	@Test
	public void theLogMailAndTheBleLogAlarmsMailTheLog() throws Exception {
		// With auto-schedule on, the app's alarms fire as host.advance moves the clock.
		ShadowAlarmManager.setAutoSchedule(true);
		login("anna", "anna123", 0);

		// 121000 ms is two minutes and one second, enough for the first log alarm; three seconds
		// more bring the second mail pair.
		host.advance(121000);
		assertTrue(mails(2).contains("No lock running"));
		host.advance(3000);
		assertTrue(mails(4).contains("Phone No: 0701234567"));
	}

	@Test
	public void theLoginScreenMailsTheLogAfterALoginLeftAtTheTeamList() throws Exception {
		// Logs in through the screen rather than login, so the flow can stop at the team list.
		host.launch();
		((EditText) host.top().findViewById(R.id.usernamefield)).setText("anna");
		((EditText) host.top().findViewById(R.id.passwordfiled)).setText("anna123");
		host.top().findViewById(R.id.login).performClick();
		assertTrue(host.waitFor(30000, () -> host.top() instanceof TeamSelectionActivity));
		// Backing out of the team list opens the dialog whose neutral button mails the log.
		host.top().onBackPressed();
		host.serve();

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		String html = mails(2);
		// The mail must name this test server's own port, proving it reports the server in use.
		assertTrue(html, html.contains("DM80-1: 127.0.0.1:" + server.getPort()) && html.contains("User: anna"));
	}

	@Test
	public void theMailScreenSendsTheLogWithTheReason() throws Exception {
		login("anna", "anna123", 0);
		// NEW_TASK is needed because the activity is started from the application context.
		host.app.startActivity(new Intent(host.app, MailActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.serve();
		((EditText) host.top().findViewById(R.id.sendmailtext)).setText("The lock list is empty");
		host.top().findViewById(R.id.send_mail).performClick();

		assertTrue(mails(2).contains("Reason to mail : The lock list is empty"));
		// After sending, the mail screen must close.
		assertTrue(host.waitFor(5000, () -> !(host.top() instanceof MailActivity)));
	}

	@Test
	public void theGetLogSmsMailsTheLog() throws Exception {
		login("anna", "anna123", 0);
		// The SMS reaches the app as a real delivered PDU through Sms.receive.
		Sms.receive(host.app, "+46701112233", "SttGetLogFromPhone");
		host.serve();

		assertTrue(mails(2).contains("User: anna"));
	}
}

package se.dravavia.tesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;

/**
 * ACRA, set up when the app starts, holds the custom data the login screen adds for its crash
 * reports, and reports a crash. No report server runs: the report goes to a sender in the test
 * (TestApplicationState removes ACRA's own senders).
 */
public class CrashReportJobTest extends AppTestBase {

	@Test
	public void aCrashIsReportedWithWhatTheLoginScreenAdded() {
		host.launch();
		((EditText) host.top().findViewById(R.id.usernamefield)).setText("anna");
		host.top().findViewById(R.id.login).performClick();
		host.serve();
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.dialog_login_no_password)));

		ErrorReporter acra = ACRA.getErrorReporter();
		assertEquals("anna", acra.getCustomData("UserName"));
		assertEquals("0701234567", acra.getCustomData("PhoneNumber"));
		assertEquals("127.0.0.1:" + server.getPort(), acra.getCustomData("KEY_DM80_1"));

		// ACRA catches the crash of any thread. (Under Robolectric its report stops at the BUILD
		// field, which Robolectric's instrumentation of Build breaks, so CUSTOM_DATA is not in it.)
		final List<CrashReportData> reports = new CopyOnWriteArrayList<CrashReportData>();
		acra.addReportSender(reports::add);
		new Thread(() -> {
			throw new IllegalStateException("a crash in the app");
		}).start();

		assertTrue(host.waitFor(20000, () -> reports.size() == 1));
		assertTrue(reports.get(0).getProperty(ReportField.STACK_TRACE).contains("a crash in the app"));
		assertEquals(host.app.getPackageName(), reports.get(0).getProperty(ReportField.PACKAGE_NAME));
	}
}

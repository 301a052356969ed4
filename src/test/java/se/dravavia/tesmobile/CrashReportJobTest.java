package se.dravavia.tesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;

/**
 * ACRA, set up when the app starts, reports a crash with the custom data the login screen adds.
 * No report server runs: the report goes to a sender in the test (TestApplicationState removes
 * ACRA's own senders).
 */
public class CrashReportJobTest extends AppTestBase {

	@Test
	public void aCrashIsReportedWithWhatTheLoginScreenAdded() {
		host.launch();
		((EditText) host.top().findViewById(R.id.usernamefield)).setText("anna");
		host.top().findViewById(R.id.login).performClick();
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.dialog_login_no_password)));

		final List<CrashReportData> reports = new CopyOnWriteArrayList<CrashReportData>();
		ACRA.getErrorReporter().addReportSender(reports::add);
		new Thread(() -> {
			throw new IllegalStateException("a crash in the app");
		}).start();

		assertTrue(host.waitFor(20000, () -> reports.size() == 1));
		String custom = reports.get(0).getProperty(ReportField.CUSTOM_DATA);
		assertTrue(custom, custom.contains("UserName = anna") && custom.contains("PhoneNumber = 0701234567")
				&& custom.contains("KEY_DM80_1 = 127.0.0.1:" + server.getPort()));
		assertTrue(reports.get(0).getProperty(ReportField.STACK_TRACE).contains("a crash in the app"));
		assertEquals(host.app.getPackageName(), reports.get(0).getProperty(ReportField.PACKAGE_NAME));
	}
}

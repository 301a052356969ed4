/*
 * Delivers SMS commands as real PDUs and checks what SMSReceiver does with each: its reply SMS,
 * the logginfile preferences, the log-mail alarm, the database and the screen shown. A receiver
 * registered by the first test stands for the phone's SMS app and counts the broadcasts that pass
 * on. The seed asks for a newer app version, so the main screen offers an update.
 */
package se.dravavia.tesmobile.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.telephony.SmsManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.storage.DatabaseManager;

/** The SMS commands that SMSReceiver takes, sent to the phone as a real SMS arrives. */
public class SMSReceiverTest extends AppTestBase {
	/**
	 * Every reply is expected to go back to this sender.
	 */
	private static final String FROM = "+46701112233";
	/** The phone's SMS app, below the receiver's priority: it sees what the app lets pass. */
	private final AtomicInteger smsApp = new AtomicInteger();

	@Override
	protected String seed(String xml) {
		// A newer app than this one, so the main screen offers the update that SttResetUpdate concerns.
		return xml.replace("</LoginSettings>", "<RequiredAppVersionAndroid>9.9</RequiredAppVersionAndroid>"
				+ "<RequiredAppUrlAndroid>http://127.0.0.1:9/</RequiredAppUrlAndroid></LoginSettings>");
	}

	/**
	 * serve lets the ordered broadcast and anything it starts run before the checks.
	 */
	private void sms(String text) throws Exception {
		Sms.receive(host.app, FROM, text);
		host.serve();
	}

	private TextSmsParams reply() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private SharedPreferences loginFile() {
		return host.app.getSharedPreferences("logginfile", 0);
	}

	/**
	 * Finds the log-mail alarm by its intent action, returning null when none is scheduled.
	 */
	private ScheduledAlarm logMailAlarm() {
		for (ScheduledAlarm a : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (a.operation != null && "com.sttcondigi.com.Mail".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void deletePersonInfoWipesTheDataLogsOutAndRepliesOk() throws Exception {
		login("anna", "anna123", 0);
		// Registered without a priority, so it only counts broadcasts the app's receiver lets
		// through.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				smsApp.incrementAndGet();
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		sms("Hello");
		// A plain SMS must still reach the SMS app.
		assertEquals("a plain SMS passes on to the SMS app", 1, smsApp.get());

		sms("SttDeletePersonInfo");
		// The count stays at 1, so the command broadcast was stopped before reaching the SMS app.
		assertEquals("the command ends there", 1, smsApp.get());
		assertEquals(FROM, reply().getDestinationAddress());
		assertEquals("OK", reply().getText());
		assertTrue(serverSaid("post MELogoutMessage from anna"));
		assertFalse(loginFile().getBoolean("loggedinprim", true));
		assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "PERSON_INFO"));
		// The database opened for the count is closed again here.
		DatabaseManager.getInstance().closeDatabase();
		assertTrue(host.screen(), host.top() instanceof LoginActivity);
	}

	@Test
	public void logUpdateAndLoginInfoCommands() throws Exception {
		login("anna", "anna123", 0);

		sms("SttTurnOnLog");
		// Turning the log on stores 200 and schedules the mail every 2 hours (7200000 ms); turning
		// it off stores 100 and removes the alarm.
		assertEquals(200, loginFile().getInt("MailLog", 0));
		assertEquals(2 * 60 * 60 * 1000, logMailAlarm().interval);
		// The odd casing shows that commands match without regard to case.
		sms("stttURNofflog");
		assertEquals(100, loginFile().getInt("MailLog", 0));
		assertEquals(null, logMailAlarm());

		// Cancel on the update offer keeps this version; the SMS makes the app offer it again.
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.dialog_lock_app_upgrade)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.serve();
		// Cancel stores false, and SttResetUpdate sets it back to true.
		assertFalse(loginFile().getBoolean("uppgradeaction", true));
		sms("SttResetUpdate");
		assertTrue(loginFile().getBoolean("uppgradeaction", false));

		sms("SttGetLoginoutinfo");
		assertEquals(FROM, reply().getDestinationAddress());
		// Just after login, the reply holds a login time with digits and the word empty for
		// logout.
		assertTrue(reply().getText(), reply().getText().matches("LoginTid: .*\\d.*  LogoutTime: empty"));
	}
}

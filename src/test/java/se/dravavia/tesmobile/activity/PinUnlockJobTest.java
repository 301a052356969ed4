/*
 * Checks the PIN lock that appears when a screen comes back after being dark past the lock time: a
 * wrong password is refused, the login password unlocks, and Logout ends the session and empties
 * the person table. seed turns the lock on in the server's settings XML, lockedAfterSleepOn logs
 * in, opens a screen, sleeps and returns the panel, and type fills the entry, presses a button and
 * runs the pending work.
 */
package se.dravavia.tesmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.storage.DatabaseManager;

/**
 * With the PIN lock on (server settings), a screen that was dark longer than the lock time shows
 * PinUnlockPanel when it comes back: the login password unlocks it, Logout ends the session.
 */
public class PinUnlockJobTest extends AppTestBase {

	@Override
	protected String seed(String xml) {
		// The new elements go just before the closing tag so they end up inside LoginSettings; the
		// 30 sits between the 10 s sleep that must not lock and the 60 s sleep that must.
		return xml.replace("</LoginSettings>", "<PINCodeEnabled>true</PINCodeEnabled><KeyLockTimeout>30</KeyLockTimeout></LoginSettings>");
	}

	private PinUnlockPanel lockedAfterSleepOn(Class<? extends Activity> screen) {
		login("anna", "anna123", 0);
		host.app.startActivity(new Intent(host.app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.serve();
		// 60000 ms is well past the 30 lock time set in seed.
		host.sleep(60000);
		Dialog panel = ShadowDialog.getLatestDialog();
		// All three conditions must hold together; on failure the message is the screen's text.
		assertTrue(host.screen(), panel instanceof PinUnlockPanel && panel.isShowing() && Session.isLocked());
		return (PinUnlockPanel) panel;
	}

	private void type(PinUnlockPanel panel, String password, int button) {
		((EditText) panel.findViewById(R.id.entry)).setText(password);
		panel.findViewById(button).performClick();
		// Serving lets the click's effects, such as the toast or the closed panel, show before the
		// caller asserts.
		host.serve();
	}

	@Test
	public void theLoginPasswordUnlocksAndAWrongOneIsRefused() {
		PinUnlockPanel panel = lockedAfterSleepOn(TimeStampActivity.class);

		// One character off the login password, so the toast is expected and the panel stays up.
		type(panel, "anna124", R.id.unlock);
		assertEquals(host.app.getString(R.string.PASSWORD_WRONG), ShadowToast.getTextOfLatestToast());
		assertTrue(panel.isShowing());

		type(panel, "anna123", R.id.unlock);
		assertFalse(panel.isShowing());
		assertFalse(Session.isLocked());
		// A shorter sleep than the lock time needs no password.
		host.sleep(10000);
		// The panel object stays closed; the 10 s sleep did not bring it back.
		assertFalse(panel.isShowing());
	}

	@Test
	public void logoutOnTheLockedScreenEndsTheSessionAndPurgesItsData() {
		PinUnlockPanel panel = lockedAfterSleepOn(MailActivity.class);

		// Logout needs no password, so the entry is left empty.
		type(panel, "", R.id.logout);
		assertTrue(serverSaid("post MELogoutMessage from anna"));
		// The extra 2 s lets the logout finish after its post reaches the server.
		host.advance(2000);
		assertFalse(panel.isShowing());
		assertFalse(host.screen(), host.top() instanceof MailActivity);
		assertFalse(host.app.session().isLoggedIn());
		// The count is taken on the shared database and closed again straight after, keeping open
		// and close paired.
		assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "PERSON_INFO"));
		DatabaseManager.getInstance().closeDatabase();
	}
}

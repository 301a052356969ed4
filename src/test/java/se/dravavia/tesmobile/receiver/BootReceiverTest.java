/*
 * Sends the boot-completed broadcast under Robolectric and checks that the app clears both
 * saved-login flags in logginfile and starts its service with action stt.com.service.START.
 */
package se.dravavia.tesmobile.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootClearsSavedLoginAndStartsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences login = app.getSharedPreferences("logginfile", 0);
		login.edit().putBoolean("loggedinprim", true).putBoolean("loggedinsec", true).commit();

		// Clearing first means getNextStartedService returns the service started by the boot.
		shadowOf(app).clearStartedServices();
		// Android delivers the boot broadcast to the receiver the manifest declares for it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is only delivered once the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();

		// The default of true means a removed key would fail too; only a stored false passes.
		assertFalse(login.getBoolean("loggedinprim", true));
		assertFalse(login.getBoolean("loggedinsec", true));
		assertEquals("stt.com.service.START", shadowOf(app).getNextStartedService().getAction());
	}
}

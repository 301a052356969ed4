package se.dravavia.tesmobile.lockonly;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import lockstub.LockAdapterShadow;
import lockstub.LockDeviceShadow;
import lockstub.LockRange;
import lockstub.StandInLock;
import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.util.Base64;

/**
 * The lock jobs: a phone with Bluetooth LE switched on, the stand-in locks of stubs/lock in range
 * as a test puts them there, and anna logged in to "Home care North". The team's ActionReg module
 * is left out of the seed here, since with it a tap on a service user opens the registration
 * screen instead of the lock screen.
 */
@Config(shadows = { LockDeviceShadow.class, LockAdapterShadow.class })
public abstract class LockJobTestBase extends AppTestBase {
	/** The seed's locks: Karin Lund's front door (classic) and Olle Strand's flat door (ACE). */
	protected static final String FRONT_DOOR = "00:02:5B:3C:4D:5E";
	protected static final String FLAT_DOOR = "18:E2:88:CC:DD:EE";
	protected static final String FRONT_DOOR_KEY = "jvvo1CYpFrswh7BjkjEyCQ==";
	protected static final String FLAT_DOOR_KEY = "guwePAqpHjOUJAHT204CeA==";

	protected MainActivity main;

	@Before
	public void bluetoothOn() {
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	@After
	public void locksOutOfRange() {
		LockRange.clear();
	}

	@Override
	protected String seed(String xml) throws Exception {
		return xml.replace("Planning ActionReg", "Planning");
	}

	protected static StandInLock inRange(String address, String name, int type, String key) throws Exception {
		return LockRange.add(new StandInLock(address, name, type, Base64.decode(key)));
	}

	protected void loginToHomeCareNorth() {
		main = login("anna", "anna123", 0);
	}

	/** Taps the service user's row in the list of the main screen. */
	protected void openServiceUser(final String name) {
		host.waitFor(10000, () -> host.screen().contains(name));
		ListView list = (ListView) main.findViewById(R.id.userlist);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ServiceConsumer && ((ServiceConsumer) item).getName().equals(name)) {
				shadowOf(list).performItemClick(i);
			}
		}
		host.serve();
	}

	protected void click(int viewId) {
		host.top().findViewById(viewId).performClick();
		host.serve();
	}

	/** Whether the screen shows the text of the string resource, waiting for it while the app works. */
	protected boolean shows(int text) {
		return shows(host.app.getString(text));
	}

	protected boolean shows(final String text) {
		return host.waitFor(30000, () -> host.screen().contains(text));
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the dialog in front. */
	protected void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		host.serve();
	}

	/** Types the text into the input of the dialog in front. */
	protected void type(String text) {
		input(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText(text);
	}

	private static EditText input(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText input = input(((ViewGroup) view).getChildAt(i));
			if (input != null) {
				return input;
			}
		}
		return null;
	}

	/** Picks the row showing the text in the list dialog in front. */
	protected void pick(String text) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
				shadowOf(list).performItemClick(i);
			}
		}
		host.serve();
	}

	/**
	 * Lets the app's clock run on by up to the given time, 100 ms per 10 ms of real time so that
	 * the app's own threads keep up, until the condition holds.
	 */
	protected boolean runUntil(long ms, Callable<Boolean> condition) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			host.advance(100);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return condition.call();
	}
}

package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import dm80.Dm80Server;
import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.SettingsActivity;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.storage.AlarmInfoStorage;

/**
 * The alarm jobs' part of the device: a phone with NFC that plays the app's alarm sound. Alarms and
 * statuses come from the DM80 replacement's console; the user taps what the screen shows.
 */
public abstract class AlarmJobTestBase extends AppTestBase {
	/** A second DM80 replacement, when a test sets one as the secondary DM80. */
	protected Dm80Server secondary;
	/** Every media player the app has made, in order. */
	protected final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void phoneWithSoundAndNfc() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + host.app.getPackageName()
				+ "/" + R.raw.alarm), new MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// The alarm list loads on resume in an AsyncTask. Run at once, it is done before the next
		// alarm comes, which its result would otherwise drop or replace with the stored copy.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopSecondary() {
		if (secondary != null) {
			secondary.stop();
		}
	}

	/** Starts a second DM80 replacement and types it in the settings as the secondary DM80. */
	protected void secondaryDm80() throws Exception {
		secondary = Dm80Server.start(0, Paths.get("stubs/dm80/seed.xml"), null);
		host.setting(SettingsActivity.KEY_DM80_2, "127.0.0.1:" + secondary.getPort());
	}

	/** Bo's phone: his number in the settings, logged in to his alarm-only team. */
	protected MainActivity loginBo() {
		host.settings("127.0.0.1:" + server.getPort(), "0707654321");
		return login("bo", "bo456", 0);
	}

	/**
	 * Bo logged in a second time: a login sets alarm mode up (alarm reasons, service list,
	 * keep-alive) for the team chosen at the login before, so the first one after the install has none.
	 */
	protected MainActivity loginBoInAlarmMode() {
		loginBo();
		logout();
		return login("bo", "bo456", 0);
	}

	/** Types the console line and waits until the server has printed the text. */
	protected void console(String line, String said) throws IOException {
		console(line);
		assertTrue(said + " in " + server.lines(), serverSaid(said));
	}

	protected boolean shows(final String text) {
		return host.waitFor(10000, () -> host.screen().contains(text));
	}

	/** Taps what shows the text on the top screen (a row, a button), waiting for it while the app works. */
	protected void tap(String text) {
		host.waitFor(10000, () -> find(host.top().getWindow().getDecorView(), text) != null);
		View v = find(host.top().getWindow().getDecorView(), text);
		assertNotNull(text + " in " + host.screen(), v);
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		host.serve();
	}

	/** Taps the row with the text in the list of the dialog in front. */
	protected void pick(String text) {
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), text);
	}

	/** Opens the item of the main screen's drawer with the title. */
	protected void drawer(String title) {
		tapRow((ListView) host.top().findViewById(R.id.left_drawer_list), title);
	}

	private void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (row == null) {
				row = list.getAdapter().getView(i, null, list);
			}
			if (find(row, text) != null) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				host.serve();
				return;
			}
		}
		throw new AssertionError(text + " in " + host.screen());
	}

	/** Whether a dialog with the text has been shown since the test began (it may be gone again). */
	protected boolean dialogShown(int text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (find(d.getWindow().getDecorView(), host.app.getString(text)) != null) {
				return true;
			}
		}
		return false;
	}

	/** Taps the button of the dialog in front. */
	protected void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		host.serve();
	}

	/** Logs out through the drawer's footer and the dialog that asks; ends on the login screen. */
	protected void logout() {
		ListView drawer = (ListView) host.top().findViewById(R.id.left_drawer_list);
		drawer.getAdapter().getView(drawer.getCount() - 1, null, drawer).findViewById(R.id.drawer_footer_logout)
				.performClick();
		host.serve();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.waitFor(20000, () -> host.top() instanceof LoginActivity));
	}

	/** Takes the alarm in the list and waits for the alarm screen that its Assigned opens. */
	protected void take(String alarmText) {
		// The app closes the tap's request dialog from the link's thread when Assigned comes: the
		// server, held here, answers once the dialog has opened on the main thread.
		synchronized (server) {
			tap(alarmText);
		}
		assertTrue(host.screen(), host.waitFor(10000, () -> host.top() instanceof AlarmActivity));
	}

	/** On the alarm screen: presence by its button, the reason, no services, then signs. */
	protected void handleByButtons(String reason) {
		tapStep(R.string.alarm_presence);
		tapStep(R.string.alarm_reason);
		pick(reason);
		tapStep(R.string.alarm_action);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		tapStep(R.string.alarm_acknowledge);
	}

	/** Taps the alarm screen's main button, which names the step it is at. */
	protected void tapStep(int step) {
		tap(host.app.getString(step).toUpperCase());
	}

	/** What the app has set on the AlarmManager for a broadcast with the action, if anything. */
	protected ScheduledAlarm scheduled(String action) {
		AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** The alarm with the number as the app has stored it. */
	protected Alarm stored(String alarmNr) {
		return new AlarmInfoStorage(host.app).getAlarmByAlarmNr(alarmNr);
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

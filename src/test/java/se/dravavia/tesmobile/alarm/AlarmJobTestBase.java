package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.util.DataSource;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;

/**
 * The alarm jobs' part of the device: a phone with NFC that plays the app's alarm sound. Alarms and
 * statuses come from the DM80 replacement's console; the user taps what the screen shows.
 */
public abstract class AlarmJobTestBase extends AppTestBase {
	/** Every media player the app has made, in order. */
	protected final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void phoneWithSoundAndNfc() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + host.app.getPackageName()
				+ "/" + R.raw.alarm), new MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/** Bo's phone: his number in the settings, logged in to his alarm-only team. */
	protected MainActivity loginBo() {
		host.settings("127.0.0.1:" + server.getPort(), "0707654321");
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

	/** Taps what shows the text on the top screen (a row, a button). */
	protected void tap(String text) {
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

package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.util.DataSource;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;

/**
 * The alarm jobs' part of the device: a phone with NFC that plays the app's alarm sound. Alarms and
 * statuses come from the DM80 replacement's console.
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
}

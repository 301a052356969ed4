package se.dravavia.tesmobile;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.dravavia.tesmobile.activity.TeamSelectionActivity;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.core.MainActivity;

/**
 * Starts the app under Robolectric, its host here, against a running DM80 server:
 *   mvn -q test -Dtest=AppStart -Ddm80=127.0.0.1:7070 [-Dphone=0701234567] [-Duser=anna -Dpassword=anna123 [-Dteam=0]]
 * It sets what a user types on the settings screen, opens the launcher activity as Android does
 * and prints what the screen shows; with a user and password it logs in, picks the team (the
 * list's first unless -Dteam gives another row) and follows the app to its main screen. The ordinary test run leaves it out (pom.xml), since it needs the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		AppHost host = new AppHost();
		host.settings(System.getProperty("dm80", "127.0.0.1:7070"), System.getProperty("phone", "0701234567"));
		host.launch();
		System.out.println(host.screen());
		String user = System.getProperty("user");
		if (user != null && host.top() instanceof LoginActivity) {
			((EditText) host.top().findViewById(R.id.usernamefield)).setText(user);
			((EditText) host.top().findViewById(R.id.passwordfiled)).setText(System.getProperty("password", ""));
			host.top().findViewById(R.id.login).performClick();
			host.waitFor(60000, () -> host.top() instanceof TeamSelectionActivity || host.top() instanceof MainActivity);
			System.out.println(host.screen());
			if (host.top() instanceof TeamSelectionActivity) {
				ListView teams = ((TeamSelectionActivity) host.top()).getListView();
				shadowOf(teams).performItemClick(Integer.parseInt(System.getProperty("team", "0")));
			}
			host.waitFor(60000, () -> host.top() instanceof MainActivity);
			System.out.println(host.screen());
		}
	}
}

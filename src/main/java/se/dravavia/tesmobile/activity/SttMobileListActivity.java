/*
 * Base list screen that, on each resume of a logged-in session with PIN code enabled, decides
 * whether to cover the screen with a PinUnlockPanel. It reads the on and off timestamps kept in
 * the Session and compares the gap between them with the key lock timeout. It then resets both
 * timestamps to -1 so the next resume starts fresh. An incoming or handled alarm skips the check
 * entirely.
 */
package se.dravavia.tesmobile.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.SystemClock;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.log.EventLog;

public abstract class SttMobileListActivity extends ListActivity implements
		ActivityWithSession {
	/**
	 * Created lazily and reused, so repeated resumes show the same panel instead of stacking new
	 * ones.
	 */
	PinUnlockPanel panel = null;

	@Override
	public Session session() {
		return ((ApplicationState) getApplication()).session();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Session mSession = ((ApplicationState) getApplication()).session();
		if(mSession.isLoggedIn()){
		if(mSession.getSettings().pinCodeEnabled){
			if (mSession.getAlarmController().isIncommingAlarm()
					|| mSession.getAlarmController().isAlarmHandled()) {
				mSession.setOnTime(-1);
				mSession.setOffTime(-1);
				return;
			}
			long on_time = mSession.getOnTime();
			long off_time = mSession.getOffTime();
			long the_resiveTime;

			if (Session.isLocked()) {
				if (panel == null) {
					panel = new PinUnlockPanel(this, mSession,
							new onLogoutListner());
				}
				if (!panel.isShowing()) {
					panel.show();
				}
				mSession.setOnTime(-1);
				mSession.setOffTime(-1);
				return;
			} else if (on_time == -1 && off_time == -1) {
				// No recorded times means there is nothing to measure, so a panel still up from
				// earlier is closed.
				if (panel != null) {
					if (panel.isShowing()) {
						panel.dismiss();
					}
				}
				return;
			} else if (off_time > on_time) {
				EventLog.add("the time is: " + SystemClock.elapsedRealtime());
				the_resiveTime = SystemClock.elapsedRealtime() - off_time;
			} else if (off_time == -1) {
				if (panel != null) {
					if (panel.isShowing()) {
						Session.setLocked(true);
					}
				}
				return;
			} else {
				the_resiveTime = on_time - off_time;
			}

			// The timeout setting is in seconds, so 30 becomes 30000 ms; with an off time of
			// 100000 and elapsedRealtime at 140000 the gap is 40000, which is over the limit and
			// shows the panel.
			int my_time = mSession.getSettings().keyLockTimeout * 1000;

			if (the_resiveTime > my_time) {
				if (panel == null) {
					panel = new PinUnlockPanel(this, mSession,
							new onLogoutListner());
				}
				if (!panel.isShowing()) {
					panel.show();
				}
			}
			mSession.setOnTime(-1);
			mSession.setOffTime(-1);

		}
		}
		
	}

	private class onLogoutListner implements PinUnlockPanel.LogoutListner {
		@Override
		public void logout() {
			finish();
		}
	}

}

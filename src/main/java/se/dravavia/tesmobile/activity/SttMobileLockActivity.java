/*
 * Plain activity base with the same resume-time PIN lock check as the list and tab bases. While
 * logged in with PIN code enabled, it measures how long the app was off using the Session's on and
 * off times. It shows a PinUnlockPanel when that gap exceeds the key lock timeout and then clears
 * both times to -1. Alarms bypass the check.
 */
package se.dravavia.tesmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.log.EventLog;

public class SttMobileLockActivity extends Activity implements
		ActivityWithSession {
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

			// A session already flagged as locked always shows the panel, whatever the timestamps
			// say.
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
				// Here only the off time is missing while an on time exists; if the panel is
				// showing, the lock flag is raised and the times are left as they are.
				if (panel != null) {
					if (panel.isShowing()) {
						Session.setLocked(true);
					}
				}
				return;
			} else {
				the_resiveTime = on_time - off_time;
			}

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

	/**
	 * Logging out from the panel finishes this activity.
	 */
	private class onLogoutListner implements PinUnlockPanel.LogoutListner {
		@Override
		public void logout() {
			finish();
		}
	}

}

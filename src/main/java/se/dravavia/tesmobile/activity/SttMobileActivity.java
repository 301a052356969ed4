/*
 * On each resume of a logged-in user with the PIN enabled, the time away is taken from the
 * session's on and off timestamps and compared with keyLockTimeout, and the PinUnlockPanel shows
 * when the time is over. An alarm in progress, or a lock already set, decides the case first.
 */
package se.dravavia.tesmobile.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.log.EventLog;

/**
 * Base of the fragment-capable screens: gives them the shared session and runs the same
 * resume-time PIN check as the other bases. -1 in either timestamp means it was not recorded.
 */
public class SttMobileActivity extends FragmentActivity implements
		ActivityWithSession {
	/**
	 * Built once by showPanel and reused, so a resume never stacks a second panel.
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

		Session mSession = session();
		if (mSession.isLoggedIn() && mSession.getSettings().pinCodeEnabled) {
			if (mSession.getAlarmController().isIncommingAlarm()
					|| mSession.getAlarmController().isAlarmHandled()) {
				// An alarm in progress skips the PIN and discards the recorded period.
				mSession.setOnTime(-1);
				mSession.setOffTime(-1);
				return;
			}
			long on_time = mSession.getOnTime();
			long off_time = mSession.getOffTime();
			long the_resiveTime;

			if (Session.isLocked()) {
				showPanel(mSession);
				mSession.setOnTime(-1);
				mSession.setOffTime(-1);
				return;
			} else if (on_time == -1 && off_time == -1) {
				if (panel != null && panel.isShowing()) {
					panel.dismiss();
				}
				return;
			} else if (off_time > on_time) {
				EventLog.add("the time is: " + SystemClock.elapsedRealtime());
				the_resiveTime = SystemClock.elapsedRealtime() - off_time;
			} else if (off_time == -1) {
				// A showing panel with no off time marks the session locked for the next resume.
				if (panel != null && panel.isShowing()) {
					Session.setLocked(true);
				}
				return;
			} else {
				the_resiveTime = on_time - off_time;
			}

			int my_time = mSession.getSettings().keyLockTimeout * 1000;
			// For example, keyLockTimeout 30 gives 30000 ms; off at 100000 and now at 135000 gives
			// 35000, so the panel shows.
			if (the_resiveTime > my_time) {
				showPanel(mSession);
			}
			mSession.setOnTime(-1);
			mSession.setOffTime(-1);
		}
	}

	private void showPanel(Session mSession) {
		if (panel == null) {
			panel = new PinUnlockPanel(this, mSession, new onLogoutListner());
		}
		if (!panel.isShowing()) {
			panel.show();
		}
	}

	private class onLogoutListner implements PinUnlockPanel.LogoutListner {
		@Override
		public void logout() {
			finish();
		}
	}

}

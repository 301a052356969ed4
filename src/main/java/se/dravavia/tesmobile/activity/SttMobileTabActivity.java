/*
 * Tab host base that runs the same PIN lock check on resume as the other activity bases and also
 * dismisses the unlock panel on pause. The check uses the Session's on and off times. If the gap
 * between them exceeds the key lock timeout, or the session is flagged locked, a PinUnlockPanel is
 * shown, and afterwards both times are reset to -1. Incoming or handled alarms skip the check.
 */
package se.dravavia.tesmobile.activity;

import android.app.TabActivity;
import android.os.Bundle;
import android.os.SystemClock;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.log.EventLog;

public abstract class SttMobileTabActivity extends TabActivity implements ActivityWithSession
{
    PinUnlockPanel panel = null;

    @Override
    public Session session()
    {
        return ((ApplicationState)getApplication()).session();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
		super.onResume();
    	
    	Session mSession = ((ApplicationState) getApplication()).session();
    	
    	if(mSession.isLoggedIn()){
		if(mSession.getSettings().pinCodeEnabled){
			// During an alarm the lock is not shown, and the times are cleared so that the alarm
			// period is not later counted as time spent off.
			if(mSession.getAlarmController().isIncommingAlarm()||mSession.getAlarmController().isAlarmHandled()){
				mSession.setOnTime(-1);
				mSession.setOffTime(-1);
				return;
			}
			long on_time = mSession.getOnTime();
			long off_time = mSession.getOffTime();
			long the_resiveTime;
			
			if(Session.isLocked()){
				if(panel == null){
					panel = new PinUnlockPanel(this, mSession, new onLogoutListner());
				}
				if(!panel.isShowing()){					
					panel.show();
				}
				mSession.setOnTime(-1);
				mSession.setOffTime(-1);
				return;
			}
			else if(on_time == -1 && off_time == -1){				
				if(panel != null){
					if(panel.isShowing()){						
						panel.dismiss();
					}
				}
				return;
			}
			else if(off_time > on_time){
				EventLog.add("the time is: " + SystemClock.elapsedRealtime());
				the_resiveTime = SystemClock.elapsedRealtime() - off_time;
			}
			else if(off_time == -1){
				if(panel != null){
					if(panel.isShowing()){						
						Session.setLocked(true);						
					}
				}
				return;
			}
			else{
				// The on time is at or after the off time, so the gap between them is the time
				// spent off.
				the_resiveTime = on_time - off_time;
			}
				
			int my_time = mSession.getSettings().keyLockTimeout *1000;
			
			if(the_resiveTime > my_time){
				if(panel == null){
					panel = new PinUnlockPanel(this, mSession, new onLogoutListner());
				}
				if(!panel.isShowing()){					
					panel.show();
				}
			}
			mSession.setOnTime(-1);
			mSession.setOffTime(-1);
			
		}
    }
	}

	@Override
	protected void onPause() {
		super.onPause();		
		EventLog.add("ONPAUSE");
		// The panel is closed on every pause; the next onResume decides afresh whether to show it
		// again.
		if(panel != null){
			if(panel.isShowing()){
				panel.dismiss();
			}
		}
	}
    
	private class onLogoutListner implements PinUnlockPanel.LogoutListner{

		@Override
		public void logout() {
			finish();
		}

	}
    
}

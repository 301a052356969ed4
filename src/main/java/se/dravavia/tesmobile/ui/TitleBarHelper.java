package se.dravavia.tesmobile.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;

public class TitleBarHelper {

	private static Handler timeHandler;
	private static Runnable updateTimeTask;
	private static int updateIndex = 0;
	private static boolean validPrimaryClient = false;
	private static boolean validSecondaryClient = false;

	private static final int UPDATE = 49;
	private static final int threshold = 6;
	

	/**
	 * Replaces setContentView(...). Sets the content view and attaches the
	 * default custom title bar.
	 * 
	 */
	public static void registerContentAndCustomTitle(int viewLayoutResourceId,
			final Activity acctivity,final Session session) 
	{
		
		Dm80ClientsCommunicator dm80ClientCommunicator = session != null ? session.getDm80ClientsCommunicator() : null;
        
        if (dm80ClientCommunicator != null && dm80ClientCommunicator.getAddress(Dm80Index.PRIMARY) != null && dm80ClientCommunicator.getAddress(Dm80Index.PRIMARY).trim().length() > 0) {
			validPrimaryClient = true;
        }
		else {
			validPrimaryClient = false;
        }
		
		if (dm80ClientCommunicator != null && dm80ClientCommunicator.getAddress(Dm80Index.SECONDARY) != null && dm80ClientCommunicator.getAddress(Dm80Index.SECONDARY).trim().length() > 0) {
			validSecondaryClient = true;
        }  
		else {
			validSecondaryClient = false;
		}
            
		registerContentAndCustomTitle(viewLayoutResourceId, acctivity, R.layout.titlebar,session);
	}

	/**
	 * Use this instead if you want to have different titlebar layout, than the
	 * defaults.
	 * 
	 */
	public static void registerContentAndCustomTitle(int viewLayoutResourceId,
			final Activity activity, int customTitleBarResource,final Session session) 
	{
		
			// Set up custom window title
			boolean customTitleSupported = activity
					.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			// setContentView must be called after requestWindowFeature (which is
			// called from above) in order for this to work
			if (viewLayoutResourceId != -1)
				activity.setContentView(viewLayoutResourceId);

			if (customTitleSupported) {
				activity.getWindow().setFeatureInt(
						Window.FEATURE_CUSTOM_TITLE,
						customTitleBarResource);

				setTitle(activity, activity.getTitle());
			}

			
				if (timeHandler == null)
					timeHandler = new Handler();
				else if (updateTimeTask != null)
					timeHandler.removeCallbacks(updateTimeTask);

				updateTimeTask = new Runnable() {
					@Override
					public void run() {
						onUpdate(activity,session);
					}
				};
				timeHandler.removeCallbacks(updateTimeTask);
				timeHandler.post(updateTimeTask);
			
	}

	/**
	 * Only used for setting up custom title, without setting a content view.
	 * 
	 */
	public static void registerCustomTitle(Activity activity) {
		registerContentAndCustomTitle(-1, activity, null);
	}

	/**
	 * Only used for setting up custom title, without setting a content view.
	 * You can also specify your titlebar layout, use it if you want to use a
	 * different titlebar than the defaults.
	 * 
	 */
	public static void registerCustomTitle(Activity activity,
			int customTitleBarResource) {
		registerContentAndCustomTitle(-1, activity, customTitleBarResource, null);
	}

	/**
	 * Sets the title.
	 */
	public static void setTitle(Activity activity, CharSequence title) {
		TextView tv = (TextView) activity.findViewById(R.id.activity_title_text);
		tv.setText(title);
	}

	public static void setTitleColor(Activity activity, int color) {
		TextView tv = (TextView) activity.findViewById(R.id.activity_title_text);
		tv.setTextColor(color);
	}

	/**
	 * Update title, use when you set a title that contains information that
	 * might change.
	 * 
	 */
	public static void updateTitle(Activity activity) {
		setTitle(activity, activity.getTitle());
	}
	
	// Shows a connection warning once the DM80 clients have been unreachable for
	// threshold consecutive checks, then re-checks every 30 seconds.
	private static void onUpdate(Activity activity,Session session) 
	{		
		if (activity.isFinishing()) {
			updateTimeTask = null;
			return;
		}
		ImageView image = (ImageView) activity.findViewById(R.id.warning);
		       
        Dm80ClientsCommunicator dm80ClientsCommunicator = session != null ? session.getDm80ClientsCommunicator() : null;
        if(session != null && session.isLoggedIn() && session.getSettings().isAlarmMode()){
	        if(validPrimaryClient && validSecondaryClient)
			{
				if(!dm80ClientsCommunicator.getConnectionStatus(Dm80Index.PRIMARY) && !dm80ClientsCommunicator.getConnectionStatus(Dm80Index.SECONDARY)){
					if(updateIndex >= threshold)
					{
						image.setImageResource(R.drawable.warning);
					}
					updateIndex++;
				}
				else if(!dm80ClientsCommunicator.getConnectionStatus(Dm80Index.PRIMARY))
				{
					if(updateIndex >= threshold)
					{
						image.setImageResource(R.drawable.warning1);
					}			
					updateIndex++;
				}
				else if(validSecondaryClient)
				{
					if(!dm80ClientsCommunicator.getConnectionStatus(Dm80Index.SECONDARY)){
						if(updateIndex >= threshold)
						{
							image.setImageResource(R.drawable.warning2);
						}			
						updateIndex++;
					}
					else{
						image.setImageDrawable(null);
						updateIndex = 0;
					}
				}	
				else{
					updateIndex = 0;
					image.setImageDrawable(null);
				}
			}
			else if(validPrimaryClient)
			{
				if(!dm80ClientsCommunicator.getConnectionStatus(Dm80Index.PRIMARY)){
					if(updateIndex >= threshold)
					{
						image.setImageResource(R.drawable.warning1);
					}			
					updateIndex++;						
				}
				else{
					updateIndex = 0;
					image.setImageDrawable(null);
				}
			}		
			else if(validSecondaryClient)
			{
				if(!dm80ClientsCommunicator.getConnectionStatus(Dm80Index.SECONDARY)){
					if(updateIndex >= threshold)
					{
						image.setImageResource(R.drawable.warning2);
					}			
					updateIndex++;	
				}
				else{
					image.setImageDrawable(null);
					updateIndex = 0;
				}
			}
			else{
				updateIndex = 0;
				image.setImageDrawable(null);
			}
			
			if(timeHandler != null && updateTimeTask != null)
				timeHandler.removeCallbacks(updateTimeTask);
			
			timeHandler.postDelayed(updateTimeTask, 30000);
        }
	}
}

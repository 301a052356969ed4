/*
 * Shows two checkbox settings loaded from the app_preference resource and copies their values into
 * static Session flags. Between onResume and onPause the activity listens to the default shared
 * preferences, and each change sets one flag. Unchecking the show-time box sets
 * REMOVE_TIME_FROM_PLANNED_VISIT to true, so that flag is the inverse of the box.
 * SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE simply follows the sort box. The flags are written only
 * when a value changes, not when the screen opens.
 */
package se.dravavia.tesmobile.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Window;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.ui.TitleBarHelper;

/**
 * <p>
 * Activity for modifying application wide settings
 * </p>
 *
 */
public class ApplicationPreferences extends SttMobilePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Keys under which the checkbox values are stored in the default shared preferences and found
	 * on the preference screen.
	 */
	public static final String KEY_SHOW_PLANNED_TIME = "settings_show_time";
	public static final String KEY_SORT_LIST = "settings_sort_list";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before any content is added, so this call comes
		// before super.onCreate and addPreferencesFromResource.
		boolean featureOk = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		if (featureOk) {
			// The titlebar layout is applied only if the window granted the custom title feature.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.titlebar);
		}
		addPreferencesFromResource(R.xml.app_preference);
		TitleBarHelper.setTitle(this, getText(R.string.customise));
		/**
		 * Initialize check boxes from the stored preference values
		 */
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		updatePreferenceSummary(KEY_SHOW_PLANNED_TIME, sharedPreferences);
		updatePreferenceSummary(KEY_SORT_LIST, sharedPreferences);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventLog.add("ApplicationPrefernces visible");
		/**
		 * Register listener for preference changes Changes done to the
		 * preferences will be notified via call on onSharedPreferenceChanged
		 */
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventLog.add("ApplicationPrefernces Notvisible");
		// This pairs with the registration in onResume, so change callbacks arrive only while the
		// screen is visible.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Method called to notify that something has changed its state in the
	 * Preferences
	 */
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		CheckBoxPreference checkBoxPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(key);
		// Any key other than KEY_SHOW_PLANNED_TIME is treated as the sort setting. For example,
		// unchecking show-time stores false, which sets REMOVE_TIME_FROM_PLANNED_VISIT to true.
		if(checkBoxPref.getKey().equals(KEY_SHOW_PLANNED_TIME))
		{
			if(checkBoxPref.isChecked())
					{
				      Session.REMOVE_TIME_FROM_PLANNED_VISIT = false;
					}
			else
			{
				Session.REMOVE_TIME_FROM_PLANNED_VISIT = true;
			}
		}
		else
		{
			if(checkBoxPref.isChecked())
			{
			      Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = true;
				}
			else
			{
			      Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = false;
			}	
		}
	}

	/**
	 * Re-applies the stored checked state for the specified key
	 */
	private void updatePreferenceSummary(String key,
			SharedPreferences sharedPreferences) {
		Preference pref = getPreferenceScreen().findPreference(key);
		// findPreference gives null for a key that is not on the screen, and the instanceof test
		// then skips it.
		if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkBoxPref = (CheckBoxPreference) getPreferenceScreen()
					.findPreference(key);
			boolean status = checkBoxPref.isChecked();
			checkBoxPref.setChecked(status);
		}
	}
}

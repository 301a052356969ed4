package se.dravavia.tesmobile.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.log.EventLog;

/**
 * The settings reached from the login screen: the primary and secondary DM80 server addresses
 * (host:port), the phone number and the phone name, kept in the default SharedPreferences. A
 * changed server address is handed to the DM80 clients at once.
 */
public class SettingsActivity extends SttMobilePreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String KEY_DM80_1 = "setting_dm80_1";
	public static final String KEY_DM80_2 = "setting_dm80_2";
	public static final String KEY_PHONE = "setting_phone";
	public static final String KEY_PHONE_NAME = "phone_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		for (String key : new String[] { KEY_DM80_1, KEY_DM80_2, KEY_PHONE, KEY_PHONE_NAME }) {
			showValue(prefs, key);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		showValue(prefs, key);
		if (KEY_DM80_1.equals(key)) {
			EventLog.add("Primary DM80 address changed");
			session().getDm80ClientsCommunicator().setPrimaryAddress(prefs.getString(key, ""));
		} else if (KEY_DM80_2.equals(key)) {
			EventLog.add("Secondary DM80 address changed");
			session().getDm80ClientsCommunicator().setSecondaryAddress(prefs.getString(key, ""));
		}
	}

	/** The current value stands as the preference's summary. */
	private void showValue(SharedPreferences prefs, String key) {
		if (findPreference(key) != null) {
			findPreference(key).setSummary(prefs.getString(key, ""));
		}
	}
}

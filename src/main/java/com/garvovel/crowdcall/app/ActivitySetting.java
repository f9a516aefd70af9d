/*
 * Builds the app's preference screen and keeps the summaries of the country code and phone number
 * preferences showing their current values. onCreate formats a "versionName (versionCode)" string,
 * stores it in the state manager and shows it as the version preference's summary. The initial
 * summaries come from the state manager's last reported country code and phone number. After that,
 * a listener registered on the state manager's default shared preferences rewrites the matching
 * summary whenever either value is saved.
 */
package com.garvovel.crowdcall.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.flurry.android.FlurryAgent;
import com.garvovel.crowdcall.app.util.DeviceUtil;

public class ActivitySetting extends SherlockPreferenceActivity {

	/**
	 * The listener is kept in a field because SharedPreferences holds registered listeners only
	 * weakly, and a listener that is not strongly referenced can be garbage-collected and stop
	 * firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate so the preference views are built with it.
		this.setTheme(R.style.Theme_CrowdCallSherlock_Light);
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);

		// initialise app level components
		final MainApplication application = (MainApplication) this
				.getApplication();

		// version and build info
		String infoVersionBuild = DeviceUtil.getVersionName(this) + " ("
				+ DeviceUtil.getVersionCode(this) + ")";
		// With a version name of 1.2 and a version code of 5, the string is "1.2 (5)". It is saved
		// in the state manager and reused below as the summary.
		application.getStateManager().setAppVersionBuildInfo(
				infoVersionBuild);

		// set up preference UI
		addPreferencesFromResource(R.xml.preferences);

		// my country code
		EditTextPreference settingsCountryCode = (EditTextPreference) findPreference(getResources()
				.getString(R.string.pref_key_my_country_code));
		// The summary is the prompt text, a space, then the last country code the state manager
		// recorded.
		settingsCountryCode.setSummary(getResources().getString(
				R.string.click_change_country_code)
				+ " "
				+ application.getStateManager()
						.getLastReportedPhoneCountryCode());

		// my phone number
		EditTextPreference settingsPhoneNumber = (EditTextPreference) findPreference(getResources()
				.getString(R.string.pref_key_my_phone_number));
		settingsPhoneNumber.setSummary(getResources().getString(
				R.string.click_change_phone_number)
				+ " "
				+ application.getStateManager().getLastReportedPhoneNumber());

		// version and build info
		EditTextPreference prefVersionBuildInfo = (EditTextPreference) findPreference(getResources()
				.getString(R.string.pref_key_name_version_build_info));

		prefVersionBuildInfo.setSummary(infoVersionBuild);

		sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {

				// Keys are compared against the resource strings that also name the preferences in
				// the XML. Changes to any other key leave all summaries untouched.
				if (getResources().getString(R.string.pref_key_my_country_code)
						.equals(key)) {

					EditTextPreference settingsCountryCode = (EditTextPreference) findPreference(key);
					// The new value is read back from the changed preferences rather than the
					// state manager, so the summary shows exactly what was just saved.
					settingsCountryCode.setSummary(getResources().getString(
							R.string.click_change_country_code)
							+ " "
							+ prefs.getString(key, ""));

				} else if (getResources().getString(
						R.string.pref_key_my_phone_number).equals(key)) {

					EditTextPreference settingsPhoneNumber = (EditTextPreference) findPreference(key);
					settingsPhoneNumber.setSummary(getResources().getString(
							R.string.click_change_phone_number)
							+ " "
							+ prefs.getString(key, ""));

				}

			}

		};
		// Registration happens on the state manager's shared preferences, so edits made on this
		// screen trigger the summary updates above.
		application.getStateManager().getDefaultSharedPreferences()
				.registerOnSharedPreferenceChangeListener(
						sharedPreferenceListener);

	}

	@Override
	protected void onStart() {

		super.onStart();

		// Flurry Client: start session
		FlurryAgent.onStartSession(this,
				"YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {

		super.onStop();

		// Flurry Client: end session
		FlurryAgent.onEndSession(this);

	}

}

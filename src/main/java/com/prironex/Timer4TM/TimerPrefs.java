/*
 * Builds the preference screen from R.xml.preferences and, when the about entry is present, shows
 * PrefInfo.versionName as its summary.
 */
package com.prironex.Timer4TM;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The activity that allows application preferences editing and display
 */
public class TimerPrefs extends PreferenceActivity {
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
		// findPreference gives null if the key is not in the XML, so the summary is set only when
		// the entry exists.
		Preference version = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_about_app_key));
		if( version != null )
			version.setSummary( PrefInfo.versionName );
    }
}

package com.welmero.simplealarm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets the sort, snooze, timeout, vibration and per-alarm volume, in the default shared
 * preferences that the rest of the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

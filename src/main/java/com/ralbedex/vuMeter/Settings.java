package com.ralbedex.vuMeter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default SharedPreferences that vuMeter.onStart reads, under the same keys and
 * defaults.
 */
public class Settings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

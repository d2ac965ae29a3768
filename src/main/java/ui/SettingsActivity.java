package ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import eu.incomedia.dortetor.R;

/**
 * Shows the application preferences; AppPreferences reads the values they store.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

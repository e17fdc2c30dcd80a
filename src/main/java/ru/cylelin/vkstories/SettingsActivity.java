/*
 * Inflates the preference screen from an XML resource; the framework saves each change as it is
 * made, with no save step in this class.
 */
package ru.cylelin.vkstories;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences: "autoplay", read by StoryActivity, and "savedir", read by
 * DownloadTask.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

/*
 * Preference fragment opened from PrefActivity's headers; it inflates its items from
 * R.xml.preflogs.
 */
package net.cyvotix.networkhostmonitor;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PrefLogs extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preflogs);
    }
}

/*
 * Preference fragment opened from PrefActivity's headers; it inflates its items from
 * R.xml.prefnotif.
 */
package net.cyvotix.networkhostmonitor;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PrefNotification extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefnotif);


	}
}

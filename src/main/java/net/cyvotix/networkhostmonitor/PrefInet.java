/*
 * Preference fragment opened from PrefActivity's headers; it inflates its items from
 * R.xml.prefnets.
 */
package net.cyvotix.networkhostmonitor;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PrefInet extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefnets); 
	}
}

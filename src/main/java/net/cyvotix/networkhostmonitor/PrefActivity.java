/*
 * Settings screen whose headers come from R.xml.pref_head. isValidFragment lets only the six
 * preference fragments named here be loaded, because PreferenceActivity asks it before creating
 * any header's fragment.
 */
package net.cyvotix.networkhostmonitor;

import android.preference.PreferenceActivity;

import java.util.List;

public class PrefActivity extends PreferenceActivity
{
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_head, target);
    }

@Override
protected boolean isValidFragment(String s) {
    return PrefMonitoring.class.getName().equals(s) || PrefNotification.class.getName().equals(s)
            || PrefLogs.class.getName().equals(s) || PrefErrors.class.getName().equals(s)  || PrefInet.class.getName().equals(s)
            || PrefAppearance.class.getName().equals(s);
}
    
}

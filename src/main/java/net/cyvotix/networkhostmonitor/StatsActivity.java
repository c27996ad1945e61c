/*
 * Shows the statistics of one host full-screen on phones. In tablet mode it finishes at once.
 * Otherwise it creates a StatsFrag for the selHostId extra, which is 0 when absent, and places it
 * over the content view.
 */
package net.cyvotix.networkhostmonitor;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

public class StatsActivity extends MyFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTabletMode()) {
            this.finish();
        } else {
            // Only on first creation; after a recreation the FragmentManager restores the "stats"
            // fragment, so a second one is never added.
            if (savedInstanceState == null) {

                Log.d("myLogs", "StatsActivity onCreate selHostId=" + getIntent().getIntExtra("selHostId", 0) + " fT " + Main.forceTablet + " dL " + Main.displayLarge);
                StatsFrag stf = StatsFrag.newInstance(getIntent().getIntExtra("selHostId", 0));
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(android.R.id.content, stf, "stats");
                ft.commit();
            }
        }
    }

}

/*
 * Phone-mode screen that holds one LogsFrag for the selHostId extra (0 if absent); in tablet mode,
 * which is a large screen in landscape, it closes itself at once.
 */
package net.cyvotix.networkhostmonitor;

import android.os.Bundle;
import android.util.Log;

public class LogsActivity extends MyFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		if (isTabletMode()){
			finish();
			return;
		}
		// Only on first creation; after recreation the restored fragment is kept.
		if (savedInstanceState == null) {
            // Во время первой загрузки активити, добавим фрагмент
            Log.d("myLogs","LogsActivity onCreate selHostId="+getIntent().getIntExtra("selHostId", 0)+
             " fT "+Main.forceTablet+" dL "+Main.displayLarge);
            LogsFrag f = LogsFrag.newInstance(getIntent().getIntExtra("selHostId", 0));
            getFragmentManager().beginTransaction().replace(android.R.id.content, f,"logs").commit();
        }
	}
}

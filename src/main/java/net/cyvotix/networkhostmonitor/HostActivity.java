/*
 * Shows the host screen as a full-screen fragment for the id in the "selHostId" extra, which
 * defaults to 0; in tablet mode the activity closes at once.
 */
package net.cyvotix.networkhostmonitor;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

public class HostActivity extends MyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(isTabletMode()){
			finish();
		}
		else if(savedInstanceState == null){
			int selectedHostId = getIntent().getIntExtra("selHostId", 0);
			Log.d("myLogs", "HostActivity onCreate selHostId=" + selectedHostId +
					" fT " + Main.forceTablet + " dL " + Main.displayLarge);
			HostFrag hostFrag = HostFrag.newInstance(selectedHostId);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.content, hostFrag, "host");
			fragmentTransaction.commit();
		}
	}
}

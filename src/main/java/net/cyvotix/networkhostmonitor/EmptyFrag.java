/*
 * Shows a placeholder fragment whose text view displays the startinfo string, and holds a static
 * helper that turns a count of minutes into readable text.
 */
package net.cyvotix.networkhostmonitor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmptyFrag extends Fragment {

	LinearLayout layout;
	TextView tvInfo;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.emptyfrm, container, false);

	    tvInfo = (TextView)v.findViewById(R.id.tvInfo);

		// The text is set on each inflation, so a recreated view shows it again.
		tvInfo.setText(R.string.startinfo);

		
		return v;

	}






	public static String minsToHumanTime(int mins) {
		String ret = "";
		if (mins < 1)
			return ret;
		else {
			// Anything below 1 returns "". For example, 45 gives "45 min.", 90 gives "1 hrs. 30
			// min.", 1500 gives 25 hours and so "1 days 1 hrs.", and 20160 gives "14 days".
			// Leftover minutes are dropped from a day onward, and leftover hours from a week
			// onward.
			if (mins < 60) {
				ret = mins + " min.";
			} else if (mins < 60 * 24) {
				int h = (int) Math.floor(mins / 60);
				int m = mins % 60;
				ret = h + " hrs. " + m + " min.";
			} else if (mins < 60 * 24 * 7) {
				int h = (int) Math.floor(mins / 60);
				int d = (int) Math.floor(h / 24);
				int hl = h % 24;
				ret = d + " days " + hl + " hrs.";
			} else {
				int d = (int) Math.floor(mins / 60 / 24);
				ret = d + " days";
			}
		}

		return ret;
	}

}

package net.cyvotix.networkhostmonitor;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statistics of the logs, for all hosts (id 0) or for one host.
 */
public class StatsFrag extends Fragment {
	/** How many days the per-day counts and networks show. */
	static final int DAYS = 7;

	public static StatsFrag newInstance(int hostId) {
		StatsFrag f = new StatsFrag();
		Bundle args = new Bundle();
		args.putInt("selHostId", hostId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.statsfrm, container, false);
		DBTools db = ((NHMApp) getActivity().getApplicationContext()).db;
		int hostId = getArguments().getInt("selHostId", 0);

		StringBuilder sb = new StringBuilder();
		sb.append(hostId > 0 ? db.getHostURL(hostId) : getString(R.string.allhosts)).append("\n\n");
		sb.append(getString(R.string.statcounts, db.getLogCountFor(-1, hostId), db.getLogCountFor(1, hostId),
				db.getLogCountFor(2, hostId), db.getLogCountFor(0, hostId))).append("\n\n");
		sb.append(getString(R.string.statdates, db.getLastDateFor(-1, hostId), db.getLastDateFor(1, hostId),
				db.getLastDateFor(2, hostId))).append("\n");
		sb.append(getString(R.string.statstored, EmptyFrag.minsToHumanTime(db.getRealStoredDays()))).append("\n\n");

		// OK (state 1) and error (state 2) counts per day, newest day first
		TreeMap<String, int[]> days = new TreeMap<>(Collections.<String>reverseOrder());
		for (int state = 1; state <= 2; state++) {
			Cursor c = db.getGlobalStat(state, hostId, DAYS);
			while (c.moveToNext()) {
				if (!days.containsKey(c.getString(1))) days.put(c.getString(1), new int[3]);
				days.get(c.getString(1))[state] = c.getInt(0);
			}
			c.close();
		}
		sb.append(getString(R.string.statdays)).append("\n");
		for (Map.Entry<String, int[]> day : days.entrySet())
			sb.append(day.getKey()).append(": ").append(day.getValue()[1]).append(" / ").append(day.getValue()[2]).append("\n");

		sb.append("\n").append(getString(R.string.statnets)).append("\n");
		Cursor c = db.getNetworkStat(DAYS);
		while (c.moveToNext()) sb.append(c.getString(1)).append(": ").append(c.getInt(0)).append("\n");
		c.close();

		((TextView) v.findViewById(R.id.tvStats)).setText(sb.toString());
		return v;
	}
}

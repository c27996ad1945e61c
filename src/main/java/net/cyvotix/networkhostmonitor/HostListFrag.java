package net.cyvotix.networkhostmonitor;

import android.app.ListFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The host list of Main: address, name, last check and state, drawn as LogsFrag draws its rows.
 * A tap opens the host; a long press offers check now, logs and statistics.
 */
public class HostListFrag extends ListFragment {
	// row (light) and state image (dark) colours per state
	public static final int clGreenLight = 0xFFDDF5DD;
	public static final int clGreenDark = 0xFF2E7D32;
	public static final int clRedLight = 0xFFF9DDDD;
	public static final int clRedDark = 0xFFC62828;
	public static final int clYellowLight = 0xFFFFF5CC;
	public static final int clYellowDark = 0xFFB58900;
	public static final int clGrayLight = 0xFFEEEEEE;
	public static final int clGrayDark = 0xFF757575;

	private static final int MENU_CHECK = 1;
	private static final int MENU_LOGS = 2;
	private static final int MENU_STATS = 3;

	public Cursor cursor;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * Queries the hosts anew, so that a changed sort order applies too.
	 */
	public void refresh() {
		if (cursor != null) cursor.close();
		cursor = ((NHMApp) getActivity().getApplicationContext()).db.getAllHosts();
		setListAdapter(new LogsFrag.LogsCursorAdapter(getActivity(), R.layout.hostitem, cursor,
				new String[] { "hostAddr", "hostName", "lastCheckInfo", "lastState" },
				new int[] { R.id.tvHostAddr, R.id.tvHostName, R.id.tvCheckInfo, R.id.ivStateImg }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((Main) getActivity()).showHost((int) id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_CHECK, 0, R.string.checknow);
		menu.add(0, MENU_LOGS, 0, R.string.logs);
		menu.add(0, MENU_STATS, 0, R.string.stats);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int hostId = (int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		Main main = (Main) getActivity();
		switch (item.getItemId()) {
			case MENU_CHECK:
				main.runCheck(hostId);
				return true;
			case MENU_LOGS:
				main.showLogs(hostId);
				return true;
			case MENU_STATS:
				main.showStats(hostId);
				return true;
		}
		return super.onContextItemSelected(item);
	}
}

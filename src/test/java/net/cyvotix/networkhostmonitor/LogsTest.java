/*
 * Robolectric test of one host's logs. It opens the logs screen from the list's long-press menu
 * and from the host form's menu, and checks how a failed row is shown and what a long-press
 * copies. It then checks that a rebuilt screen keeps its own host, and that clearing after
 * confirmation empties the screen and removes only that host's rows.
 */
package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.db;
import static net.cyvotix.networkhostmonitor.TestUtil.hostList;
import static net.cyvotix.networkhostmonitor.TestUtil.idle;
import static net.cyvotix.networkhostmonitor.TestUtil.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

	/**
	 * Reads a TextView's text inside a list row by view id.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void logsOfAHostListCopyAndClear() {
		// Two rows for host 2, one OK over WiFi and one failed over LTE, and one for host 1. The
		// counts below tell the two hosts apart.
		db().writeLog(2, 1, NetTools.CONN_WIFI, "WiFi");
		db().writeLog(2, 2, NetTools.CONN_GSM, "LTE");
		db().writeLog(1, 1, NetTools.CONN_WIFI, "WiFi");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView hosts = hostList(main);

		// from the list's long-press menu
		hosts.getChildAt(1).performLongClick();
		// Item 1 of the long-press menu starts LogsActivity for the pressed row's host. Reading it
		// here consumes it, so the next() below finds the form instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LogsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("selHostId", 0));

		// from the host form's menu
		hosts.performItemClick(hosts.getChildAt(1), 1, 2);
		HostActivity ha = next(main, HostActivity.class).get();
		shadowOf(ha).clickMenuItem(R.id.action_switchlogs);
		ActivityController<LogsActivity> screen = next(ha, LogsActivity.class);
		LogsActivity la = screen.get();
		LogsFrag logs = (LogsFrag) la.getFragmentManager().findFragmentByTag("logs");
		// Running the looper lets the logs fragment fill its list before it is read.
		idle();
		assertEquals(2, logs.lvLogs.getCount());
		// The order of the two rows is not assumed: the row whose state reads "FAIL" is picked. It
		// shows GSM as "Cell" and the network name in parentheses.
		View failed = logs.lvLogs.getChildAt(text(logs.lvLogs.getChildAt(0), R.id.tvState).equals("FAIL") ? 0 : 1);
		assertEquals("Cell", text(failed, R.id.tvNetType));
		assertEquals(" (LTE)", text(failed, R.id.tvNetInfo));
		assertEquals(HostListFrag.clRedDark,
				((ColorDrawable) failed.findViewById(R.id.ivStateImg).getBackground()).getColor());
		// The info text stays hidden while there are rows and is shown once they are cleared.
		assertEquals(View.GONE, logs.tvInfo.getVisibility());

		failed.performLongClick();
		ClipboardManager cm = (ClipboardManager) la.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied line joins date, type, name and state with spaces. Because the name text
		// already starts with a space, "Cell" and "(LTE)" end up two spaces apart.
		assertEquals(text(failed, R.id.tvDateTime) + " Cell  (LTE) FAIL", cm.getText().toString());

		// host 1's logs open meanwhile, then this screen is built anew: it keeps to host 2
		Robolectric.buildActivity(LogsActivity.class, new Intent().putExtra("selHostId", 1)).setup();
		// Only host 2 has two rows, so the count shows that the recreated screen still lists host
		// 2.
		la = screen.recreate().get();
		logs = (LogsFrag) la.getFragmentManager().findFragmentByTag("logs");
		idle();
		assertEquals(2, logs.lvLogs.getCount());

		shadowOf(la).clickMenuItem(R.id.action_clearlogs);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Clearing drops the adapter rather than leaving an empty one.
		assertNull(logs.lvLogs.getAdapter());
		assertEquals(View.VISIBLE, logs.tvInfo.getVisibility());
		assertEquals(0, db().getLogCountFor(-1, 2));
		// Host 1's row survives, so clearing works on the shown host alone.
		assertEquals(1, db().getLogCountFor(-1, 1));
	}
}

package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.db;
import static net.cyvotix.networkhostmonitor.TestUtil.hostList;
import static net.cyvotix.networkhostmonitor.TestUtil.idle;
import static net.cyvotix.networkhostmonitor.TestUtil.next;
import static net.cyvotix.networkhostmonitor.TestUtil.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StatsAndTraceTest {

	/**
	 * Idles first so that work posted to the main looper has run before tvStats is read.
	 */
	private static String stats(Activity activity) {
		idle();
		return ((TextView) activity.findViewById(R.id.tvStats)).getText().toString();
	}

	private static void assertShows(String text, String part) {
		assertTrue(text, text.contains(part));
	}

	@Test
	public void statisticsForAllHostsAndForOne() {
		DBTools db = db();
		// Five rows: host 1 logs state 1 twice on WiFi and state 2 once on LTE; host 2 logs state
		// 1 once and state 0 once with no connection.
		db.writeLog(1, 1, NetTools.CONN_WIFI, "WiFi");
		db.writeLog(1, 1, NetTools.CONN_WIFI, "WiFi");
		db.writeLog(1, 2, NetTools.CONN_GSM, "LTE");
		db.writeLog(2, 1, NetTools.CONN_WIFI, "WiFi");
		db.writeLog(2, 0, NetTools.CONN_NONE, "N/A");
		// The expected day is built in UTC, so the day assertions hold only if the stats screen
		// also groups rows by UTC day.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = day.format(new Date());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_stats);
		String all = stats(next(main, StatsActivity.class).get());
		// the fresh database's last-run row (host 0, state 0) counts among all hosts
		assertShows(all, main.getString(R.string.statcounts, 6, 3, 1, 2));
		assertShows(all, today + ": 3 / 1");
		// WiFi: 3 counts the three WiFi rows and LTE: 1 the single LTE row.
		assertShows(all, "WiFi: 3\nLTE: 1\n");
		assertFalse(all, all.contains("N/A: "));
		assertShows(all, main.getString(R.string.statdates, db.getLastDateFor(-1, 0), db.getLastDateFor(1, 0),
				db.getLastDateFor(2, 0)));

		ListView hosts = hostList(main);
		// The later assertions expect child 1 to be host 2, localhost; dialog item 2 starts its
		// stats screen.
		hosts.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		String one = stats(next(main, StatsActivity.class).get());
		assertShows(one, "localhost");
		// For host 2: two rows, one with state 1, none with state 2, one with state 0.
		assertShows(one, main.getString(R.string.statcounts, 2, 1, 0, 1));
		assertShows(one, today + ": 1 / 0");
		// The last date slot reads N/A because host 2 has no state-2 row; the leading newline
		// anchors the match at a line start.
		assertShows(one, "\n" + main.getString(R.string.statdates, db.getLastDateFor(-1, 2), db.getLastDateFor(1, 2), "N/A"));
	}

	@Test
	public void tracerouteShowsTheHopsAndStopsListening() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_trace);
		// Runs the menu's fragment transaction at once, so the trace fragment is findable by its
		// tag.
		main.getFragmentManager().executePendingTransactions();
		TraceFrag trace = (TraceFrag) main.getFragmentManager().findFragmentByTag("trace");
		trace.etTraceAddr.setText("127.0.0.1");
		main.findViewById(R.id.btnTrace).performClick();
		// waitFor keeps idling the looper until the done line appears, failing after sixty
		// seconds.
		waitFor(() -> trace.tvTrace.getText().toString().contains("Traceroute done"));
		assertShows(trace.tvTrace.getText().toString(), "1: 127.0.0.1\nTraceroute done. All ok.\n");
		// with the root option, through su (the tests run as root)
		Main.sp.edit().putBoolean("rootcmd", true).commit();
		Main.readPreferences("test");
		main.findViewById(R.id.btnTrace).performClick();
		waitFor(() -> trace.tvTrace.getText().toString().contains("Traceroute done"));
		assertShows(trace.tvTrace.getText().toString(), "1: 127.0.0.1\nTraceroute done. All ok.\n");

		// Back, as Activity.onBackPressed does it (Robolectric's own Back only finishes)
		main.getFragmentManager().popBackStackImmediate();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.hostlistfrag) instanceof HostListFrag);
		// No registered receiver may still listen for the traceroute action once the trace
		// fragment is gone.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(w.getIntentFilter().hasAction("net.cyvotix.networkhostmonitor:traceroute"));
	}
}

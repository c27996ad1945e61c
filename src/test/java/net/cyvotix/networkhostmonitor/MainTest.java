/*
 * Robolectric tests of Main's layout. A default screen gets one pane, with the details container
 * hidden. An xlarge landscape screen, or the forceTablet setting, shows the pane with an EmptyFrag
 * until a host is tapped. A host edited in the pane is saved, and the list shows the change
 * without being reopened.
 */
package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.db;
import static net.cyvotix.networkhostmonitor.TestUtil.hostList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Reads the name shown in a visible child row of the list.
	 */
	private static String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tvHostName)).getText().toString();
	}

	@Test
	public void startsWithTheHostsOfAFreshDatabase() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = hostList(main);
		// A fresh database holds three hosts.
		assertEquals(3, list.getAdapter().getCount());
		// sorted by name: " site 0", " site 1", " site 2"
		assertEquals("localhost", ((TextView) list.getChildAt(1).findViewById(R.id.tvHostAddr)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.hostfrag).getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeLandscapeScreenHasTheDetailsPane() {
		// The xlarge-land qualifiers from the annotation give this build a large landscape screen.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.hostfrag).getVisibility());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.hostfrag) instanceof EmptyFrag);
		assertEquals(3, hostList(main).getCount());
	}

	@Test
	public void forceTabletEditsTheHostInThePane() {
		// forceTablet gives an ordinary screen the two-pane layout.
		Main.sp.edit().putBoolean("forceTablet", true).commit();
		Main.readPreferences("test");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.hostfrag) instanceof EmptyFrag);
		ListView list = hostList(main);
		list.performItemClick(list.getChildAt(1), 1, 2);
		// The tap only queues the fragment transaction. Executing it puts the HostFrag into the
		// pane before it is looked up.
		main.getFragmentManager().executePendingTransactions();
		HostFrag form = (HostFrag) main.getFragmentManager().findFragmentByTag("host");
		assertEquals(form, main.getFragmentManager().findFragmentById(R.id.hostfrag));
		form.etHostDescr.setText(" site 1 renamed");
		form.btnSave.performClick();
		assertEquals(" site 1 renamed", db().getHostById(2).hostName);
		// Row 1 shows the new name straight away, so saving in the pane refreshes the list beside
		// it.
		assertEquals(" site 1 renamed", name(hostList(main), 1));
	}
}

package net.cyvotix.networkhostmonitor;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startsWithTheHostsOfAFreshDatabase() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = ((HostListFrag) main.getFragmentManager().findFragmentByTag("list")).getListView();
		assertEquals(3, list.getAdapter().getCount());
		// sorted by name: " site 0", " site 1", " site 2"
		assertEquals("localhost", ((TextView) list.getChildAt(1).findViewById(R.id.tvHostAddr)).getText().toString());
	}
}

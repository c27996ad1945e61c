package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.db;
import static net.cyvotix.networkhostmonitor.TestUtil.hostList;
import static net.cyvotix.networkhostmonitor.TestUtil.idle;
import static net.cyvotix.networkhostmonitor.TestUtil.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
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
public class HostsTest {

	private static String addr(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tvHostAddr)).getText().toString();
	}

	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listFollowsSortOrderAndShowsStates() {
		db().updateField(2, "lastState", 2);
		db().updateField(1, "orderId", 20);
		Main.sp.edit().putString("sortby", "2").commit();
		Main.readPreferences("test");
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		ListView list = hostList(c.get());
		assertEquals("localhost", addr(list, 0));
		View failed = list.getChildAt(0);
		assertEquals(HostListFrag.clRedLight, color(failed));
		assertEquals(HostListFrag.clRedDark, color(failed.findViewById(R.id.ivStateImg)));
		assertEquals(HostListFrag.clGrayDark, color(list.getChildAt(1).findViewById(R.id.ivStateImg)));

		// by order position: host 1 (20) goes last; the list is queried anew on resume
		Main.sp.edit().putString("sortby", "3").commit();
		Main.readPreferences("test");
		c.pause().resume();
		assertEquals("www.monitor-home.example", addr(hostList(c.get()), 2));
	}

	@Test
	public void addEditAndCancelHost() {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		shadowOf(c.get()).clickMenuItem(R.id.action_addhost);
		HostActivity ha = next(c.get(), HostActivity.class).get();
		HostFrag form = (HostFrag) ha.getFragmentManager().findFragmentByTag("host");
		form.etHostName.setText("127.0.0.2");
		form.etHostDescr.setText("a site");
		form.spnService.setSelection(5);
		form.etPort.setText("8080");
		form.btnSave.performClick();
		assertTrue(ha.isFinishing());
		c.pause().resume();
		assertEquals(4, hostList(c.get()).getCount());
		Host added = db().getHostById(4);
		assertEquals("127.0.0.2", added.hostAddr);
		assertEquals(NetTools.ST_CUSTOM, added.checkType);
		assertEquals(8080, added.port);

		// tap the new host (the first by name), change it, save
		hostList(c.get()).performItemClick(hostList(c.get()).getChildAt(0), 0, 4);
		form = (HostFrag) next(c.get(), HostActivity.class).get().getFragmentManager().findFragmentByTag("host");
		assertEquals("127.0.0.2", form.etHostName.getText().toString());
		form.etHostDescr.setText("renamed");
		form.btnSave.performClick();
		assertEquals("renamed", db().getHostById(4).hostName);

		// Cancel leaves the database as it was
		hostList(c.get()).performItemClick(hostList(c.get()).getChildAt(0), 0, 2);
		form = (HostFrag) next(c.get(), HostActivity.class).get().getFragmentManager().findFragmentByTag("host");
		form.etHostName.setText("changed");
		form.btnCancel.performClick();
		assertEquals("localhost", db().getHostById(2).hostAddr);
	}

	@Test
	public void orderPositionIsEditableWhenSortedByPosition() {
		Main.sp.edit().putString("sortby", "3").commit();
		Main.readPreferences("test");
		HostFrag form = openHost(2);
		assertEquals(View.VISIBLE, form.lPos.getVisibility());
		assertEquals("0", form.etOrderPos.getText().toString()); // a fresh database stores none
		form.btnInc.performClick();
		form.btnInc.performClick();
		form.btnDec.performClick();
		form.btnSave.performClick();
		assertEquals(1, db().getHostById(2).orderId);
	}

	private static HostFrag openHost(int id) {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = hostList(main);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id) list.performItemClick(list.getChildAt(i), i, id);
		return (HostFrag) next(main, HostActivity.class).get().getFragmentManager().findFragmentByTag("host");
	}

	@Test
	public void deleteAsksFirstThenRemovesHostAndLogs() {
		db().writeLog(2, 1, 2, "WiFi");
		HostFrag form = openHost(2);
		shadowOf(form.getActivity()).clickMenuItem(R.id.action_delhost);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("localhost", db().getHostURL(2));
		shadowOf(form.getActivity()).clickMenuItem(R.id.action_delhost);
		confirm();
		assertEquals("Unknown", db().getHostURL(2));
		assertEquals(0, db().getLogCountFor(-1, 2));
	}

	@Test
	public void resetWarningsAndDeleteAllFromMainMenu() {
		db().updateField(1, "lastState", 3);
		db().updateField(2, "lastState", 2);
		db().writeLog(2, 2, 2, "WiFi");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_resetwarn);
		assertEquals(1, db().getHostById(1).lastState);
		assertEquals(2, db().getHostById(2).lastState);

		shadowOf(main).clickMenuItem(R.id.action_delall);
		confirm();
		assertEquals(0, hostList(main).getCount());
		Cursor logs = db().getHostLogs(2);
		assertEquals(0, logs.getCount());
		logs.close();
	}
}

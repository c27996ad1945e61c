/*
 * Robolectric tests of the host list and host form. They cover sort order and state colours,
 * adding, editing and cancelling a host, the order-position stepper, deleting with a confirmation,
 * the main menu's reset and delete-all, and the upgrade of older database layouts. Small helpers
 * read a row's address or background colour, press a dialog's positive button, and open one host's
 * form by id. upgradeFrom replaces the database file with one in an older layout before DBTools
 * reopens it. The tests start from the fresh database of three hosts, which is why an added host
 * gets id 4.
 */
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HostsTest {

	/**
	 * Reads the address shown in a visible child row of the list.
	 */
	private static String addr(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tvHostAddr)).getText().toString();
	}

	/**
	 * Casts the background to ColorDrawable, so it only works for views whose background is a
	 * plain colour.
	 */
	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/**
	 * Presses OK on the newest dialog, then runs the looper so whatever the dialog's handler posts
	 * has finished before the checks.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listFollowsSortOrderAndShowsStates() {
		// Host 2 ("localhost") is given state 2 and host 1 order position 20. With sortby "2",
		// host 2 comes first. Its row gets the light red background and the dark red state image,
		// while the next row's state image is dark gray.
		db().updateField(2, "lastState", 2);
		db().updateField(1, "orderId", 20);
		Main.sp.edit().putString("sortby", "2").commit();
		// Settings are read into Main's static fields only here, so the commit has to come first
		// and the activity has to be built after it.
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
		// With sortby "3", host 1, at position 20 against the others' 0, is the third and last
		// row.
		assertEquals("www.monitor-home.example", addr(hostList(c.get()), 2));
	}

	@Test
	public void addEditAndCancelHost() {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		shadowOf(c.get()).clickMenuItem(R.id.action_addhost);
		// The form is the fragment tagged "host" inside HostActivity.
		HostActivity ha = next(c.get(), HostActivity.class).get();
		HostFrag form = (HostFrag) ha.getFragmentManager().findFragmentByTag("host");
		form.etHostName.setText("127.0.0.2");
		form.etHostDescr.setText("a site");
		// Service position 5 is the custom check, as the checkType assertion below confirms.
		form.spnService.setSelection(5);
		form.etPort.setText("8080");
		form.btnSave.performClick();
		// Saving finishes the form screen. The list only shows the new host after Main resumes and
		// queries again.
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
		// The description field is stored as hostName.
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
		// Sort by position ("3") is what shows the position row with its stepper buttons.
		Main.sp.edit().putString("sortby", "3").commit();
		Main.readPreferences("test");
		HostFrag form = openHost(2);
		assertEquals(View.VISIBLE, form.lPos.getVisibility());
		assertEquals("0", form.etOrderPos.getText().toString()); // a fresh database stores none
		// Starting from 0, two increments and one decrement leave 1, which the save writes to
		// orderId.
		form.btnInc.performClick();
		form.btnInc.performClick();
		form.btnDec.performClick();
		form.btnSave.performClick();
		assertEquals(1, db().getHostById(2).orderId);
	}

	/**
	 * Builds a fresh Main and clicks the row whose adapter id equals the given host id. The form
	 * it returns comes from the activity that click started, so some row must have that id.
	 */
	private static HostFrag openHost(int id) {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = hostList(main);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id) list.performItemClick(list.getChildAt(i), i, id);
		return (HostFrag) next(main, HostActivity.class).get().getFragmentManager().findFragmentByTag("host");
	}

	@Test
	public void deleteAsksFirstThenRemovesHostAndLogs() {
		// A log row for host 2, so that deleting the host can be shown to remove its logs too.
		db().writeLog(2, 1, 2, "WiFi");
		HostFrag form = openHost(2);
		shadowOf(form.getActivity()).clickMenuItem(R.id.action_delhost);
		// Cancelling the confirmation leaves the host in place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("localhost", db().getHostURL(2));
		shadowOf(form.getActivity()).clickMenuItem(R.id.action_delhost);
		confirm();
		// Once the host is gone, getHostURL(2) returns "Unknown", and no log rows are left for
		// host 2.
		assertEquals("Unknown", db().getHostURL(2));
		assertEquals(0, db().getLogCountFor(-1, 2));
	}

	@Test
	public void resetWarningsAndDeleteAllFromMainMenu() {
		// Host 1 is at state 3 and host 2 at state 2. Resetting warnings brings host 1 back to 1
		// but leaves host 2's 2 untouched.
		db().updateField(1, "lastState", 3);
		db().updateField(2, "lastState", 2);
		db().writeLog(2, 2, 2, "WiFi");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_resetwarn);
		assertEquals(1, db().getHostById(1).lastState);
		assertEquals(2, db().getHostById(2).lastState);

		// Delete-all also asks first. After OK the list is empty and host 2's logs are gone. The
		// cursor is closed once counted.
		shadowOf(main).clickMenuItem(R.id.action_delall);
		confirm();
		assertEquals(0, hostList(main).getCount());
		Cursor logs = db().getHostLogs(2);
		assertEquals(0, logs.getCount());
		logs.close();
	}

	/** The database as an earlier version left it, with one host (5) and one log row, then opened. */
	private static DBTools upgradeFrom(int version) {
		// The helper's connection is closed before the file under it is deleted and written anew.
		DBTools db = db();
		db.close();
		File file = RuntimeEnvironment.getApplication().getDatabasePath("mydb");
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The logs table gains connectname from version 6 on. Its one row for host 5 has a fixed
		// date, which the version 4 check reads back.
		old.execSQL("create table logs (_id integer primary key autoincrement, hostid integer, datetime DATETIME DEFAULT CURRENT_TIMESTAMP, state integer, connecttype integer"
				+ (version >= 6 ? ", connectname text)" : ")"));
		old.execSQL("insert into logs (hostid, datetime, state, connecttype) values (5, '2020-01-02 03:04:05', 1, 1)");
		// Before version 9 hosts live in "hosts", which gains rights from version 7. From 9 on
		// they live in "hosts2" with the newer columns.
		if (version < 9) {
			old.execSQL("create table hosts (_id integer primary key autoincrement, descr text, url text, urlext text, servtype integer, interval integer, laststate integer, active integer, savelog integer, answer text"
					+ (version >= 7 ? ", rights text)" : ")"));
			old.execSQL("insert into hosts (_id, descr, url, servtype, active) values (5, 'router', '10.0.0.1', 2, 0)");
		} else {
			old.execSQL("create table hosts2 (_id integer primary key autoincrement, parentHostID integer, hostName text, hostAddr text, customURL text, correctAnswer text, login text, password text, port integer, checkType integer, checkInterval integer, lastChecked text, lastState integer, lastError text, lastCheckInfo text, wantsRecheck integer, hostPriority integer, saveLogs integer)");
			old.execSQL("insert into hosts2 (_id, hostName, hostAddr, checkType, hostPriority) values (5, 'router', '10.0.0.1', 2, 0)");
		}
		// The file's user_version is the version the reopening DBTools finds, and so what its
		// upgrade starts from.
		old.setVersion(version);
		old.close();
		db.open();
		return db;
	}

	@Test
	public void earlierDatabasesUpgradeToThisOne() {
		for (int version : new int[] { 4, 8, 10, 11 }) {
			DBTools db = upgradeFrom(version);
			Host host = db.getHostById(5);
			assertEquals("from " + version, "10.0.0.1", host.hostAddr);
			assertEquals("from " + version, 10, host.orderId);
			// version 11 set hostPriority from checkType
			assertEquals("from " + version, version < 11 ? 1 : 0, host.hostPriority);
			// version 5 made the last-run row from the newest log
			if (version == 4)
				assertEquals(DBTools.getDateFromDBString("2020-01-02 03:04:05"), db.getLastTime());
		}
	}
}

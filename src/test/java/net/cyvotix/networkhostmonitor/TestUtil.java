package net.cyvotix.networkhostmonitor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** What the tests share: the app's database made local, waiting, and the host's part of Android. */
final class TestUtil {
	private TestUtil() {}

	static DBTools db() {
		return ((NHMApp) RuntimeEnvironment.getApplication()).db;
	}

	/**
	 * The fresh database's hosts, on this machine only and keeping logs: 1 is 127.0.0.1, 2
	 * localhost, 3 is gone.
	 */
	static DBTools localHosts() {
		DBTools db = db();
		db.updateField(1, "hostAddr", "127.0.0.1");
		db.updateField(1, "saveLogs", 1);
		db.updateField(2, "saveLogs", 1);
		db.deleteHost(3, true);
		return db;
	}

	/** Main's host list, drawn. */
	static ListView hostList(Main main) {
		idle();
		return ((HostListFrag) main.getFragmentManager().findFragmentByTag("list")).getListView();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on other threads posts to it). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that the given one asked for, as Android would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Runs the service that was last started, as Android would. */
	static void runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(PingService.class, intent).create().startCommand(0, 1);
	}
}

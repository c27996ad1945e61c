/*
 * Robolectric tests of the monitoring cycle. Starting from the menu arms an alarm. Firing it runs
 * PingReceiver and then the service, which logs each check, posts notification 1975 and updates a
 * widget created through ShadowWidgetHost. Other tests cover a failure that is named in the notice
 * and mailed to a local GreenMail SMTPS server, a run with no network, precision mode's one-shot
 * alarms, and re-arming at boot. Each test gets the alarm shadow and the widget view from setUp,
 * and runAlarm blanks the widget text so its wait can only end on the new run.
 */
package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.db;
import static net.cyvotix.networkhostmonitor.TestUtil.idle;
import static net.cyvotix.networkhostmonitor.TestUtil.localHosts;
import static net.cyvotix.networkhostmonitor.TestUtil.runStartedService;
import static net.cyvotix.networkhostmonitor.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class MonitorTest {
	/**
	 * The application, its alarm shadow, and the widget's view, which the service updates on each
	 * run.
	 */
	private Application app;
	private ShadowAlarmManager alarms;
	private View widget;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidget.class, R.layout.widget);
		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	/**
	 * Stores booleans as booleans and every other value as its string, so 15 becomes "15". It then
	 * reloads Main's static settings so the change is seen before the next step.
	 */
	private static void setting(String key, Object value) {
		if (value instanceof Boolean) Main.sp.edit().putBoolean(key, (Boolean) value).commit();
		else Main.sp.edit().putString(key, value.toString()).commit();
		Main.readPreferences("test");
	}

	/**
	 * Builds Main and taps Monitor, which arms the alarm the tests then fire.
	 */
	private static Main startMonitoring() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_monitor);
		return main;
	}

	private String widgetText(int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** The alarm goes off: PingReceiver, then the service it started, until the widget shows the run. */
	private void runAlarm() throws Exception {
		((TextView) widget.findViewById(R.id.tv)).setText("");
		// Sending the scheduled PendingIntent fires the receiver. The looper runs it, then the
		// service it started is run, and the wait ends once the widget shows text again.
		alarms.peekNextScheduledAlarm().operation.send();
		idle();
		runStartedService();
		waitFor(() -> widgetText(R.id.tv).length() > 0);
	}

	/**
	 * The app posts its notice under id 1975.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1975);
	}

	@Test
	public void startAndStopFromTheMainMenu() {
		// With powersave on, the repeating alarm is RTC and does not wake the device. Its interval
		// is 15 × 60000 = 900000 ms.
		setting("runInt", 15);
		setting("powersave", true);
		Main main = startMonitoring();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(15 * 60000L, alarm.getIntervalMs());
		assertEquals("NHMpinger", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(Main.sp.getBoolean("runningNow", false));
		// The options menu is built and prepared by hand so the Monitor item's title can be read:
		// it now offers to stop.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.stopmon), menu.findItem(R.id.action_monitor).getTitle());

		// A second tap cancels every scheduled alarm and clears runningNow.
		shadowOf(main).clickMenuItem(R.id.action_monitor);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(Main.sp.getBoolean("runningNow", true));
	}

	@Test
	public void alarmChecksLogsNotifiesUpdatesTheWidgetAndTheNoticeOpensMain() throws Exception {
		DBTools db = localHosts();
		// A failed row for host 1, four days old, is inserted straight into the file so the run
		// can be seen to drop rows older than logtime.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("mydb").getPath(), null, 0);
		file.execSQL("insert into logs (hostid, datetime, state) values (1, datetime('now', '-4 days'), 2)");
		file.close();
		setting("rootcmd", true); // pings go through su (the tests run as root)
		setting("recheck", false);
		startMonitoring();
		// Without powersave the alarm is RTC_WAKEUP.
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
		runAlarm();

		assertEquals(0, db.getLogCountFor(2, 1)); // older than logtime (3) days
		// getLogCountFor takes a state and then a host id, as these checks use it. Each host gets
		// one OK row from this run.
		assertEquals(1, db.getLogCountFor(1, 1));
		assertEquals(1, db.getLogCountFor(1, 2));
		assertEquals(1, db.getHostById(2).lastState);
		String summary = app.getString(R.string.notifgetconn) + " " + app.getString(R.string.notifgood);
		Notification n = notification();
		assertEquals(summary, n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("host monitor channel", n.getChannelId());
		assertEquals(widgetText(R.id.tv), summary);
		assertFalse(widgetText(R.id.tvDT).isEmpty());
		// The widget text shares the notice's summary, and its background is the colour set by
		// ledRC.
		assertEquals(PingService.pref2Color(Main.ledRC, true),
				((ColorDrawable) widget.findViewById(R.id.tv).getBackground()).getColor());

		// tapping the notice opens Main with the results
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		Robolectric.buildActivity(Main.class, open).setup();
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains(" site 1(localhost): Response OK!"));
	}

	@Test
	public void aHostThatFailsIsNamedInTheNoticeAndMailed() throws Exception {
		// Port 0 with dynamicPort lets the SMTPS server take a free port, which is passed to the
		// app below.
		GreenMail smtps = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
		smtps.setUser("monitor@localhost", "monitor", "secret");
		// Robolectric puts Conscrypt first, which the JDK-based test server cannot work with
		Provider conscrypt = Security.getProviders()[0];
		Security.removeProvider(conscrypt.getName());
		smtps.start();
		System.setProperty("mail.smtps.ssl.trust", "*"); // the test server's own certificate
		// A listener on a free loopback port with a backlog of 5. Host 2's custom check connects
		// to it.
		ServerSocket port = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		try {
			DBTools db = localHosts();
			db.updateField(2, "checkType", NetTools.ST_CUSTOM);
			db.updateField(2, "port", port.getLocalPort());
			setting("sendMail", true);
			setting("smtpSrv", "127.0.0.1");
			setting("smtpPort", smtps.getSmtps().getPort());
			setting("smtpLogin", "monitor");
			setting("smtpPass", "secret");
			setting("smtpTo", "admin@localhost");
			startMonitoring();
			// While the listener is open the first run passes. Once it is closed, the second run
			// fails to connect, and host 2 goes to state 2.
			runAlarm();
			port.close();
			runAlarm();

			// The notiferror text names the host in place of "%$".
			String named = app.getString(R.string.notiferror).replace("%$", " site 1");
			Notification n = notification();
			assertEquals(named, n.extras.getString(Notification.EXTRA_TEXT));
			String lines = Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
			assertTrue(lines, lines.contains(" site 1(localhost): Connect " + port.getLocalPort() + " FAIL!"));
			// The detail lines name only the failing host.
			assertFalse(lines, lines.contains(" site 0"));
			assertEquals(2, db.getHostById(2).lastState);

			// Waits up to 10 s for one message, since the mail may arrive after the run has ended.
			assertTrue(smtps.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtps.getReceivedMessages()[0];
			assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(mail).startsWith(named));
		} finally {
			// Closing the listener again after the try block has no effect. Putting the provider
			// back keeps it in place for the other tests.
			smtps.stop();
			port.close();
			Security.insertProviderAt(conscrypt, 1);
		}
	}

	@Test
	public void noConnectionNoticeAndLogRows() throws Exception {
		localHosts();
		// Network loss is set after monitoring starts, so it is the alarm's run that finds no
		// connection.
		setting("notifif", 1);
		setting("neterrors", true);
		startMonitoring();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		runAlarm();
		String notice = app.getString(R.string.notifnoconn) + " " + app.getString(R.string.notifcantcheck);
		assertEquals(notice, notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(notice, widgetText(R.id.tv));
		// Each host gets one state 0 row, and host 1's last state becomes 0.
		assertEquals(1, db().getLogCountFor(0, 1));
		assertEquals(1, db().getLogCountFor(0, 2));
		assertEquals(0, db().getHostById(1).lastState);
	}

	@Test
	public void precisionModeArmsTheNextExactAlarm() throws Exception {
		localHosts();
		// The key is spelt "perciction" as the app stores it. In this mode the alarm has interval
		// 0, a one-shot.
		setting("perciction", true);
		startMonitoring();
		assertEquals(0, alarms.peekNextScheduledAlarm().getIntervalMs());
		ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		runAlarm();
		// After a run exactly one alarm is scheduled, a new one-shot that is not the alarm just
		// fired.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertTrue(alarms.peekNextScheduledAlarm() != first);
		assertEquals(0, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void bootRearmsOnlyWhenAutorunAndRunning() {
		// With autorun off, a boot that finds runningNow set arms nothing and clears runningNow.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		setting("runningNow", true);
		app.sendBroadcast(boot);
		idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(Main.sp.getBoolean("runningNow", true));

		setting("autorun", true);
		setting("runningNow", true);
		app.sendBroadcast(boot);
		idle();
		// With autorun on, the boot re-arms the repeating alarm at runInt minutes and keeps
		// runningNow set.
		assertEquals(Main.runInt * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertTrue(Main.sp.getBoolean("runningNow", false));
	}
}

/*
 * Robolectric tests of the settings screens. Each header's fragment must hold exactly the keys
 * listed for it, and pingwait must offer NetTools.PING_AUTO. Changes made while Main is paused
 * behind the settings screen must apply when it resumes. A new interval of 60, sortby "2" and
 * forceTablet lead to a recreated two-pane Main, a re-sorted list, and a running alarm re-armed at
 * 60 minutes whose service receives the new interval.
 */
package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.hostList;
import static net.cyvotix.networkhostmonitor.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Entry i lists the keys of header i, in header order. The counts are compared too, so a
	 * screen with any extra setting fails.
	 */
	private static final List<List<String>> KEYS = Arrays.asList(
			Arrays.asList("runInt", "prefnet", "autorun", "perciction", "powersave"),
			Arrays.asList("notifif", "notifgrp", "notif", "sndLC", "sndRC", "sndOK", "vibERR", "ledERR", "ledOK",
					"ledLC", "ledRC"),
			Arrays.asList("logtime", "neterrors", "forceLogs"),
			Arrays.asList("recheck", "sendMail", "smtpSrv", "smtpPort", "smtpLogin", "smtpPass", "smtpTo"),
			Arrays.asList("controlhost", "controlping", "pingwait", "rootcmd"),
			Arrays.asList("sortby", "layouts", "colorize", "forceTablet"));

	/** Opens one screen of the settings, as a tap on its header does. */
	private static PreferenceFragment screen(String fragment) {
		// EXTRA_SHOW_FRAGMENT with EXTRA_NO_HEADERS opens that one fragment on its own, which is
		// then the only fragment to fetch.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment)
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
		return (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void everyScreenOpensWithItsSettings() {
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		// Fills the list with the same headers the settings screen shows.
		prefs.onBuildHeaders(headers);
		assertEquals(KEYS.size(), headers.size());
		for (int i = 0; i < headers.size(); i++) {
			PreferenceFragment screen = screen(headers.get(i).fragment);
			assertEquals(KEYS.get(i).size(), screen.getPreferenceScreen().getPreferenceCount());
			for (String key : KEYS.get(i)) assertNotNull(key, screen.findPreference(key));
		}
		ListPreference pingwait = (ListPreference) screen(PrefInet.class.getName()).findPreference("pingwait");
		// findIndexOfValue gives -1 when no entry has that value.
		assertTrue(pingwait.findIndexOfValue(String.valueOf(NetTools.PING_AUTO)) >= 0);
	}

	@Test
	public void aChangeTakesEffectInMainAndTheRunningAlarm() throws Exception {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main main = c.get();
		// Monitoring is started so that an alarm exists for the new interval to replace. Pausing
		// Main stands for leaving it for the settings screen.
		shadowOf(main).clickMenuItem(R.id.action_monitor);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent opened = shadowOf(main).getNextStartedActivity();
		c.pause();

		((ListPreference) screen(PrefMonitoring.class.getName()).findPreference("runInt")).setValue("60");
		PreferenceFragment look = screen(PrefAppearance.class.getName());
		((ListPreference) look.findPreference("sortby")).setValue("2");
		((CheckBoxPreference) look.findPreference("forceTablet")).setChecked(true);
		// The settings screen returns RESULT_CANCELED, and the changes still take effect once Main
		// resumes.
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		c.resume();
		idle();

		assertEquals(60, Main.runInt);
		main = c.get(); // recreated with two panes
		assertEquals(View.VISIBLE, main.findViewById(R.id.hostfrag).getVisibility());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.hostfrag) instanceof EmptyFrag);
		ListView list = hostList(main);
		assertEquals("localhost", ((TextView) list.getChildAt(0).findViewById(R.id.tvHostAddr)).getText().toString());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// 60 × 60000 = 3600000 ms.
		assertEquals(60 * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
		// Firing the re-armed alarm starts the service with the new interval in its intent.
		alarms.peekNextScheduledAlarm().operation.send();
		idle();
		Intent run = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(60, run.getIntExtra("runInt", 0));
	}
}

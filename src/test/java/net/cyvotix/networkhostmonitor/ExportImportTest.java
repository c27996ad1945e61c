/*
 * Robolectric tests that drive the host export and import screens and the log export screen from
 * Main's menu. They check the files written under the shadowed external storage, the send intent
 * wrapped in a chooser, and the choices remembered for the next screen. The host test exports two
 * hosts, deletes them and imports the file back into the same database, comparing every column.
 * The log test writes two log rows, exports them in three formats and groupings, and matches each
 * file against a pattern.
 */
package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.idle;
import static net.cyvotix.networkhostmonitor.TestUtil.localHosts;
import static net.cyvotix.networkhostmonitor.TestUtil.next;
import static net.cyvotix.networkhostmonitor.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
	/**
	 * Pattern for one "yyyy-MM-dd HH:mm:ss" stamp such as 2020-01-02 03:04:05. The log rows take
	 * the time they were written, so their date column can only be matched, not compared.
	 */
	private static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
	private Main main;

	@Before
	public void setUp() {
		// setup() takes Main through create, start and resume. Its shadow records the activities
		// its menu starts, which next() and mailedFile read from.
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Decodes the whole file as UTF-8, so the XML header and the csv lines compare as plain
	 * strings.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Takes the next activity started from the given activity, which must be a chooser holding an
	 * ACTION_SEND intent in EXTRA_INTENT, and returns that intent's EXTRA_STREAM uri. Reading the
	 * next started activity consumes it, so each export can be checked this way only once.
	 */
	private static Uri mailedFile(android.app.Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void exportedHostsImportIntoAnEmptyDatabase() throws Exception {
		DBTools db = localHosts();
		Host ftp = db.getHostById(1);
		// These values differ from a fresh host's, and the URL and password carry markup and quote
		// characters, so the round trip only passes if export escapes them and import restores
		// them.
		ftp.checkType = NetTools.ST_FTP;
		ftp.customURL = "probe <&> \"file\".txt";
		ftp.login = "nhm";
		ftp.password = "s'cret";
		ftp.port = 2121;
		ftp.hostPriority = 0;
		ftp.orderId = 7;
		db.saveHost(ftp);

		shadowOf(main).clickMenuItem(R.id.action_exporthosts);
		ActivityController<HostExport> ec = next(main, HostExport.class);
		HostExport export = ec.get();
		// Given with a leading and a trailing slash, the directory is still written as
		// exports/exported_hosts.xml and remembered as plain "exports", as the checks below show.
		export.etPath.setText("/exports/");
		// With mail on, a finished export starts the chooser that mailedFile reads.
		export.cbMail.setChecked(true);
		export.onCheckAllClick(null);
		export.onExportClick(null); // storage is the device's: not mounted yet
		// The failed attempt reports sderror in a toast instead of writing anything.
		assertEquals(export.getString(R.string.sderror), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		export.onExportClick(null);
		File file = new File(Environment.getExternalStorageDirectory(), "exports/exported_hosts.xml");
		assertTrue(read(file).startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<data appversion=\"1\">"));
		assertEquals(Uri.fromFile(file), mailedFile(export));
		// The remembered directory is read only once the export screen is gone. The import screen
		// below relies on it.
		ec.destroy();
		assertEquals("exports", Main.sp.getString(HostExport.DIRNAME2, ""));

		// Hosts 1 and 2 are kept as they were saved, for comparison after the re-import.
		List<Host> before = new ArrayList<>();
		for (long id = 1; id <= 2; id++) before.add(db.getHostById(id));
		db.deleteAll();
		shadowOf(main).clickMenuItem(R.id.action_importhosts);
		HostImport imp = next(main, HostImport.class).get();
		// The import screen opens with the remembered directory joined to the export's file name.
		assertEquals("exports/exported_hosts.xml", imp.etPath.getText().toString());
		// Preloading parses the file and lists its hosts, one row for each host exported.
		imp.onPreloadClick(null);
		assertEquals(2, imp.lvForImport.getCount());
		imp.onCheckAllClick(null);
		imp.onImportClick(null);
		// The toast is the importcomplete text with the count appended, here ending in "2".
		assertEquals(imp.getString(R.string.importcomplete) + 2, ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 2; i++) {
			// The imported hosts get new ids 4 and 5 rather than 1 and 2. Their content values,
			// compared as text, must still match column for column.
			Host a = before.get(i), b = db.getHostById(i + 4);
			assertEquals(a.getCV().toString(), b.getCV().toString());
		}

		// a file of another version is read with a warning
		Files.write(file.toPath(), read(file).replace("appversion=\"1\"", "appversion=\"9\"").getBytes("UTF-8"));
		// A screen built directly, not from the menu, still preloads from the remembered path and
		// reads the altered file.
		HostImport newer = Robolectric.buildActivity(HostImport.class).setup().get();
		newer.onPreloadClick(null);
		assertEquals(newer.getString(R.string.warningver), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Runs one log export from Main's menu. format and grouping are spinner positions. The zip
	 * flag also turns mail on, so only zipped exports are mailed. The export finishes its screen
	 * when done, so the helper waits for that and then runs the looper so the expdone toast is
	 * shown. It returns the finished screen so the caller can read what it started.
	 */
	private LogExport exportLogs(int format, int grouping, boolean headers, boolean winLines, boolean zip) {
		shadowOf(main).clickMenuItem(R.id.action_exportlogs);
		ActivityController<LogExport> c = next(main, LogExport.class);
		LogExport le = c.get();
		le.spExpFormat.setSelection(format);
		le.spGrouping.setSelection(grouping);
		le.cbHeaders.setChecked(headers);
		le.cbWinLines.setChecked(winLines);
		le.cbZIP.setChecked(zip);
		le.cbMail.setChecked(zip);
		le.etPath.setText("logs");
		le.exportLogs(null);
		waitFor(le::isFinishing);
		idle();
		assertEquals(le.getString(R.string.expdone), ShadowToast.getTextOfLatestToast());
		c.destroy();
		return le;
	}

	@Test
	public void logsExportInEachLayoutAndKeepTheChoices() throws Exception {
		DBTools db = localHosts();
		db.writeLog(1, 1, NetTools.CONN_WIFI, "WiFi");
		db.writeLog(2, 2, NetTools.CONN_GSM, "LTE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every export below is pointed at "logs" under the shadowed storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "logs");

		// semicolon csv, a file per active host, headers, Windows line ends, zipped and mailed
		LogExport le = exportLogs(1, 0, true, true, true);
		// Semicolon csv (format 1) with one file per host (grouping 0) names each file after the
		// host address. Each file has a header row and Windows line ends, e.g.
		// "DATETIME;STATE;NETWORK\r\n<stamp>;OK;WiFi\r\n" for host 1.
		String one = read(new File(dir, "127.0.0.1.csv"));
		assertTrue(one, one.matches("DATETIME;STATE;NETWORK\r\n" + STAMP + ";OK;WiFi\r\n"));
		assertTrue(read(new File(dir, "localhost.csv")).matches("DATETIME;STATE;NETWORK\r\n" + STAMP + ";ERR;LTE\r\n"));
		// The zip holds exactly the two per-host files, and it is the zip, not a csv, that is
		// mailed.
		File zip = new File(dir, "all.zip");
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals(2, z.size());
			assertTrue(z.getEntry("localhost.csv") != null && z.getEntry("127.0.0.1.csv") != null);
		}
		assertEquals(Uri.fromFile(zip), mailedFile(le));

		// the next export starts with these choices
		shadowOf(main).clickMenuItem(R.id.action_exportlogs);
		LogExport again = next(main, LogExport.class).get();
		// Position 1 and the checked boxes come back from the previous export's choices, and so
		// does the path.
		assertEquals(1, again.spExpFormat.getSelectedItemPosition());
		assertTrue(again.cbHeaders.isChecked() && again.cbWinLines.isChecked() && again.cbMail.isChecked());
		assertEquals("logs", again.etPath.getText().toString());

		// tab text, one file with the date first; comma csv, one file with the host first
		exportLogs(0, 2, false, false, false);
		// Tab text (format 0) with grouping 2 writes one hostslog.txt. The pattern takes the two
		// lines in either order, each starting with the stamp and then the host.
		String byDate = read(new File(dir, "hostslog.txt"));
		assertTrue(byDate, byDate.matches("(" + STAMP + "\t(127.0.0.1\tOK\tWiFi|localhost\tERR\tLTE)\n){2}"));
		exportLogs(2, 1, false, false, false);
		String byHost = read(new File(dir, "hostslog.csv"));
		assertTrue(byHost, byHost.matches("127.0.0.1," + STAMP + ",OK,WiFi\nlocalhost," + STAMP + ",ERR,LTE\n"));
	}
}

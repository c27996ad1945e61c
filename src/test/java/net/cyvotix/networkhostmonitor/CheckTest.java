package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.hostList;
import static net.cyvotix.networkhostmonitor.TestUtil.localHosts;
import static net.cyvotix.networkhostmonitor.TestUtil.next;
import static net.cyvotix.networkhostmonitor.TestUtil.runStartedService;
import static net.cyvotix.networkhostmonitor.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HostFrag form;

	private HostFrag newHostForm() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_addhost);
		return (HostFrag) next(main, HostActivity.class).get().getFragmentManager().findFragmentByTag("host");
	}

	/** Fills the unsaved form, presses "Check now" and returns what tvResult shows. */
	private String check(int type, String addr, String extra, String answer, String login, String pass, int port) {
		form.etHostName.setText(addr);
		form.spnService.setSelection(type - 1);
		form.etExtraUrl.setText(extra);
		form.etRightAnswer.setText(answer);
		form.etLogin.setText(login);
		form.etPass.setText(pass);
		form.etPort.setText(String.valueOf(port));
		form.tvResult.setText("");
		form.btnCheckNow.performClick();
		waitFor(() -> form.tvResult.length() > 0);
		return form.tvResult.getText().toString();
	}

	@Test
	public void checkNowForEachCheckType() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/status", ex -> {
			byte[] body = "Service is UP".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		String web = "127.0.0.1:" + http.getAddress().getPort();

		File ftpHome = tmp.newFolder();
		new File(ftpHome, "probe.txt").createNewFile();
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("nhm");
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.getAbsolutePath());
		ftpFactory.getUserManager().save(user);
		FtpServer ftp = ftpFactory.createServer();
		ftp.start();
		int ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();

		ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		closed.close();

		String good = form().getString(R.string.notifgood1);
		String bad = form.getString(R.string.notiferror1);
		try {
			assertEquals(good, check(NetTools.ST_PING, "127.0.0.1", "", "", "", "", 0));
			assertEquals(good, check(NetTools.ST_ECHO, "localhost", "", "", "", "", 0));
			assertEquals(good, check(NetTools.ST_GET, web, "status", "is up", "", "", 0));
			assertEquals(bad, check(NetTools.ST_GET, web, "status", "is down", "", "", 0));
			assertEquals(good, check(NetTools.ST_HEAD, web, "/status", "", "", "", 0));
			assertEquals(bad, check(NetTools.ST_HEAD, web, "/missing", "", "", "", 0));
			assertEquals(good, check(NetTools.ST_FTP, "127.0.0.1", "", "", "nhm", "secret", ftpPort));
			assertEquals(bad, check(NetTools.ST_FTP, "127.0.0.1", "", "", "nhm", "wrong", ftpPort));
			assertEquals(good, check(NetTools.ST_FTP, "127.0.0.1", "probe.txt", "", "nhm", "secret", ftpPort));
			assertEquals(bad, check(NetTools.ST_FTP, "127.0.0.1", "absent.txt", "", "nhm", "secret", ftpPort));
			assertEquals(good, check(NetTools.ST_CUSTOM, "127.0.0.1", "", "", "", "", tcp.getLocalPort()));
			Socket peer = tcp.accept(); // the check's connection, closed once it is done
			peer.setSoTimeout(5000);
			assertEquals(-1, peer.getInputStream().read());
			assertEquals(bad, check(NetTools.ST_CUSTOM, "127.0.0.1", "", "", "", "", closed.getLocalPort()));
		} finally {
			http.stop(0);
			ftp.stop();
			tcp.close();
		}
	}

	private HostFrag form() {
		form = newHostForm();
		return form;
	}

	@Test
	public void aCheckEndsAndReportsThoughTheFormClosedMeanwhile() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			shadowOf(main).clickMenuItem(R.id.action_addhost);
			ActivityController<HostActivity> screen = next(main, HostActivity.class);
			form = (HostFrag) screen.get().getFragmentManager().findFragmentByTag("host");
			form.etHostName.setText("127.0.0.1:" + http.getAddress().getPort());
			form.spnService.setSelection(NetTools.ST_HEAD - 1);
			form.btnCheckNow.performClick();
			asked.await();
			screen.pause().stop().destroy();
			answer.countDown();
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> i.hasExtra("infomessage")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void newHostWithoutCheckTypeAsksForOne() {
		form = newHostForm();
		form.etHostName.setText("127.0.0.1");
		// once shown, the spinner always has a type; only an empty one has none
		form.spnService.setAdapter(null);
		form.btnCheckNow.performClick();
		assertEquals(form.getString(R.string.selectCheckType), form.tvResult.getText().toString());
	}

	private static String summaryShown() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void checkAllThenOneHostNow() {
		DBTools db = localHosts();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_checkall);
		runStartedService();
		assertTrue(summaryShown().endsWith(main.getString(R.string.notifgood)));
		assertEquals(2, ((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getProgress());
		assertEquals(1, db.getHostById(1).lastState);
		assertEquals(1, db.getHostById(2).lastState);
		ListView list = hostList(main);
		String info = ((TextView) list.getChildAt(0).findViewById(R.id.tvCheckInfo)).getText().toString();
		assertTrue(info, info.startsWith(main.getString(R.string.checked)));

		// one host from the list's long-press menu, after it went down
		db.updateField(2, "checkType", NetTools.ST_CUSTOM);
		db.updateField(2, "port", 1);
		ShadowAlertDialog.reset();
		list.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		ShadowAlertDialog.reset();
		runStartedService();
		assertEquals(main.getString(R.string.notiferror1), summaryShown());
		assertEquals(2, db.getHostById(2).lastState);
		assertEquals(1, db.getHostById(1).lastState);
	}
}

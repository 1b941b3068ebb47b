/*
 * Drives the login, main, detail and member screens and the background service against a local
 * alarm server and raw sockets on port 8088, checking how alarms arrive and how connections
 * behave. Each test starts from AppCase's fresh state. Several tests poll with until, because the
 * connection's work happens on other threads while the main looper is only idled by hand.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import com.android.AppContext;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.IpData;
import com.android.clues.bl.LoginData;
import com.android.clues.bl.SocketServer;
import com.android.clues.service.bgService;
import com.android.clues.ui.activity.CluesMainActivity;
import com.android.clues.ui.activity.DetailActivity;
import com.android.clues.ui.activity.LoginActivity;
import com.android.clues.ui.activity.MemberCenterActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.AlarmServer;

/** Jobs 5, 13 and 14: pushed alarms, reconnecting, the connection's reader, and the background service. */
public class ConnectionTest extends AppCase {

	/**
	 * Login XML for demo/123456, the credentials that loggedIn stores; it is passed to each
	 * SocketServer these tests create themselves.
	 */
	private static final String LOGIN = "<Login><UserName>demo</UserName><PassWord>123456</PassWord></Login>";

	/**
	 * Opens the login screen and waits until it finishes itself, which the tests treat as a
	 * successful login, then builds the main screen.
	 */
	private ActivityController<CluesMainActivity> mainAfterLogin() throws Exception {
		loggedIn("127.0.0.1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		until(() -> login.isFinishing());
		return Robolectric.buildActivity(CluesMainActivity.class).setup();
	}

	@Test
	public void pushedAlarmsAreStoredAcknowledgedSoundedAndShown() throws Exception {
		File data = startServer();
		ActivityController<CluesMainActivity> main = mainAfterLogin();
		GridView grid = main.get().findViewById(R.id.MainActivityGrid);
		// The copied sample data yields three alarms; the test waits for the grid to show them and
		// for the server to record an acknowledgement for each ID.
		until(() -> grid.getAdapter().getCount() == 3);
		assertEquals(3, grid.getAdapter().getCount());
		until(() -> server.acks("demo").size() == 3);
		assertEquals(new TreeSet<>(Arrays.asList("1001", "1002", "1003")), new TreeSet<>(server.acks("demo")));
		// The player is private, so it is read by reflection; a STARTED state shows a sound was
		// played for the new alarms.
		MediaPlayer sound = (MediaPlayer) field(main.get(), "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());

		// With the main screen stopped and another screen in front, a new alarm file is written
		// into the server's folder; the test expects it to be stored with isUpDate set, and the
		// grid to show four rows once the main screen resumes.
		main.pause().stop();
		Robolectric.buildActivity(MemberCenterActivity.class, new Intent().putExtra("Tag", "sys")).setup();
		// Reset here so the later assertion proves that the pushed alarm set the flag.
		AppContext.isUpDate = false;
		Files.write(new File(data, "alarms/1004.xml").toPath(),
				("<Alarm>" + alarm("1004", "2026-12-11 11:00:00", "0", "2", "") + "</Alarm>").getBytes("UTF-8"));
		until(() -> AlarmData.getAlarmData().getRowCount() == 4);
		assertEquals(4, AlarmData.getAlarmData().getRowCount());
		assertTrue(AppContext.isUpDate);
		main.restart().resume();
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void withoutANotificationSoundTheScreensOpenAndAlarmsAreStillShown() throws Exception {
		// With no notification sound set, the test expects the main, member and detail screens to
		// open and close without failing and the alarms still to appear.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
		startServer();
		GridView grid = mainAfterLogin().get().findViewById(R.id.MainActivityGrid);
		until(() -> grid.getAdapter().getCount() == 3);
		assertEquals(3, grid.getAdapter().getCount());
		Robolectric.buildActivity(MemberCenterActivity.class, new Intent().putExtra("Tag", "sys")).setup().destroy();
		Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("alarmId", "1001")).setup().destroy();
	}

	@Test
	public void eachConnectionHasOneReaderAndTheServiceStopsWhenItsConnectionDrops() throws Exception {
		loggedIn("127.0.0.1");
		// A listener on 8088 that never replies lets the test count connections: one from the
		// SocketServer started here and one from the service.
		try (ServerSocket silent = new ServerSocket(8088, 50, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(20000);
			// Threads that existed beforehand are excluded, so only RecieverThread instances
			// started by this test are counted; exactly two means one reader per connection.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			AppContext.ss = new SocketServer(LOGIN, null);
			AppContext.ss.start();
			Socket app = silent.accept();
			bgService service = Robolectric.buildService(bgService.class).create().get();
			Socket background = silent.accept();
			for (Socket s : new Socket[] { app, background }) {
				s.setSoTimeout(20000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				for (int i = 0; i < 3; i++) {
					in.readLine(); // the login, then two heartbeats five seconds apart
				}
			}
			assertEquals(2, Thread.getAllStackTraces().keySet().stream()
					.filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("RecieverThread")).count());
			// Closing the service's socket from the server side must make the service stop itself.
			background.close();
			until(() -> shadowOf(service).isStoppedBySelf());
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	@Test
	public void aFailedConnectionWithoutAScreenClosesItsSocketAndRetriesFiveSecondsLater() throws Exception {
		// Nothing listens, so the first attempt fails; a second later the same SocketServer must
		// still be in AppContext.ss with its socket closed.
		loggedIn("127.0.0.1");
		SocketServer first = new SocketServer(LOGIN, null);
		AppContext.ss = first;
		first.start();
		Thread.sleep(1000);
		assertSame(first, AppContext.ss);
		assertTrue(first.socket.isClosed());
		// After changePwd the thread is joined for up to twenty seconds, and AppContext.ss must
		// still be the same object, meaning no replacement connection took its place.
		LoginData.changePwd("demo");
		first.join(20000);
		assertSame(first, AppContext.ss);
	}

	@Test
	public void droppedConnectionSaysSoUnlessReconnectingAndLogsInAgain() throws Exception {
		// The first drop, reported through the login screen's handler, must show the disconnect
		// dialog and set LOGIN_FLAG to 1; a second drop while the flag is 1 must show no dialog.
		installDb();
		IpData.addData("本机", "127.0.0.1");
		IpData.changeData("本机", "127.0.0.1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SocketServer dropped = new SocketServer(LOGIN, login.myHandler);
		AppContext.ss = dropped;
		dropped.start();
		dropped.join();
		idle();
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.one_word_tips_text);
		assertEquals("连接断开", text.getText().toString());
		assertEquals(1, AppContext.LOGIN_FLAG);
		ShadowDialog.reset();
		dropped = new SocketServer(LOGIN, login.myHandler);
		AppContext.ss = dropped;
		dropped.start();
		dropped.join();
		idle();
		assertEquals(null, ShadowDialog.getLatestDialog());

		// A real server and a login through the screen follow; restarting the server must produce
		// a new SocketServer that logs in again and acknowledges the three alarms anew.
		File data = startServer();
		tapLogin(login, "demo", "123456");
		until(() -> login.isFinishing());
		Robolectric.buildActivity(CluesMainActivity.class).setup();
		until(() -> server.acks("demo").size() == 3);
		SocketServer first = AppContext.ss;
		server.stop();
		server = new AlarmServer(data).start();
		until(() -> server.acks("demo").size() == 3);
		assertNotSame(first, AppContext.ss);
		assertEquals(3, server.acks("demo").size());
	}

	@Test
	public void timeTickStartsTheServiceWhichStoresAlarmsInTheBackground() throws Exception {
		// The process is reported as in the background before the main screen stops, and the Flag
		// column of the login row must then read 1.
		startServer();
		loggedIn("127.0.0.1");
		ActivityController<CluesMainActivity> main = Robolectric.buildActivity(CluesMainActivity.class).setup();
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo("com.android.clues", 1, null);
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(app));
		main.pause().stop();
		assertEquals("1", LoginData.getData().getString(0, "Flag"));

		Application application = RuntimeEnvironment.getApplication();
		// A time-tick broadcast must start bgService; Robolectric only records the start, so the
		// test creates the service by hand and expects the three alarms to be stored with no
		// screen showing.
		application.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		Intent service = shadowOf(application).getNextStartedService();
		assertEquals(bgService.class.getName(), service.getComponent().getClassName());
		AppContext.userName = "demo";
		Robolectric.buildService(bgService.class, service).create();
		until(() -> AlarmData.getAlarmData().getRowCount() == 3);
		assertEquals(3, AlarmData.getAlarmData().getRowCount());

		// Back in the foreground, resuming the main screen must set Flag back to 0.
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		main.restart().resume();
		assertEquals("0", LoginData.getData().getString(0, "Flag"));
	}
}

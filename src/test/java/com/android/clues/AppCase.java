package com.android.clues;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.AppContext;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.IpData;
import com.android.clues.bl.LoginData;
import com.android.clues.bl.PulPersonService;
import com.android.clues.bl.SocketServer;
import com.android.clues.ui.activity.LoginActivity;
import com.android.clues.util.FileManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import server.AlarmServer;

/** A fresh phone for each test: the device's set-up, an empty app folder, no connection. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	/**
	 * Each test gets its own temporary folder, so the app's database and image cache never carry
	 * into the next test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void freshPhone() throws Exception {
		Phone.device();
		// APP_IMAGECACHE_PATH was derived from the old path when the class loaded, so it must be
		// reset along with APP_DB_PATH.
		AppContext.APP_DB_PATH = tmp.newFolder("clues").getPath() + "/";
		AppContext.APP_IMAGECACHE_PATH = AppContext.APP_DB_PATH + "imagecache/";
		AppContext.HOST = "";
		AppContext.ss = null;
		AppContext.userName = "";
		AppContext.passWord = "";
		AppContext.isUpDate = false;
		AppContext.LOGIN_FLAG = 0;
		AppContext.initLoginError();
	}

	/**
	 * Set only by startServer; hangUp stops it.
	 */
	protected AlarmServer server;

	/** The server stand-in on 127.0.0.1, on a copy of its sample data. */
	protected File startServer() throws IOException {
		File data = tmp.newFolder("server");
		// Copies the files of stubs/server/data and of its alarms and media folders; "" stands for
		// the folder itself. Each of the three folders must exist there, or listFiles returns null
		// and the loop throws.
		for (String dir : new String[] { "", "alarms", "media" }) {
			new File(data, dir).mkdirs();
			for (File f : new File("stubs/server/data", dir).listFiles(File::isFile)) {
				Files.copy(f.toPath(), new File(data, dir + "/" + f.getName()).toPath());
			}
		}
		server = new AlarmServer(data).start();
		return data;
	}

	@After
	public void hangUp() throws Exception {
		if (server != null) {
			server.stop();
		}
		// freshPhone only drops the reference, so a connection left running here would keep its
		// socket open into the next test.
		if (AppContext.ss != null) {
			AppContext.ss.running = false;
			AppContext.ss.socket.close();
		}
	}

	/** The app's folder and database, as the splash screen makes them. */
	protected static void installDb() {
		FileManager.initDir();
		FileManager.initDB(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until cond holds, for up to twenty real seconds. */
	protected static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// 400 rounds of 50 ms make the twenty seconds. This returns quietly on timeout, so callers
		// assert afterwards.
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Work from background threads reaches the main looper as posts; idling runs them so
			// that cond can see their effect.
			shadowOf(Looper.getMainLooper()).idle();
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Alarms as the server pushes them after a Heartbeat, parsed and stored for user demo. */
	protected static void store(String... alarms) {
		// Alarms follow a Heartbeat as the server sends them; the parsed Heartbeat entry is
		// removed so that only alarms are stored.
		StringBuilder sb = new StringBuilder("<Heartbeat><Time></Time></Heartbeat>");
		for (String alarm : alarms) {
			sb.append("<Alarm>").append(alarm).append("</Alarm>");
		}
		Map<String, Map<String, String>> map = new PulPersonService().getPersons(sb.toString());
		map.remove("Heartbeat");
		AlarmData.insertAlarm(map, "demo");
	}

	/**
	 * more is inserted raw inside the alarm, for example picture lists. The checkpoint name is P
	 * followed by the id, so id 7 gives P7.
	 */
	protected static String alarm(String id, String time, String level, String algoType, String more) {
		return "<AlarmID>" + id + "</AlarmID><AlarmTime>" + time + "</AlarmTime><AlarmLevel>" + level
				+ "</AlarmLevel><CheckPointName>P" + id + "</CheckPointName><AlgoType>" + algoType + "</AlgoType>" + more;
	}

	/** A user logged in as demo with the given server, the connection not yet started. */
	protected static void loggedIn(String host) {
		installDb();
		IpData.addData("本机", host);
		IpData.changeData("本机", host);
		LoginData.insertData("demo", "123456");
		AppContext.HOST = host;
		AppContext.userName = "demo";
		AppContext.passWord = "123456";
		// An unstarted connection, so nothing connects until a test starts one.
		AppContext.ss = new SocketServer("", null);
	}

	/** Types the user and password on the login screen and taps its login button. */
	protected static void tapLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_pwd)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** A private field of the app's object, for what only the device could observe. */
	protected static Object field(Object target, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not in its superclasses.
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static String startedClass(Intent intent) {
		// null when nothing was started.
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}
}

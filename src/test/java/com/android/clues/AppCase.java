package com.android.clues;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.AppContext;
import com.android.clues.util.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** A fresh phone for each test: the device's set-up, an empty app folder, no connection. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void freshPhone() throws Exception {
		Phone.device();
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

	@After
	public void hangUp() throws Exception {
		if (AppContext.ss != null) {
			AppContext.ss.f = false;
			AppContext.ss.socket.close();
		}
	}

	/** The app's folder and database, as the splash screen makes them. */
	protected static void installDb() {
		FileManager.initDir();
		FileManager.initDB(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until cond holds, for up to ten real seconds. */
	protected static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static String startedClass(Intent intent) {
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}

	protected static String nameOf(Class<? extends Activity> cls) {
		return cls.getName();
	}
}

/*
 * Starts the splash screen and checks what it does at launch. It creates the database file with no
 * servers, and it opens login on a tap or by itself after about three seconds. It also upgrades an
 * older database, and when storage is unmounted it shows a dialog whose button ends the app.
 * version() opens the database file read-only just to read its user version.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.android.AppContext;
import com.android.clues.bl.IpData;
import com.android.clues.ui.activity.LoginActivity;
import com.android.clues.ui.activity.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import phone.Phone;

/** Job 1: the splash screen makes the app's folder and database and opens the login screen. */
public class StartTest extends AppCase {

	@Test
	public void tapOpensLoginWithTheDatabaseMade() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The database file exists as soon as setup() returns, before any tap.
		assertTrue(new File(AppContext.APP_DB_PATH + "app.db").exists());
		assertEquals(0, IpData.getData().getRowCount());
		splash.findViewById(R.id.splash_main).performClick();
		assertEquals(LoginActivity.class.getName(), startedClass(nextStarted()));
		assertTrue(splash.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(login.findViewById(R.id.login_btn));
	}

	@Test
	public void opensLoginByItselfAfterThreeSeconds() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// After two real seconds and an idle looper nothing may have started yet, so the automatic
		// opening must wait longer than two seconds.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, nextStarted());
		until(() -> splash.get().isFinishing());
		assertEquals(LoginActivity.class.getName(), startedClass(nextStarted()));
	}

	@Test
	public void laterStartBringsAnOldDatabaseToVersionTwo() {
		installDb();
		// The first installDb leaves version 1 and a second brings it to 2, after which the server
		// table still works.
		assertEquals(1, version());
		installDb();
		assertEquals(2, version());
		IpData.addData("a", "127.0.0.1");
		assertEquals(1, IpData.getData().getRowCount());
	}

	@Test
	public void noStorageShowsADialogWhoseButtonEndsTheApp() throws Exception {
		// With storage unmounted, the splash creates no database and shows its dialog instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(!new File(AppContext.APP_DB_PATH + "app.db").exists());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Waiting past three seconds shows that the automatic opening of login is skipped in this
		// case.
		Thread.sleep(3500);
		idle();
		assertEquals(null, nextStarted());
		// After Phone.catchExit, the button's exit is expected to surface as Phone.AppEnded;
		// reaching fail means the app kept running.
		Phone.catchExit();
		try {
			dialog.findViewById(R.id.one_word_tips_button).performClick();
			fail("the app went on");
		} catch (Phone.AppEnded expected) {
		} finally {
			// The security manager is reset to none so later tests are not affected.
			System.setSecurityManager(null);
		}
	}

	private static int version() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppContext.APP_DB_PATH + "app.db", null, SQLiteDatabase.OPEN_READONLY);
		try {
			// The database is closed in finally, so it is released even if reading the version
			// throws.
			return db.getVersion();
		} finally {
			db.close();
		}
	}
}

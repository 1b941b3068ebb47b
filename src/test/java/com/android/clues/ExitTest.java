/*
 * Checks on the splash, login, settings and main screens that a first back press shows the exit
 * toast and a second press ends the app, which the test detects as Phone.AppEnded after calling
 * Phone.catchExit.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.android.clues.ui.activity.CluesMainActivity;
import com.android.clues.ui.activity.LoginActivity;
import com.android.clues.ui.activity.SettingActivity;
import com.android.clues.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** Job 15: back twice within two seconds ends the app, on each screen that offers it. */
public class ExitTest extends AppCase {

	@After
	public void letExitGo() {
		// Clears any security manager left installed, so it does not affect later tests.
		System.setSecurityManager(null);
	}

	@Test
	public void backTwiceWithinTwoSecondsEndsTheApp() throws InterruptedException {
		loggedIn("");
		Phone.catchExit();
		for (Class<? extends Activity> screen : java.util.Arrays.asList(SplashActivity.class, LoginActivity.class,
				SettingActivity.class, CluesMainActivity.class)) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			ShadowToast.reset();
			activity.onBackPressed();
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			// On the splash screen a second press after 2.1 seconds falls outside the two-second
			// window, so it must show the toast again instead of exiting.
			if (screen == SplashActivity.class) {
				Thread.sleep(2100);
				ShadowToast.reset();
				activity.onBackPressed();
				assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			}
			try {
				activity.onBackPressed();
				fail(screen.getSimpleName() + " went on");
			} catch (Phone.AppEnded expected) {
			}
		}
	}
}

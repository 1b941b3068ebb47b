/*
 * Checks four small pieces on a plain Activity or the database. PlaySound plays its alarm sound
 * once loaded, and DeviceInfo's summary is JSON with the provider and device fields.
 * LoginData.changePwd blanks only the named user's password, and the home and menu fragments
 * inflate their layouts. Each test builds what it needs itself.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.android.clues.bl.LoginData;
import com.android.clues.bl.PlaySound;
import com.android.clues.ui.fragment.HomeFragment;
import com.android.clues.ui.fragment.MenuFragment;
import com.android.clues.util.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSoundPool;

/** Jobs 16 to 19: the alarm sound, device info, clearing the saved password, the fragments. */
public class SmallJobsTest extends AppCase {

	@Test
	public void playMusicLoadsAndPlaysTheAlarmSound() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlaySound sound = new PlaySound(activity);
		sound.playMusic();
		// The sound pool is read from PlaySound's private field, and the play is checked only
		// after the shadow reports the load finished.
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) field(sound, "soundPool"));
		pool.notifyResourceLoaded(R.raw.soundjgb, true);
		assertTrue(pool.wasResourcePlayed(R.raw.soundjgb));
	}

	@Test
	public void deviceSummaryIsJsonWithTheProviderAndIsKept() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reading the subscriber id needs READ_PHONE_STATE, so that permission is granted first.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460011234567890");
		JSONObject json = new JSONObject(new DeviceInfo(activity).getSummary());
		// The provider text is derived from the subscriber id; the other keys are only checked for
		// presence.
		assertEquals("中国联通", json.getString("Provider"));
		for (String key : new String[] { "TerminalType", "TerminalModel", "SysVersion", "AppVersion", "Resolution" }) {
			assertTrue(key, json.has(key));
		}
		shadowOf(tm).setSubscriberId("460001234567890");
		// The second subscriber id gives the same provider text as the first.
		assertEquals("中国联通", new JSONObject(new DeviceInfo(activity).getSummary()).getString("Provider"));
	}

	@Test
	public void changePwdEmptiesOnlyThatUsersPassword() {
		installDb();
		LoginData.insertData("demo", "123456");
		// A different user name leaves the saved password alone.
		LoginData.changePwd("other");
		assertEquals("123456", LoginData.getData().getString(0, "PassWord"));
		LoginData.changePwd("demo");
		// For the saved user the password becomes the empty string, and the name stays.
		assertEquals("", LoginData.getData().getString(0, "PassWord"));
		assertEquals("demo", LoginData.getData().getString(0, "UserName"));
	}

	@Test
	public void fragmentsInflateTheirLayouts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		// onCreateView is called directly with no container, so the views are not attached to any
		// parent.
		View home = new HomeFragment().onCreateView(inflater, null, null);
		assertTrue(home.findViewById(R.id.MainActivityGrid) instanceof GridView);
		assertTrue(new MenuFragment().onCreateView(inflater, null, null) != null);
	}
}

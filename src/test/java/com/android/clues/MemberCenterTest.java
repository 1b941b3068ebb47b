/*
 * Opens the member center activity with different extras and checks where it sends the user. A Tag
 * opens a platform page in the browser, carrying the logged-in user's name and URL-encoded
 * password. A Type of detail loads the person or vehicle record page into the WebView, chosen by
 * AlgoType. The page's file chooser hands back a picked image's file path. Gallery is registered
 * as the content provider for the media authority, so picked-image URIs resolve through its
 * one-column cursor, and open() builds the activity from an intent of extra pairs.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.AppContext;
import com.android.clues.ui.activity.MemberCenterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 9 to 11: the member center's pages, the alarm record page and the page's file upload. */
public class MemberCenterTest extends AppCase {

	/** The gallery's media store: pictures at a file path, but none for number 0. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns a cursor with the single _data column the picked-image lookup reads; for
			// example, a URI ending in 7 yields /sdcard/DCIM/p7.jpg.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			// For number 0 the cursor stays empty, so the chooser result can show what happens
			// when no path is found.
			if (!"0".equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { "/sdcard/DCIM/p" + uri.getLastPathSegment() + ".jpg" });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports a JPEG type, and the write methods below do nothing and report no
			// rows.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void user() {
		loggedIn("127.0.0.1");
	}

	private static MemberCenterActivity open(String key, String value, String... more) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberCenterActivity.class).putExtra(key, value);
		// more is read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < more.length; i += 2) {
			intent.putExtra(more[i], more[i + 1]);
		}
		// setup() runs the lifecycle through resume, so a Tag page has already started the browser
		// when this returns.
		return Robolectric.buildActivity(MemberCenterActivity.class, intent).setup().get();
	}

	@Test
	public void eachTagOpensItsPlatformPageInTheBrowser() {
		// Each Tag is paired with the value its browser URL must carry in the a parameter.
		String[][] pages = { { "sys", "index" }, { "cord", "tool_byclelist" }, { "face", "tool_facelist" },
				{ "bad", "realtime_alarm" }, { "more", "tool_vehiclelist" }, { "close", "tool_facematch" } };
		for (String[] page : pages) {
			open("Tag", page[0]);
			// The browser intent is taken off the queue each round, so the next round reads its
			// own.
			Intent browser = nextStarted();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://127.0.0.1/CLUES/routine/login.php?act=verify&u=demo&p=123456&a=" + page[1],
					browser.getData().toString());
		}
		// A password with & and # must be percent-encoded in the p parameter, or those characters
		// would split the query or start a fragment.
		AppContext.passWord = "a&b#";
		open("Tag", "sys");
		assertTrue(nextStarted().getData().toString().endsWith("&p=a%26b%23&a=index"));
		// A bare Intent is enough here because buildActivity sets the activity class. The
		// controller is kept so the activity can be destroyed later.
		ActivityController<MemberCenterActivity> center = Robolectric.buildActivity(MemberCenterActivity.class,
				new Intent().putExtra("Tag", "sys")).setup();
		center.get().findViewById(R.id.member_detail_back).performClick();
		assertTrue(center.get().isFinishing());
		// The player is read before destroy so its state can still be checked once the activity is
		// gone; destroy must bring it to END.
		MediaPlayer sound = (MediaPlayer) field(center.get(), "mMediaPlayer");
		center.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
	}

	@Test
	public void recordPageLoadsThePersonOrVehiclePage() {
		WebView web = open("Type", "detail", "ID", "1002", "AlgoType", "6").findViewById(R.id.member_detail_web);
		// AlgoType 6 selects the person page and 2 the vehicle page, each with the ID as eventid.
		assertEquals("http://127.0.0.1/CLUES/humaninfo.php?eventid=1002", shadowOf(web).getLastLoadedUrl());
		web = open("Type", "detail", "ID", "1001", "AlgoType", "2").findViewById(R.id.member_detail_web);
		assertEquals("http://127.0.0.1/CLUES/vehicleinfo.php?eventid=1001", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pageUploadGetsThePickedImagesPathOrNullWhenCancelled() {
		Robolectric.setupContentProvider(Gallery.class, "media");
		MemberCenterActivity center = open("Tag", "sys");
		// Drops the browser intent the sys Tag starts, leaving only the chooser to inspect.
		nextStarted();
		WebView web = center.findViewById(R.id.member_detail_web);
		// got[0] holds the last array passed to the page's callback, null included.
		final Uri[][] got = new Uri[1][];
		ValueCallback<Uri[]> page = value -> got[0] = value;
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() {
				return MODE_OPEN;
			}

			public String[] getAcceptTypes() {
				return new String[] { "image/*" };
			}

			public boolean isCaptureEnabled() {
				return false;
			}

			public CharSequence getTitle() {
				return null;
			}

			public String getFilenameHint() {
				return null;
			}

			public Intent createIntent() {
				return null;
			}
		};
		ShadowActivity shadow = shadowOf(center);
		// The chrome client must accept the request by returning true and start a chooser for
		// result.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params));
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadow.receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// When the cursor has a path, the page receives it as a file URI instead of the content
		// URI.
		assertEquals("file:///sdcard/DCIM/p7.jpg", got[0][0].toString());
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/0")));
		// For number 0 the cursor is empty, so the original content URI is passed through
		// unchanged.
		assertEquals("content://media/external/images/media/0", got[0][0].toString());

		shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params);
		// A cancelled chooser must still answer the callback, with null, since WebView expects
		// every file chooser request to get a reply.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(got[0]);
	}
}

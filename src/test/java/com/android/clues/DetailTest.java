/*
 * Opens the alarm detail screen for alarms stored straight into the database and checks what it
 * shows: the location, the level colour, face and scene pictures loaded from the local server,
 * fling paging with its dots and edge toasts, the enlarged view, and its two buttons.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.clues.ui.activity.DetailActivity;
import com.android.clues.ui.activity.MemberCenterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the alarm detail screen. */
public class DetailTest extends AppCase {

	/**
	 * Passes the alarm ID as the alarmId extra and runs the screen through setup, so it is
	 * created, started and resumed.
	 */
	private static DetailActivity open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("alarmId", id);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	/**
	 * Calls onFling directly with a down and an up event that differ only in x: from 20 to 200 is
	 * a swipe right, from 200 to 20 a swipe left.
	 */
	private static void fling(DetailActivity detail, float fromX, float toX) {
		detail.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 50, 0), 0, 0);
	}

	@Test
	public void showsTheAlarmsPicturesAndMovesBetweenThem() throws Exception {
		startServer();
		loggedIn("127.0.0.1");
		// Level 5 with two face names and two scene pictures; the test expects a red alarm badge,
		// a face 80 pixels wide, and two pages with two dots.
		store(alarm("7", "2026-12-01 10:00:00", "5", "6",
				"<FacePicNameArr>face1.png;x.png</FacePicNameArr><AlarmPicNameArr>scene1.png;scene2.png</AlarmPicNameArr>"));
		DetailActivity detail = open("7");
		assertEquals("P7", ((TextView) detail.findViewById(R.id.detail_location_text)).getText().toString());
		assertEquals(R.drawable.detail_red_alarm,
				shadowOf(detail.findViewById(R.id.detail_edit).getBackground()).getCreatedFromResId());
		ImageView face = detail.findViewById(R.id.detail_face);
		until(() -> face.getDrawable() != null);
		assertEquals(80, face.getDrawable().getIntrinsicWidth());

		ViewGroup pictures = detail.findViewById(R.id.detail_big_rela);
		ViewGroup dots = detail.findViewById(R.id.detail_dot_rela);
		assertEquals(2, pictures.getChildCount());
		assertEquals(2, dots.getChildCount());
		ImageView first = (ImageView) pictures.getChildAt(0);
		ImageView second = (ImageView) pictures.getChildAt(1);
		until(() -> first.getDrawable() != null && second.getDrawable() != null);
		assertNotNull(first.getDrawable());
		assertNotNull(second.getDrawable());
		// A right swipe on the first page only shows a toast; after one left swipe the second dot
		// must be selected and the group's second child hidden, and a further left swipe shows the
		// last-page toast.
		fling(detail, 20, 200);
		assertEquals("当前第一张", ShadowToast.getTextOfLatestToast());
		fling(detail, 200, 20);
		assertEquals(View.GONE, pictures.getChildAt(1).getVisibility());
		assertEquals(R.drawable.detail_select_dot, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.detail_unselect_dot, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		fling(detail, 200, 20);
		assertEquals("当前最后一张", ShadowToast.getTextOfLatestToast());

		// A long press on a picture opens the enlarged view, and a tap on that view closes it.
		View big = detail.findViewById(R.id.detail_view_big_imag);
		pictures.getChildAt(0).performLongClick();
		assertEquals(View.VISIBLE, big.getVisibility());
		big.performClick();
		assertEquals(View.GONE, big.getVisibility());

		// The add-more link must start the member screen, and the back button must finish the
		// detail screen.
		detail.findViewById(R.id.detail_add_more_link).performClick();
		assertEquals(MemberCenterActivity.class.getName(), startedClass(nextStarted()));
		detail.findViewById(R.id.detail_back).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void alarmWithoutPicturesShowsTheNoPictureArt() {
		loggedIn("127.0.0.1");
		store(alarm("8", "2026-12-01 10:00:00", "2", "2", ""));
		DetailActivity detail = open("8");
		ViewGroup pictures = detail.findViewById(R.id.detail_big_rela);
		assertEquals(R.drawable.home_cell_nopic, shadowOf(pictures.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.home_cell_nopic,
				shadowOf(detail.findViewById(R.id.detail_face).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.detail_yellow_alarm,
				shadowOf(detail.findViewById(R.id.detail_edit).getBackground()).getCreatedFromResId());
	}
}

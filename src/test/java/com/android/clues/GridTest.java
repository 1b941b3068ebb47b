/*
 * Builds the main screen over three stored alarms and checks its grid: newest-first cells with a
 * level colour, picture, time and place, the level filter panel, clearing every alarm, opening an
 * alarm's record page and the sliding member panel. The @Before step stores the alarms before the
 * activity is built, so every test starts with a three-cell grid. cell() asks the grid's adapter
 * for a fresh view of a position, and level() reads which drawable resource the cell's level badge
 * was made from. The tests press views with performClick and read results back through the
 * adapter, the started intents and the latest toast.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.clues.bl.AlarmData;
import com.android.clues.ui.activity.CluesMainActivity;
import com.android.clues.ui.activity.MemberCenterActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 10: the alarm grid, its filter, clearing, the member panel and the record page. */
public class GridTest extends AppCase {

	/**
	 * Carried inside the FaceImage tag of alarm 2; the cell built from that alarm must show a
	 * BitmapDrawable.
	 */
	private static final String FACE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	private CluesMainActivity main;
	private GridView grid;

	@Before
	public void alarms() {
		loggedIn("127.0.0.1");
		// The third argument is the AlarmType level and the fourth the AlgoType handed to the
		// record page. The alarms are stored out of time order, so the grid's order comes from the
		// times alone: alarm 2, then 3, then 1.
		store(alarm("1", "2026-12-01 10:00:00", "1", "2", "<CarPicName></CarPicName>"),
				alarm("2", "2026-12-03 10:00:00", "3", "6", "<FaceImage>" + FACE + "</FaceImage>"),
				alarm("3", "2026-12-02 10:00:00", "5", "2", ""));
		// setup() runs create, start and resume, so the grid is already filled when it is looked
		// up.
		main = Robolectric.buildActivity(CluesMainActivity.class).setup().get();
		grid = main.findViewById(R.id.MainActivityGrid);
	}

	private View cell(int position) {
		// Passing null as the recycled view makes the adapter inflate a new cell on each call, so
		// no check sees a view reused from another position.
		return grid.getAdapter().getView(position, null, grid);
	}

	private int level(View cell) {
		// The badge is compared by the resource id its background was created from, not by pixels;
		// the shadow records that id.
		return shadowOf(cell.findViewById(R.id.home_cell_alarmtype).getBackground()).getCreatedFromResId();
	}

	@Test
	public void cellsShowNewestFirstWithLevelColourPictureTimeAndPlace() {
		assertEquals(3, grid.getAdapter().getCount());
		View newest = cell(0);
		assertEquals("2026-12-03 10:00:00", ((TextView) newest.findViewById(R.id.home_cell_time)).getText().toString());
		assertEquals("P2", ((TextView) newest.findViewById(R.id.home_cell_position)).getText().toString());
		// The levels shown map AlarmType 3 to yellow, 5 to red and 1 to green: cell 0 is alarm 2
		// (type 3), cell 1 is alarm 3 (type 5) and cell 2 is alarm 1 (type 1).
		assertEquals(R.drawable.home_cell_yellow_bck, level(newest));
		assertTrue(((ImageView) newest.findViewById(R.id.MainActivityImage)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.home_cell_red_bck, level(cell(1)));
		assertEquals(R.drawable.home_cell_green_bck, level(cell(2)));
		// Alarm 1 carries only an empty CarPicName tag, so its image view keeps the no-picture
		// background instead of a bitmap.
		assertEquals(R.drawable.home_cell_nopic,
				shadowOf(cell(2).findViewById(R.id.MainActivityImage).getBackground()).getCreatedFromResId());
	}

	@Test
	public void filterShowsOneLevelAndSaysWhenThereIsNone() {
		View filter = main.findViewById(R.id.detail_alarm_select);
		// The edit button opens the level filter panel, and choosing a level closes it again.
		main.findViewById(R.id.favourite_edit).performClick();
		assertEquals(View.VISIBLE, filter.getVisibility());
		main.findViewById(R.id.detail_alarm_red_select).performClick();
		assertEquals(View.GONE, filter.getVisibility());
		// Only alarm 3 has the red level, so the filtered grid holds one cell.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(R.drawable.home_cell_red_bck, level(cell(0)));
		// performClick fires the listener even while the panel is hidden, so each level is picked
		// in turn without reopening it.
		main.findViewById(R.id.detail_alarm_green_select).performClick();
		assertEquals(R.drawable.home_cell_green_bck, level(cell(0)));
		main.findViewById(R.id.detail_alarm_yellow_select).performClick();
		assertEquals(R.drawable.home_cell_yellow_bck, level(cell(0)));
		// Position 0 now means the only yellow alarm, alarm 2, so its AlgoType "6" shows the click
		// reads from the filtered list rather than the full one.
		grid.performItemClick(cell(0), 0, 0);
		assertEquals("6", nextStarted().getStringExtra("AlgoType"));
		// Emptying the store behind the screen makes the next filter query find nothing; the grid
		// must then be empty and the no-data toast raised.
		AlarmData.clearData();
		main.findViewById(R.id.detail_alarm_red_select).performClick();
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearEmptiesTheStoreAndTheGrid() {
		// The clear item empties both the database rows and the grid's list, then confirms with
		// the success toast.
		main.findViewById(R.id.member_center_cleardata).performClick();
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(0, AlarmData.getAlarmData().getRowCount());
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void itemOpensTheRecordPageOfThatAlarm() {
		// In newest-first order position 1 is alarm 3, so the record page must receive ID "3", its
		// AlgoType "2" and Type "detail".
		grid.performItemClick(cell(1), 1, 1);
		Intent intent = nextStarted();
		assertEquals(MemberCenterActivity.class.getName(), startedClass(intent));
		assertEquals("detail", intent.getStringExtra("Type"));
		assertEquals("3", intent.getStringExtra("ID"));
		assertEquals("2", intent.getStringExtra("AlgoType"));
	}

	@Test
	public void memberPanelOpensAndClosesAndItsItemsOpenTheirPages() {
		TextView header = main.findViewById(R.id.textView_main_header);
		// The back button slides the member panel in; idling the looper for 1.5 seconds lets the
		// delayed header and visibility changes run.
		main.findViewById(R.id.favourite_back).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// While the panel is open, the header reads the home title and the filter and clear
		// buttons are hidden.
		assertEquals("首页", header.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.favourite_edit).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.member_center_cleardata).getVisibility());
		int[] items = { R.id.member_center_sysmsg, R.id.member_center_carcord, R.id.member_center_facecord,
				R.id.member_center_badthing, R.id.member_center_morefunc, R.id.member_center_exituser };
		// tags[i] is the Tag extra expected from items[i], so the two arrays must keep the same
		// length and order.
		String[] tags = { "sys", "cord", "face", "bad", "more", "close" };
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			assertEquals(tags[i], nextStarted().getStringExtra("Tag"));
		}
		// Closing the panel restores the alarm record title and the filter button, and starts no
		// page.
		main.findViewById(R.id.member_center_close).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("报警记录", header.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.favourite_edit).getVisibility());
		assertNull(nextStarted());
		assertNotNull(main);
	}
}

/*
 * Drives the settings screen that keeps the saved servers. add() opens the add dialog, fills in
 * name and IP and taps add; row() inflates a list row to read one field. The test walks a single
 * sequence in which each step depends on the rows the last one left: a blank name is refused, a
 * second name on a used IP renames that server, a row's delete button removes it, and back
 * finishes the screen.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.clues.bl.IpData;
import com.android.clues.ui.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the saved servers. */
public class SettingTest extends AppCase {

	private SettingActivity settings;

	private void add(String name, String ip) {
		settings.findViewById(R.id.set_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.one_word_tips_name)).setText(name);
		((EditText) dialog.findViewById(R.id.one_word_tips_ip)).setText(ip);
		dialog.findViewById(R.id.one_word_tips_button_add).performClick();
	}

	private String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void serversAreAddedRenamedListedAndDeleted() {
		installDb();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = settings.findViewById(R.id.set_ip);
		// A name of one space counts as empty: the toast appears, the dialog stays open and
		// nothing is saved.
		add(" ", "127.0.0.1");
		assertEquals("别名或者IP不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, IpData.getData().getRowCount());

		add("本机", "127.0.0.1");
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// The same IP under a new name replaces the first entry, so two rows remain, and the first
		// row shows the new name.
		add("本地", "127.0.0.1");
		add("测试", "127.0.0.2");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("本地", row(list, 0, R.id.name));
		assertEquals("127.0.0.1", row(list, 0, R.id.ip));

		View first = list.getAdapter().getView(0, null, list);
		// The delete button inside the first row removes that server, leaving the other IP.
		first.findViewById(R.id.delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("127.0.0.2", IpData.getData().getString(0, "ip"));

		settings.findViewById(R.id.set_back).performClick();
		assertTrue(settings.isFinishing());
	}
}

/*
 * Checks the rules beneath the screens: PulPersonService.getPersons splitting pushed XML into a
 * map keyed by root tag, AlarmData's tag lookup and per-user alarm storage, IpData's server list,
 * LoginData's single saved user, and the QueryBuilder and Transaction helpers over the app
 * database. Storage tests first call installDb for a fresh database and set AppContext.userName,
 * which decides which alarms are read back. Each entry from getPersons holds either an Alarm's
 * inner XML under Value or a message's child tags by name.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.android.AppContext;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.IpData;
import com.android.clues.bl.LoginData;
import com.android.clues.bl.PulPersonService;
import com.android.framework.DataTable;
import com.android.framework.QueryBuilder;
import com.android.framework.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/** The rules the jobs rest on: parsing pushed messages, storing alarms, servers and users. */
public class RulesTest extends AppCase {

	private final PulPersonService parser = new PulPersonService();

	@Test
	public void parserKeepsEachAlarmAndNumbersRepeatedReplies() {
		// Messages here are separated by CR LF. The Heartbeat's child tags become entries, while
		// each Alarm keeps its inner XML as a single Value.
		Map<String, Map<String, String>> map = parser.getPersons("<Heartbeat><Time>1</Time></Heartbeat>\r\n"
				+ "<Alarm><AlarmID>1</AlarmID></Alarm>\r\n<Alarm><AlarmID>2</AlarmID></Alarm>\r\n");
		// A repeated Alarm key is numbered from 2, so two alarms give Alarm and Alarm2.
		assertEquals(new TreeSet<>(java.util.Arrays.asList("Heartbeat", "Alarm", "Alarm2")), new TreeSet<>(map.keySet()));
		assertEquals("<AlarmID>2</AlarmID>", map.get("Alarm2").get("Value"));
		assertEquals("1", map.get("Heartbeat").get("Time"));

		// A semicolon also separates messages.
		map = parser.getPersons("<LoginRsp><Result>0</Result></LoginRsp>;<Heartbeat><Time>a</Time></Heartbeat>");
		assertEquals("0", map.get("LoginRsp").get("Result"));
		// Back-to-back messages with no separator still split. A repeated Heartbeat is numbered
		// from 1, unlike Alarm, so the second one is Heartbeat1 with Time b.
		map = parser.getPersons("<Heartbeat><Time>a</Time></Heartbeat><Heartbeat><Time>b</Time></Heartbeat>"
				+ "<LoginRsp><Result>3</Result></LoginRsp>");
		assertEquals("b", map.get("Heartbeat1").get("Time"));
		assertEquals("3", map.get("LoginRsp").get("Result"));
	}

	@Test
	public void parserGivesNothingForBrokenInputButKeepsBareAlarms() {
		// Empty input, an unclosed tag and a mismatched close each give an empty map; the third
		// case shows one bad message also discards a valid Alarm after it.
		assertTrue(parser.getPersons("").isEmpty());
		assertTrue(parser.getPersons("<Heartbeat><Time>").isEmpty());
		assertTrue(parser.getPersons("<Heartbeat><Time>1</Heartbeat><Alarm><AlarmID>1</AlarmID></Alarm>").isEmpty());
		assertEquals("<AlarmID>1</AlarmID>", parser.getPersons("<Alarm><AlarmID>1</AlarmID></Alarm>").get("Alarm").get("Value"));
	}

	@Test
	public void tagValueIsTheFirstOccurrenceOrEmpty() {
		// Only the first X counts; a missing tag, an empty element or null text each give an empty
		// string rather than null.
		assertEquals("a", AlarmData.getTagValue("X", "<X>a</X><X>b</X>"));
		assertEquals("", AlarmData.getTagValue("Y", "<X>a</X>"));
		assertEquals("", AlarmData.getTagValue("X", "<A>1</A><X></X>"));
		assertEquals("", AlarmData.getTagValue("X", null));
	}

	@Test
	public void alarmsAreStoredOncePerIdWithLevelDefaultAndNoneWithoutAnId() {
		installDb();
		AppContext.userName = "demo";
		// Storing the same AlarmID twice leaves one row.
		store(alarm("1", "2026-12-01 10:00:00", "4", "2", ""), alarm("1", "2026-12-01 10:00:00", "4", "2", ""));
		// An alarm with no AlarmType is stored with level "0".
		store("<AlarmID>2</AlarmID><AlarmTime>2026-12-01 11:00:00</AlarmTime>");
		// A later alarm with an existing ID replaces the earlier row. The count stays 2, and that
		// newest alarm, with level 5, is read first.
		store(alarm("1", "2026-12-01 12:00:00", "5", "2", ""));
		DataTable dt = AlarmData.getAlarmData();
		assertEquals(2, dt.getRowCount());
		assertEquals("5", dt.getString(0, "AlarmType"));
		assertEquals("0", dt.getString(1, "AlarmType"));
		// An alarm without an AlarmID is dropped.
		store("<AlarmTime>2026-12-01 13:00:00</AlarmTime>");
		assertEquals(2, AlarmData.getAlarmData().getRowCount());
		// Rows belong to the user who was current when they were stored, so another user sees
		// none, even through the type filter.
		AppContext.userName = "other";
		assertEquals(0, AlarmData.getAlarmData().getRowCount());
		assertEquals(0, AlarmData.getAlarmDataByType("2").getRowCount());
		AppContext.userName = "demo";
		// For demo, the type filter "2" yields alarm 2 first, and an empty type matches nothing.
		assertEquals("2", AlarmData.getAlarmDataByType("2").getString(0, "ID"));
		assertEquals(0, AlarmData.getAlarmDataByType("").getRowCount());
	}

	@Test
	public void aRefusedBatchKeepsStoredAlarmsAndAddTimeSortsAsTime() {
		installDb();
		store(alarm("1", "2026-12-01 10:00:00", "4", "2", ""));
		// AddTime is written as zero-padded year-month-day hour:minute:second text, so comparing
		// it as a string orders it by time.
		assertTrue(new QueryBuilder("select AddTime from Cluse_ALARM").executeDataTable().getString(0, "AddTime")
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		Map<String, Map<String, String>> batch = new java.util.LinkedHashMap<>();
		// The batch repeats the stored alarm and adds one with no AlarmID.
		batch.put("Alarm", java.util.Collections.singletonMap("Value", alarm("1", "2026-12-01 10:00:00", "4", "2", "")));
		batch.put("Alarm2", java.util.Collections.singletonMap("Value", "<AlarmTime>2026-12-01 11:00:00</AlarmTime>"));
		// insertAlarm reports false for the batch and the table still holds exactly one row, so
		// the refusal leaves the stored alarm in place.
		assertFalse(AlarmData.insertAlarm(batch, "demo"));
		assertEquals(1, new QueryBuilder("select count(*) from Cluse_ALARM").executeInt());
	}

	@Test
	public void overAHundredShowsTheNewestHundredAndDropsOldAndSurplusRows() {
		installDb();
		AppContext.userName = "demo";
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = new Date().getTime();
		String[] alarms = new String[105];
		// Alarm i is i minutes older than now, so n0 is the newest and n104 the oldest of the 105.
		for (int i = 0; i < 105; i++) {
			alarms[i] = alarm("n" + i, f.format(new Date(now - i * 60000L)), "1", "2", "");
		}
		store(alarms);
		// An alarm eight days old must not survive the store.
		store(alarm("old", f.format(new Date(now - 8 * 86400000L)), "1", "2", ""));
		DataTable shown = AlarmData.getAlarmData();
		// Reading shows only the newest 100, headed by n0. The table itself is cut to 100 rows,
		// with the old alarm gone.
		assertEquals(100, shown.getRowCount());
		assertEquals("n0", shown.getString(0, "ID"));
		assertEquals(100, new QueryBuilder("select count(*) from Cluse_ALARM").executeInt());
		assertEquals(0, new QueryBuilder("select count(*) from Cluse_ALARM where id=?", "old").executeInt());
	}

	@Test
	public void serversAreKeyedByIpWithOneFlaggedAtATime() {
		installDb();
		IpData.addData("a", "10.0.0.1");
		// Servers are keyed by IP, so b replaces a rather than adding a row. A blank name is
		// refused, which leaves two rows.
		IpData.addData("b", "10.0.0.1");
		IpData.addData("c", "10.0.0.2");
		IpData.addData("", "10.0.0.3");
		assertEquals(2, IpData.getData().getRowCount());
		// Flagging c unflags b, so only one server is flagged at a time.
		IpData.changeData("b", "10.0.0.1");
		IpData.changeData("c", "10.0.0.2");
		DataTable flagged = IpData.getFlagData();
		assertEquals(1, flagged.getRowCount());
		assertEquals("c", flagged.getString(0, "NAME"));
		// A name and IP that do not form one row's pair delete nothing.
		IpData.deleteData("c", "10.0.0.1");
		assertEquals(2, IpData.getData().getRowCount());
	}

	@Test
	public void onlyOneUserIsKeptAndNullIsNotSaved() {
		installDb();
		// Each insert replaces the saved user, so b takes a's place. A null password is not saved,
		// and b stays.
		LoginData.insertData("a", "1");
		LoginData.insertData("b", "");
		LoginData.insertData("c", null);
		assertEquals(1, LoginData.getData().getRowCount());
		assertEquals("b", LoginData.getData().getString(0, "UserName"));
		LoginData.updateLoginFlag("1");
		assertEquals("1", LoginData.getData().getString(0, "Flag"));
	}

	@Test
	public void queriesBindParametersAndTransactionsRollBackOnError() {
		installDb();
		// Values are bound as parameters, so the single and double quotes are stored as plain
		// text.
		new QueryBuilder("insert into Cluse_User(UserName,PassWord) values(?,?)", "o'hara", "x\"y").executeNoQuery();
		assertEquals("x\"y", new QueryBuilder("select PassWord from Cluse_User where UserName=?", "o'hara")
				.executeDataTable().get(0).getString("password"));
		// The delete runs inside the transaction. When the insert fails, commit returns false and
		// the delete is undone, leaving the user row.
		Transaction trans = new Transaction();
		trans.add(new QueryBuilder("delete from Cluse_User"));
		trans.add(new QueryBuilder("insert into NoSuchTable values(?)", "1"));
		assertFalse(trans.commit());
		assertEquals(1, LoginData.getData().getRowCount());
		// Outside a transaction, a failing update returns -1 and a failing select gives an empty
		// table instead of throwing.
		assertEquals(-1, new QueryBuilder("update NoSuchTable set a=1").executeNoQuery());
		assertEquals(0, new QueryBuilder("select * from NoSuchTable").executeDataTable().getRowCount());
	}

	@Test
	public void updateBringsAnOldDatabaseToTheSchema() {
		installDb();
		// Dropping a table and resetting the user version to 0 makes the next installDb treat the
		// file as an old database and bring back the missing table.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppContext.APP_DB_PATH + "app.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("drop table Cluse_IP");
		db.setVersion(0);
		db.close();
		installDb();
		IpData.addData("a", "10.0.0.1");
		assertEquals(1, IpData.getData().getRowCount());
	}
}

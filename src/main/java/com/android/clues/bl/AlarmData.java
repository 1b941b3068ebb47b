/*
 * Stores alarm messages per user in the Cluse_ALARM table and reads them back as DataTables for
 * the list adapters. Each row keeps the raw alarm text in Value, and readers pull fields out of it
 * with getTagValue, which splits on <Tag>...</Tag> pairs rather than parsing XML. insertAlarm
 * writes a batch in one Transaction and, once it commits, sends an acknowledgement for each alarm
 * ID over the socket in AppContext.ss. deleteData trims the table by age and count, and
 * getAlarmData calls it when more than 100 rows are stored.
 */
package com.android.clues.bl;

import com.android.AppContext;
import com.android.framework.DataTable;
import com.android.framework.QueryBuilder;
import com.android.framework.StringUtil;
import com.android.framework.Transaction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlarmData {

	/**
	 * @Title: insertAlarm
	 * @Description: 添加报警数据
	 * @param map
	 * @param @return
	 * @return boolean
	 * @throws
	 */
	public static boolean insertAlarm(Map<String, Map<String, String>> map,
			String userName) {
		Transaction trans = new Transaction();
		if (map.size() < 1) {
			return false;
		}
		Set<String> keys = map.keySet();
		Iterator<String> it = keys.iterator();
		List<String> list = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			// Each entry's Value holds the text between <Alarm> and </Alarm>, as
			// PulPersonService.getPersons stores it.
			String alrm = map.get(key).get("Value");
			String id = getTagValue("AlarmID", alrm);
			String time = getTagValue("AlarmTime", alrm);
			if (StringUtil.isEmpty(time)) {
				time = "";
			}
			String alarmType = getTagValue("AlarmLevel", alrm);
			if (StringUtil.isEmpty(alarmType)) {
				alarmType = "0";
			}

			// An entry without an AlarmID returns false before commit is reached, so nothing from
			// the batch is committed, not even entries already queued.
			if (StringUtil.isEmpty(id)) {
				return false;
			}
			// list both drops duplicate IDs within the batch and records which IDs to acknowledge
			// after the commit.
			if (!list.contains(id)) {
				list.add(id);
				String s = "select id from Cluse_ALARM where id=? and UserName=?";
				int count = new QueryBuilder(s, id, userName).executeDataTable()
						.getRowCount();
				// The delete is part of the transaction, so an existing row stays unless the commit
				// succeeds.
				if (count > 0) { // 表里面存在这条数据，这先删除再添加；
					String dq = "delete from Cluse_ALARM where id=? and UserName=?";
					trans.add(new QueryBuilder(dq, id, userName));
				}
				String sql = "replace into Cluse_ALARM(ID,Value,UserName,AddTime,AlarmType,AlarmTime) values(?,?,?,?,?,?)";
				// AddTime is "yyyy-MM-dd HH:mm:ss" text, so that it sorts by time, while AlarmTime
				// is the value taken from the alarm string.
				trans.add(new QueryBuilder(sql, id, alrm, userName,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), alarmType, time));
			}
		}

		// Acknowledgements go out only after a successful commit; for ID 42 the bytes written are
		// the UTF-8 of <Alarm><AlarmID>42</AlarmID></Alarm> followed by two CRLF pairs.
		if (trans.commit()) {
			for (int i = 0; i < list.size(); i++) {
				String alarmId = list.get(i);

				final String ackMsg = "<Alarm><AlarmID>" + alarmId
						+ "</AlarmID></Alarm>\r\n\r\n";
				// When the socket is absent or not connected, the acknowledgement is skipped, not
				// queued; a write error is printed and the loop goes on with the next ID.
				if (AppContext.ss != null && AppContext.ss.socket != null
						&& AppContext.ss.socket.isConnected()) {
					try {
						AppContext.ss.ous
								.write(ackMsg.getBytes("UTF-8"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @Title: getAlarmData
	 * @Description: 获取所有的报警数据
	 * @param @return
	 * @return DataTable
	 * @throws
	 */
	public static DataTable getAlarmData() {
		// Newest first by AlarmTime, with the later AddTime breaking ties.
		String s = "select * from Cluse_ALARM where UserName=? order by AlarmTime desc,AddTime desc";
		DataTable dt = new QueryBuilder(s, AppContext.userName)
				.executeDataTable();
		DataTable finalDt = new DataTable();
		finalDt.insertColumn("ID");
		finalDt.insertColumn("AlarmTime");
		finalDt.insertColumn("CheckPointName");
		finalDt.insertColumn("FacePicNameArr");
		finalDt.insertColumn("AlarmType");
		
		finalDt.insertColumn("FaceImage");
		finalDt.insertColumn("CarPicName");
		finalDt.insertColumn("AlgoType");//算法类型

		int count = dt.getRowCount();
		// With more than 100 stored rows only the first 100 of that order are returned, so 130
		// rows give 100. deleteData then prunes the table, which affects later reads but not this
		// result, since dt was already read.
		if (dt.getRowCount() > 100) {
			count = 100;
			deleteData();
		}
		for (int i = 0; i < count; i++) {
			String value = dt.get(i).getString("Value");
			String id = dt.get(i).getString("ID");
			String time = getTagValue("AlarmTime", value);
			String localName = getTagValue("CheckPointName", value);
			String facpic = getTagValue("FacePicNameArr", value);
			String type = dt.get(i).getString("AlarmType");
			
			String faceImage=getTagValue("FaceImage", value);
			String lprPicName=getTagValue("CarPicName", value);
			String algoType=getTagValue("AlgoType", value);
			
			finalDt.insertRow(
					new Object[] { id, time, localName, facpic, type,
					faceImage,lprPicName,algoType });
		}
		return finalDt;
	}

	/**
	 * @Title: getSingleData
	 * @Description: 根据报警ID获取当前报警
	 * @param id
	 * @param @return
	 * @return DataTable
	 * @throws
	 */
	public static DataTable getSingleData(String id) {
		DataTable dt = new DataTable();
		if (StringUtil.isEmpty(id)) {
			return dt;
		}
		String s = "select * from Cluse_ALARM where id=? and UserName=?";
		dt = new QueryBuilder(s, id, AppContext.userName).executeDataTable();
		System.out.println(dt.getString(0, "Value"));
		return dt;
	}

	/**
	 * @Title: getTagValue
	 * @Description: 获取单个节点的值
	 * @param tag
	 * @param alarm
	 * @param @return
	 * @return String
	 * @throws
	 */
	public static String getTagValue(String tag, String alarm) {
		String s = "";
		if (StringUtil.isEmpty(alarm)) {
			return s;
		}
		// Returns the text between the first <tag> and the next </tag>. For example, tag AlarmID
		// in <AlarmID>42</AlarmID><X/> splits into an empty piece and 42</AlarmID><X/>, whose part
		// before </AlarmID> is 42. With no closing tag the rest of the string is returned, and an
		// absent tag gives an empty string.
		if (alarm.contains("<" + tag + ">")) {
			String[] as = alarm.split("<" + tag + ">");
			if (as.length > 1) {
				// The -1 limit keeps empty pieces, so an empty element such as <A></A> yields an
				// empty string instead of an empty array.
				s = as[1].split("</" + tag + ">", -1)[0];
			}
		}

		return s;
	}

	/**
	 * @Title: getAlarmDataByType
	 * @Description: 根据报警类型获取相应的报警数据
	 * @param alarmType
	 * @param @return
	 * @return DataTable
	 * @throws
	 */
	public static DataTable getAlarmDataByType(String alarmType) {
		if (StringUtil.isEmpty(alarmType)) {
			return new DataTable();
		}
		// alarmType 0 selects levels 4 and 5, 1 selects 2 and 3, and any other non-empty value
		// selects 0 and 1; rows come oldest first by addtime.
		String s = "select * from Cluse_ALARM where UserName=? and (AlarmType=? or AlarmType=?) order by addtime";
		DataTable dt = new DataTable();
		if ("0".equals(alarmType)) {
			dt = new QueryBuilder(s, AppContext.userName, "4", "5")
					.executeDataTable();
		} else if ("1".equals(alarmType)) {
			dt = new QueryBuilder(s, AppContext.userName, "2", "3")
					.executeDataTable();
		} else {
			dt = new QueryBuilder(s, AppContext.userName, "0", "1")
					.executeDataTable();
		}

		DataTable finalDt = new DataTable();
		finalDt.insertColumn("ID");
		finalDt.insertColumn("AlarmTime");
		finalDt.insertColumn("CheckPointName");
		finalDt.insertColumn("FacePicNameArr");
		finalDt.insertColumn("AlarmType");
		finalDt.insertColumn("FaceImage");
		finalDt.insertColumn("CarPicName");
		finalDt.insertColumn("AlgoType");

		for (int i = 0; i < dt.getRowCount(); i++) {
			String value = dt.get(i).getString("Value");
			String id = dt.get(i).getString("ID");
			String time = getTagValue("AlarmTime", value);
			String localName = getTagValue("CheckPointName", value);
			String facpic = getTagValue("FacePicNameArr", value);
			String type = dt.get(i).getString("AlarmType");

			finalDt.insertRow(
					new Object[] { id, time, localName, facpic, type,
					getTagValue("FaceImage", value), getTagValue("CarPicName", value),
					getTagValue("AlgoType", value) });
		}
		return finalDt;
	}

	/**
	 * @Title: deleteData
	 * @Description: 清空7天前的报警信息，并只保留最新的100条
	 * @return void
	 * @throws
	 */
	public static void deleteData() {
		String sql1 = "delete from Cluse_ALARM where AlarmTime<?";
		long t = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7;
		Date date = new Date(t);
		
		System.out.println(date.toString());
		// The cutoff, seven days back, is formatted as yyyy-MM-dd HH:mm:ss, so the delete compares
		// AlarmTime against that text.
		new QueryBuilder(sql1, (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
				.format(date)).executeNoQuery();
		
		String sql="select count(*) from Cluse_ALARM";
		int count=new QueryBuilder(sql).executeInt();
		// Beyond 100 rows, all but the 100 with the latest AlarmTime are deleted; this count and
		// delete cover every user's rows, not only AppContext.userName.
		if(count>100){
			String dsql="delete from Cluse_ALARM where id not in (select id from Cluse_ALARM order by AlarmTime desc limit 100)";
			new QueryBuilder(dsql).executeNoQuery();
		}
		
	}

	/**
	 * @Title: clearData
	 * @Description: 清空所有报警数据
	 * @param @return
	 * @return boolean
	 * @throws
	 */
	public static boolean clearData() {
		// Removes every user's rows and returns the commit result.
		Transaction trans = new Transaction();
		String sql1 = "delete from Cluse_ALARM";
		trans.add(new QueryBuilder(sql1));
		return trans.commit();
	}
}

/*
 * Turns a received text block into a map of message maps. Alarm blocks are cut out by string
 * splitting and kept as raw text under Value, in the form AlarmData.insertAlarm reads. The
 * remaining text is parsed with an XmlPullParser, and each Heartbeat or LoginRsp element becomes a
 * map from child tag name to its text. Any exception yields an empty map.
 */
package com.android.clues.bl;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PulPersonService {

	public Map<String, Map<String, String>> getPersons(String xmlString) {

		if ("".equals(xmlString)) {
			return new HashMap<String, Map<String, String>>();
		}

		xmlString = xmlString.replaceAll(">;<", "><");

		Map<String, Map<String, String>> messages = null;
		Map<String, String> data = null;// 包含一条数据的所有信息的键值对集合
		int rootSuffix = 0;// 用于给重复的Heartbeat/LoginRsp标签名称添加数字标记
		int childSuffix = 0;// 用于给重复的子标签名称添加数字标记,map中key值不能相同
		try {
			String finalString = "";
			// For <Alarm>a</Alarm><Alarm>b</Alarm> the pieces are an empty string, a</Alarm> and
			// b</Alarm>. The first alarm goes under Alarm and the second under Alarm2, since the
			// suffix is the piece index. Text after </Alarm> in the same piece is not kept, and
			// pieces without </Alarm> are joined for the XML pass.
			String[] strs = xmlString.split("<Alarm>");
			if (strs.length > 0) {
				messages=new HashMap<String, Map<String, String>>();
				for (int i = 0; i < strs.length; i++) {
					if (strs[i].contains("</Alarm>")) {
						data = new HashMap<String, String>();
						String[] strs2 = strs[i].split("</Alarm>");
						String al = strs2[0];
						if (messages.containsKey("Alarm")) {
							data.put("Value", al);
							messages.put("Alarm"+i,data);
						} else {
							data.put("Value", al);
							messages.put("Alarm", data);
						}
					} else {
						finalString = (finalString + strs[i]);
					}
				}
			}
			InputStream instream = new ByteArrayInputStream(
					finalString.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			// If finalString is not well formed the parser throws, and the whole result, alarms
			// included, is lost in the catch; an empty finalString parses to nothing.
			parser.setInput(instream, "UTF-8");
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					data = new HashMap<String, String>();
					eventType = parser.next();
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("Heartbeat".equals(tagName)
							|| "LoginRsp".equals(tagName)) {
						data = new HashMap<String, String>();
					} else if (data.containsKey(tagName)) {
						// childSuffix is shared across all roots and never reset, so a second Time
						// in one Heartbeat becomes Time1, and the next duplicate of any tag
						// anywhere gets suffix 2.
						childSuffix++;
						// nextText leaves the parser on the end tag, which the following next()
						// steps past.
						data.put((tagName + childSuffix), parser.nextText());
					} else {
						data.put(tagName, parser.nextText());
					}
					eventType = parser.next();
					break;
				case XmlPullParser.END_TAG:
					if ("Heartbeat".equals(parser.getName())
							|| "LoginRsp".equals(parser.getName())) {
						// A repeated Heartbeat or LoginRsp is stored as Heartbeat1, LoginRsp2 and
						// so on, sharing the counter rootSuffix.
						if (messages.containsKey(parser.getName())) {
							rootSuffix++;

							messages.put((parser.getName() + rootSuffix), data);
						} else {
							messages.put(parser.getName(), data);
						}
					}
					eventType = parser.next();
					break;
				default:
					// 其他事件（如文本）直接跳过
					eventType = parser.next();
					break;
				}
			}
			return messages;
		} catch (Exception e) {
			// 输入的字符不是正常的Alarm字符串，则返回一个空的map
			e.printStackTrace();
			return new HashMap<String, Map<String, String>>();
		}
	}
}

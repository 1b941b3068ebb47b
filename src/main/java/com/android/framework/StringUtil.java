/*
 * Null and emptiness checks for strings; isNull differs from isEmpty by treating the empty string
 * as present.
 */
package com.android.framework;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** 只有null才算空，空字符串不算 */
	public static boolean isNull(String s) {
		return s == null;
	}
}

/*
 * Same check as CommonUtil.hasSDCard, under another name for callers.
 */
package com.android.clues.util;

public class StorageUtil {

	public static boolean isMounted() {
		return CommonUtil.hasSDCard();
	}
}

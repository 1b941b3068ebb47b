/*
 * Checks whether external storage is mounted with read and write access.
 */
package com.android.clues.util;

import android.os.Environment;

public class CommonUtil {

	/** 外部存储已挂载 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

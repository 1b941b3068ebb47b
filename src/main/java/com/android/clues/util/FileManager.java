/*
 * Prepares the local database. It creates the database directory, copies the bundled app.db from
 * raw resources on first run, and on later runs upgrades an existing file below version 2. The
 * upgrade runs the statements in the raw update script. Any exception in initDB is logged and
 * swallowed, so startup continues.
 */
package com.android.clues.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.AppContext;
import com.android.clues.R;
import com.android.framework.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileManager {
	
	/**
	 * 获取快速存储的文件路径
	 * @return
	 */
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return AppContext.APP_IMAGECACHE_PATH;
		} else {
			return AppContext.APP_IMAGECACHE_PATH;
		}
	}
	
	public static void initDir() {
		File systemFile = new File(AppContext.APP_DB_PATH);
		if (!systemFile.exists()) {
			systemFile.mkdirs();
		}
	}
	
	public static void initDB(Context context) {
		if (CommonUtil.hasSDCard()) {
			String fileName = AppContext.APP_DB_PATH + "app.db";
			try {
				File file = new File(fileName);
				
				// Writing to a .tmp file and renaming it afterwards means an interrupted copy
				// leaves no partial app.db, so the next start copies again.
				if (!file.exists()) {
					// 首次运行时从资源中复制数据库
					InputStream is = context.getApplicationContext()
							.getResources().openRawResource(R.raw.app);

					// 先复制到临时文件，复制完整后才改名为数据库文件
					FileOutputStream fos = new FileOutputStream(fileName + ".tmp");
					byte[] buffer = new byte[1024];
					int count = 0;
					// read returns -1 at end of stream; the loop also stops if a read returns 0.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					is.close();
					new File(fileName + ".tmp").renameTo(file);
				} else {
					SQLiteDatabase db = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					
					int version = db.getVersion();
					// Versions 0 and 1 run the update. setVersion(2) afterwards keeps it from
					// running again on the next start.
					if (version < 2) {
					
						String sql = FileUtil.readText(context
								.getApplicationContext().getResources()
								.openRawResource(R.raw.update), "utf-8");
						
						// Chunks are executed in file order. split drops trailing empty strings,
						// so a final semicolon adds no empty statement.
						String[] arr = sql.split(";");
						for (int i = 0; i < arr.length; i++) {
							db.execSQL(arr[i]);
						}
						db.setVersion(2);
						version = db.getVersion();
						Log.i("splash", "db version:" + version);
					}
					db.close();
				}
			} catch (Exception e) {
				Log.i(null, e.getMessage());
				e.printStackTrace();
			}
		}
	}
}

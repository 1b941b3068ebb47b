/*
 * Tracks whether the app is in the foreground. onStop writes login flag "1" when the app has left
 * the foreground. onResume writes "0", sets AppContext.isUpDate and asks the system to kill this
 * package's background processes.
 */
package com.android.clues.cache;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.android.AppContext;
import com.android.clues.bl.LoginData;

import java.util.List;

public class BaseActivity extends Activity{
	@Override
	protected void onStop() {
		super.onStop();
		if(!isAppOnForeground()){//在后台
			LoginData.updateLoginFlag("1");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isAppOnForeground()){
			AppContext.isUpDate = true;
			LoginData.updateLoginFlag("0");
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(getPackageName());
		}
	}
	/**
	 * 应用程序是否运行在前台
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the device

		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		// Only a process whose name equals the package name counts, and only at foreground
		// importance; processes with suffixed names never match.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}

		return false;
	}
}

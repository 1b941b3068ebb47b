/*
 * Restarts bgService when it is not running. On each ACTION_TIME_TICK, which the system sends once
 * a minute, it scans running services for one in the process com.android.clues:bgService and
 * starts the service if none is found.
 */
package com.android.clues.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
			if(!serviceStatus(context)){
				System.out.println("serviceStop");
				startService(context);
			}
		}
	}
	//判断服务状态
	private static boolean serviceStatus(Context myContext){
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) 
				myContext.getSystemService (Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE removes any cap on how many running services are listed.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
			if ("com.android.clues:bgService".equals(service.process))
				isServiceRunning = true;
		}
		return isServiceRunning;
	}
	//开启服务
	private static void startService(Context myContext){
		Intent i=new Intent(myContext,bgService.class);
		myContext.startService(i);
	}

}

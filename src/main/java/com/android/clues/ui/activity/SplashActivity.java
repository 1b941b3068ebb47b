/*
 * Entry screen that checks for mounted storage, prepares the database directory and file, then
 * moves on to LoginActivity. The move happens either when the user taps or after a three-second
 * background wait. The volatile flag is shared between the UI thread and the wait thread. A tap
 * clears it so the timer does not start LoginActivity a second time, and missing storage clears it
 * so the timer never navigates.
 */
package com.android.clues.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.clues.R;
import com.android.clues.cache.BaseActivity;
import com.android.clues.util.ActivityUtils;
import com.android.clues.util.FileManager;
import com.android.clues.util.StorageUtil;

/**
 * 点击进入登陆页面,如果没有点击，3秒钟之后自动跳转到登陆页面.
 * 
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener {

	//3秒跳转标志,如果点击事件已经执行或没有存储卡,标志为false
	private volatile boolean flag = true;
	private ImageView btnImageView;
	private LinearLayout mainBtn;
	private long mExitTime=0;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);

		// initData runs before initView so that flag already holds the storage result when the
		// timer thread starts and later reads it.
		initData();
		initView();
	}

	private void initData() {
		flag = checkSDCard();
		if (flag) {
			FileManager.initDir();
			FileManager.initDB(this);
		}
	}

	private void initView() {
		btnImageView = (ImageView) findViewById(R.id.splash_btn);
		mainBtn = (LinearLayout) findViewById(R.id.splash_main);
		mainBtn.setOnClickListener(this);
		btnImageView.setOnClickListener(this);
		// The thread sleeps 3000 ms and then reads flag. If it is interrupted, it logs the
		// exception and checks flag immediately.
		new Thread(){
			@Override
			public void run() {
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(flag){
					Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
					System.out.println("thread=========================");
					startActivity(intent);
					finish();
				}
				
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.splash_main:
			// Clearing flag before starting the activity stops the pending timer from launching
			// LoginActivity again when it wakes.
			flag = false;
			System.out.println("main=========================");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.splash_btn:
			flag = false;
			System.out.println("btn=========================");
			Intent mainIntent = new Intent(this,LoginActivity.class);
			startActivity(mainIntent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * When storage is not mounted, shows a one-button dialog whose button finishes the screen and
	 * exits the process, and returns false. The local flag shadows the field; only the caller
	 * assigns the field.
	 */
	private boolean checkSDCard() {
		boolean flag = true;
		if (!StorageUtil.isMounted()) {
			Dialog dialog = ActivityUtils.structDialog(this,
					R.layout.dialog_one_word_one_button, R.style.alertdialog_style_one);
			View tipsButton = dialog
					.findViewById(R.id.one_word_tips_button);
			tipsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SplashActivity.this.finish();
					System.exit(0);
				}
			});
			flag = false;
		}
		return flag;
	}
	@Override  
	public void onBackPressed() {  
		// Same two-press rule as the settings screen: a second press within 2000 ms of the hint
		// finishes the screen and exits the process.
		if((System.currentTimeMillis()-mExitTime)>2000){
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();  
			mExitTime = System.currentTimeMillis();
		}else{
			finish();
			System.exit(0);
		}
	 } 
}

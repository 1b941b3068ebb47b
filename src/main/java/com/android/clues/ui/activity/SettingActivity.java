/*
 * Shows the saved name/IP list from IpData in a list view and lets the user add entries through a
 * dialog. After each add, the adapter is given a fresh IpData.getData() result and told to redraw.
 * The back button simply closes the screen. The system back key needs two presses within two
 * seconds, and then closes the screen and ends the process.
 */
package com.android.clues.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.clues.R;
import com.android.clues.adapter.SetAdapter;
import com.android.clues.bl.IpData;
import com.android.clues.util.ActivityUtils;
import com.android.framework.StringUtil;

public class SettingActivity extends Activity implements View.OnClickListener {
	private ListView listView;
	private ImageButton back;
	private ImageButton add;
	private SetAdapter setAdapter;
	/**
	 * Time of the last back press that showed the hint. Starting at 0 means the first press always
	 * shows the hint, since the current time minus 0 is far above 2000 ms.
	 */
	private long mExitTime=0;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		initView();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.set_ip);
		back = (ImageButton) findViewById(R.id.set_back);
		add = (ImageButton) findViewById(R.id.set_add);
		back.setOnClickListener(this);
		add.setOnClickListener(this);
		// The adapter is built once over the current IpData list; later adds replace its table
		// instead of creating a new adapter.
		setAdapter = new SetAdapter(IpData.getData());
		listView.setAdapter(setAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_back:
			finish();
			break;
		case R.id.set_add:
			// structDialog has already shown the dialog, so the listeners below attach to a
			// visible dialog. Making it not cancelable leaves the two buttons as the only way to
			// close it.
			final Dialog addIpDialog = ActivityUtils.structDialog(this, R.layout.dialog_add_ip, R.style.alertdialog_style_one);
			addIpDialog.setCancelable(false);
			final EditText nameText = (EditText) addIpDialog.findViewById(R.id.one_word_tips_name);
			final EditText ipText = (EditText) addIpDialog.findViewById(R.id.one_word_tips_ip);
			Button addIP = (Button) addIpDialog.findViewById(R.id.one_word_tips_button_add);
			Button cancle = (Button) addIpDialog.findViewById(R.id.one_word_tips_button_cancle);
			
			addIP.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String name = nameText.getText().toString();
					String ip = ipText.getText().toString();
					// Both fields are trimmed before the empty check and again before storing, so
					// input of only spaces is rejected and stored values carry no outer spaces. On
					// rejection the dialog stays open for correction.
					if(!(StringUtil.isEmpty(name.trim()))&&!(StringUtil.isEmpty(ip.trim()))){
						IpData.addData(name.trim(), ip.trim());
						// Re-reads the stored data after the add and hands it to the adapter;
						// notifyDataSetChanged then redraws the list with the new entry.
						setAdapter.setDataTable(IpData.getData());
						setAdapter.notifyDataSetChanged();
						addIpDialog.dismiss();
					}else{
						Toast.makeText(SettingActivity.this, "别名或者IP不能为空", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			cancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addIpDialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
	}
	@Override  
	public void onBackPressed() {  
		// For example, a press at t=10000 with mExitTime=9000 gives 1000, which is not over 2000,
		// so the screen finishes and System.exit ends the whole process, not just this activity.
		if((System.currentTimeMillis()-mExitTime)>2000){
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();  
			mExitTime = System.currentTimeMillis();
		}else{
			finish();
			System.exit(0);
		}
	 } 
}

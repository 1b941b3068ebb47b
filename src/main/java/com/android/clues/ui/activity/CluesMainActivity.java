/*
 * Shows the stored alarm records in a grid and keeps them in step with the shared socket
 * connection and a slide-in member panel. Socket messages reach myHandler: arg1 1 stores a new
 * alarm and reloads the grid, and arg1 12 opens a new SocketServer with an XML login message when
 * none is open. The grid's contents come from AlarmData and are reloaded after each insert, clear
 * or type filter, and on resume when AppContext.isUpDate is set. finalDt is shared by the adapter
 * and the item click handler, so each reload sets both. A tap on the header button or a horizontal
 * swipe on the grid slides the member panel in or out with a one-second animation.
 */
package com.android.clues.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.AppContext;
import com.android.clues.R;
import com.android.clues.adapter.ImageAdapter;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.PlaySound;
import com.android.clues.bl.SocketServer;
import com.android.clues.cache.BaseActivity;
import com.android.clues.service.MyBroadcastReceiver;
import com.android.framework.DataTable;
import com.android.framework.StringUtil;

import java.util.Map;

public class CluesMainActivity extends BaseActivity implements View.OnClickListener {

	private GridView listGrid;
	private ImageButton showMemberIB, selectIB;
	private LinearLayout sysMessageLL, carCordLL, faceCordLL, badThingLL, moreFuncLL, exitUserLL;
	private ImageButton closeMemberCenter;
	private ImageAdapter adapter;
	/**
	 * The table now on screen; item clicks index it by grid position, so it must always be the
	 * same table the adapter was last given.
	 */
	private DataTable finalDt = new DataTable();
	private RelativeLayout alarmSelect, redAlarm, yellowAlarm, greenAlarm;
	private RelativeLayout memberLayout;
	private MediaPlayer mMediaPlayer;
	private MyBroadcastReceiver myBroadcastReceiver;
	private Button deleteDataBtn;
	private TextView headTV;
	
	private boolean memberShown = false;// true while the member center panel is shown
	private boolean selectFlag = false;// true while the alarm filter panel is shown
	private SoundPool soundPool;

	int headHight = 45;
	/**
	 * Pixels of screen left uncovered when the member panel is open; the panel is totalwidth -
	 * homewidth wide, so on a 1080 pixel screen it is 980 wide and hides at x = -980.
	 */
	int homewidth = 100;
	int totalHight = 0;
	int totalwidth = 0;
	/**
	 * Raw screen x at the last ACTION_DOWN, the baseline for the swipe offset.
	 */
	int lastX = 0;
	/**
	 * Set at each ACTION_UP and read by the item click handler, which the grid runs after the
	 * touch listener has seen the same event.
	 */
	boolean clickFlag = true;
	int lastMoveX = 0;
	int lastPosition = 0;
	int sourceId = 0;

	
	@SuppressLint("HandlerLeak")
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case 1:
				// new alarm received: play sound, store it and refresh the grid
				if (mMediaPlayer != null) {
					// The player comes from onCreate and is null after onDestroy, in which case
					// the alert is skipped.
					mMediaPlayer.start();
				}
				@SuppressWarnings("unchecked")
				Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) msg.obj;
				// The alarm is stored for the logged-in user, then the whole table is reread,
				// which also drops any type filter in effect.
				AlarmData.insertAlarm(map,AppContext.userName);
				finalDt = AlarmData.getAlarmData();
				adapter.setDataTable(finalDt);
				adapter.notifyDataSetChanged();
				break;
				
			case 12:
				// reconnect the socket if it is not open and login data is available
				String userName= AppContext.userName;
				String passWord= AppContext.passWord;
				// Reconnects only when there is no socket, or it is closed, and user name,
				// password and host are all non-empty; otherwise the message does nothing.
				if ((AppContext.ss ==null || AppContext.ss.socket==null || AppContext.ss.socket.isClosed())&& 
						!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(passWord) && !StringUtil.isEmpty(AppContext.HOST)) {
					String loginMsg = "<Login><UserName>"+escapeXml(userName)+"</UserName><PassWord>"
							+escapeXml(passWord)+"</PassWord><UserType>0</UserType><ContentFormat>1</ContentFormat>"
							+"<PicContent>0</PicContent><AlarmDataCacheDay>0</AlarmDataCacheDay>"+
							"<RecordType>0</RecordType></Login>";
					// The new server replaces the shared AppContext.ss and gets this handler, so
					// its later messages come back here.
					AppContext.ss = new SocketServer(loginMsg, myHandler);
					AppContext.ss.start();
				}
				break;

			default:
				break;
			}
		};
	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_content);
		// Routes the shared socket's messages to this activity; onResume registers again when
		// isUpDate is set.
		AppContext.ss.setHandler(myHandler);
		mMediaPlayer = PlaySound.notificationPlayer(CluesMainActivity.this);
		// TIME_TICK is sent by the system once a minute; the receiver is unregistered in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter("android.intent.action.TIME_TICK");
        myBroadcastReceiver = new MyBroadcastReceiver();
        registerReceiver(myBroadcastReceiver, intentFilter);
		initView();
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when the flag was set elsewhere, and clears it so the next resume skips the
		// reload.
		if (AppContext.isUpDate) {
			AppContext.ss.setHandler(myHandler);
			finalDt = AlarmData.getAlarmData();
			adapter.setDataTable(finalDt);
			adapter.notifyDataSetChanged();
			AppContext.isUpDate = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadcastReceiver);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			// With the field null, the handler's arg1 1 branch no longer plays sound.
			mMediaPlayer = null;
		}
	}

	@SuppressLint("NewApi")
	private void initView() {
		listGrid = (GridView) findViewById(R.id.MainActivityGrid);
		showMemberIB = (ImageButton) findViewById(R.id.favourite_back);
		selectIB = (ImageButton) findViewById(R.id.favourite_edit);
		headTV = (TextView) findViewById(R.id.textView_main_header);
		memberLayout = (RelativeLayout) findViewById(R.id.member_center);
		sysMessageLL = (LinearLayout) findViewById(R.id.member_center_sysmsg);
		carCordLL = (LinearLayout) findViewById(R.id.member_center_carcord);
		faceCordLL = (LinearLayout) findViewById(R.id.member_center_facecord);
		badThingLL = (LinearLayout) findViewById(R.id.member_center_badthing);
		moreFuncLL = (LinearLayout) findViewById(R.id.member_center_morefunc);
		exitUserLL = (LinearLayout) findViewById(R.id.member_center_exituser);
		closeMemberCenter = (ImageButton) findViewById(R.id.member_center_close);
		alarmSelect = (RelativeLayout) findViewById(R.id.detail_alarm_select);
		redAlarm = (RelativeLayout) findViewById(R.id.detail_alarm_red_select);
		yellowAlarm = (RelativeLayout) findViewById(R.id.detail_alarm_yellow_select);
		greenAlarm = (RelativeLayout) findViewById(R.id.detail_alarm_green_select);
		deleteDataBtn = (Button)findViewById(R.id.member_center_cleardata);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen width in pixels; the panel width and hidden x are both derived from it.
		totalwidth = dm.widthPixels;
		lastPosition = homewidth - totalwidth;

		// size the member center panel and move it off screen to the left
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) memberLayout.getLayoutParams();
		lp.width = totalwidth - homewidth;
		memberLayout.setLayoutParams(lp);
		// A negative x equal to the panel width puts its right edge at the screen's left edge, so
		// it starts fully hidden.
		memberLayout.setX(-(totalwidth - homewidth));
		finalDt = AlarmData.getAlarmData();
		adapter = new ImageAdapter(CluesMainActivity.this,  finalDt);
		listGrid.setAdapter(adapter);

		showMemberIB.setOnClickListener(this);
		selectIB.setOnClickListener(this);
		sysMessageLL.setOnClickListener(this);
		carCordLL.setOnClickListener(this);
		faceCordLL.setOnClickListener(this);
		badThingLL.setOnClickListener(this);
		moreFuncLL.setOnClickListener(this);
		exitUserLL.setOnClickListener(this);
		closeMemberCenter.setOnClickListener(this);
		redAlarm.setOnClickListener(this);
		yellowAlarm.setOnClickListener(this);
		greenAlarm.setOnClickListener(this);
		deleteDataBtn.setOnClickListener(this);

		// open the alarm detail, unless the touch was a swipe
		listGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (clickFlag == true) {
					Intent intent = new Intent(CluesMainActivity.this, MemberCenterActivity.class);
					intent.putExtra("Type", "detail");
					// The position is valid for finalDt because finalDt is the table the adapter
					// shows.
					intent.putExtra("ID", finalDt.get(position).getString("ID"));
					intent.putExtra("AlgoType", finalDt.get(position).getString("AlgoType"));
					startActivity(intent);
				}
			}
		});

		listGrid.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
				// The action is compared unmasked, so only the single-pointer down, up and move
				// codes match a case.
				int action = event.getAction();
				System.out.println(action);
				int offset = 0;
				int memberWidth = memberLayout.getWidth();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					lastMoveX = 0;
					lastX = (int) event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					int fx = (int) event.getRawX();
					// Only raw x is compared: a lift one pixel off the down point counts as a
					// swipe and blocks the item click, while a purely vertical drag still counts
					// as a tap.
					if (fx == lastX) {
						clickFlag = true;
					} else {
						clickFlag = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					
					offset = (int) event.getRawX() - lastX;
					System.out.println(offset);
					
					// swipe right by a quarter of the panel opens the member center
					if (offset > 0 && offset >= memberWidth / 4) {
						if (!memberShown) {
							memberShown = false;
							toggleMemberView();
						}

					}
					// swipe left by a quarter of the panel closes it
					if (offset < 0 && -offset >= memberWidth / 4) {
						if (memberShown) {
							memberShown = true;
							toggleMemberView();
						}
					}
					break;
				}
				// Returning false leaves the event to the grid, so it still scrolls and delivers
				// item clicks.
				return false;
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.favourite_back:
			toggleMemberView();
			break;
		case R.id.favourite_edit:
			// The filter button shows or hides the red, yellow and green choices; selectFlag
			// tracks which.
			if (selectFlag) {
				alarmSelect.setVisibility(View.GONE);
				selectFlag = false;
			} else {
				alarmSelect.setVisibility(View.VISIBLE);
				selectFlag = true;
			}
			break;
		case R.id.member_center_cleardata:
			// On success the grid is reloaded from the emptied store before the toast; on failure
			// the shown table is left as is.
			if (AlarmData.clearData()) {
				finalDt = AlarmData.getAlarmData();
				adapter.setDataTable(finalDt);
				adapter.notifyDataSetChanged();
				Toast.makeText(CluesMainActivity.this, "\u6e05\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CluesMainActivity.this, "\u6e05\u9664\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.detail_alarm_red_select:
			alarmSelect.setVisibility(View.GONE);
			// Type code "0" is loaded here, "1" and "2" in the next cases; the filtered table
			// replaces finalDt, an empty result also shows a toast, and selectFlag is reset so the
			// next filter tap opens the panel again.
			finalDt = AlarmData.getAlarmDataByType("0");
			adapter.setDataTable(finalDt);
			adapter.notifyDataSetChanged();
			if (finalDt.getRowCount() < 1) {
				Toast.makeText(CluesMainActivity.this, "\u6682\u65e0\u6570\u636e", Toast.LENGTH_SHORT).show();
			}
			selectFlag = false;
			break;
		case R.id.detail_alarm_yellow_select:
			alarmSelect.setVisibility(View.GONE);
			finalDt = AlarmData.getAlarmDataByType("1");
			adapter.setDataTable(finalDt);
			adapter.notifyDataSetChanged();
			if (finalDt.getRowCount() < 1) {
				Toast.makeText(CluesMainActivity.this, "\u6682\u65e0\u6570\u636e", Toast.LENGTH_SHORT).show();
			}
			selectFlag = false;
			break;
		case R.id.detail_alarm_green_select:
			alarmSelect.setVisibility(View.GONE);
			finalDt = AlarmData.getAlarmDataByType("2");
			adapter.setDataTable(finalDt);
			adapter.notifyDataSetChanged();
			if (finalDt.getRowCount() < 1) {
				Toast.makeText(CluesMainActivity.this, "\u6682\u65e0\u6570\u636e", Toast.LENGTH_SHORT).show();
			}
			selectFlag = false;
			break;
		case R.id.member_center_close:
			toggleMemberView();
			break;
		case R.id.member_center_sysmsg:
			toMemberCenter("sys");
			break;
		case R.id.member_center_carcord:
			// The tag is what the member center uses to choose its content: the car-record page is
			// "cord", and the exit-user item opens the "close" page.
			toMemberCenter("cord");
			break;
		case R.id.member_center_facecord:
			toMemberCenter("face");
			break;
		case R.id.member_center_badthing:
			toMemberCenter("bad");
			break;
		case R.id.member_center_morefunc:
			toMemberCenter("more");
			break;
		case R.id.member_center_exituser:
			toMemberCenter("close");
			break;
		}
	}

	/**
	 * Escapes the five XML special characters so that a user name or password cannot close or
	 * inject tags in the login message. Each character maps to at most one entity, so "a<b"
	 * becomes "a&lt;b". The builder starts at the input length because the output is never
	 * shorter.
	 */
	private static String escapeXml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private void toMemberCenter(String tag) {
		// Member center pages get only a "Tag" extra, while the item detail opens the same
		// activity with "Type", "ID" and "AlgoType".
		Intent intent = new Intent(CluesMainActivity.this, MemberCenterActivity.class);
		intent.putExtra("Tag", tag);
		startActivity(intent);
	}

	// slides the member center panel in or out, depending on memberShown
	@SuppressLint("NewApi")
	private void toggleMemberView() {
		// memberShown is true only while the panel is open. When opening, it becomes true only at the
		// end of the animation, so a second trigger during the slide runs the opening branch again.
		if (memberShown) {
			memberShown = false;
			AnimationSet aset = new AnimationSet(true);
			// Draws the panel moving from its current x of 0 to the hidden offset over one second.
			TranslateAnimation ta = new TranslateAnimation(0, -(totalwidth - homewidth), 0, 0);
			ta.setDuration(1000);
			aset.addAnimation(ta);
			memberLayout.startAnimation(aset);
			aset.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				@SuppressLint("NewApi")
				public void onAnimationEnd(Animation animation) {
					// A TranslateAnimation only moves the drawing, so the real x is set here;
					// without it the panel would reappear at 0 when the animation ends.
					memberLayout.setX(-(totalwidth - homewidth));
					// Closing restores the home header state and shows the filter and clear
					// buttons again.
					showMemberIB.setBackground(getResources().getDrawable(R.drawable.home_left));
					headTV.setText("\u62a5\u8b66\u8bb0\u5f55");
					selectIB.setVisibility(View.VISIBLE);
					deleteDataBtn.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// The real x is set to 0 first and the drawing starts at the hidden offset, so the
			// panel appears to slide in from where it was hidden.
			memberLayout.setX(0);
			AnimationSet aset = new AnimationSet(true);
			TranslateAnimation ta = new TranslateAnimation(-(totalwidth - homewidth), 0, 0, 0);
			ta.setDuration(1000);
			aset.addAnimation(ta);
			memberLayout.startAnimation(aset);
			aset.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				@SuppressLint("NewApi")
				public void onAnimationEnd(Animation animation) {
					memberShown = true;
					// While the panel is open, the filter and clear buttons are hidden and the
					// header text changes.
					showMemberIB.setBackground(getResources().getDrawable(R.drawable.menu_membercenter));
					headTV.setText("\u9996\u9875");
					selectIB.setVisibility(View.GONE);
					deleteDataBtn.setVisibility(View.GONE);
				}
			});
		}
	}

	@SuppressLint("NewApi")
	private void moveMember(final int position) {
		if (lastPosition + position >= 0) {
			lastPosition = homewidth - totalwidth;
		} else {
			System.out.println("position:" + (lastPosition + position));
			System.out.println("position1:" + position);
			System.out.println("position2:" + lastPosition);
			System.out.println("position3:" + totalwidth);
			memberLayout.setX(lastPosition + position);
			AnimationSet aset = new AnimationSet(true);
			TranslateAnimation ta = new TranslateAnimation(lastPosition, lastPosition + position, 0, 0);
			ta.setDuration(1);
			aset.addAnimation(ta);
			memberLayout.startAnimation(aset);
			lastPosition += position;
			aset.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {
				}

				@SuppressLint("NewApi")
				public void onAnimationEnd(Animation animation) {
				}
			});
		}

	}

	/**
	 * Time of the last back press that showed the hint; starting at 0 makes the first press always
	 * show it.
	 */
	private long exitTime = 0;

	@Override
	public void onBackPressed() {
		// a second back press within two seconds exits the app
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			// After finish, System.exit ends the whole process, not just this activity.
			System.exit(0);
		}
	}
}

/*
 * Shows the details of one alarm clue chosen by the "alarmId" intent extra. onCreate registers
 * myHandler with the shared socket connection, then initData reads the alarm's tag values and
 * initView fills the views and builds a swipeable stack of alarm pictures. The pictures lie on top
 * of each other in a frame. onTouch passes touches to a GestureDetector whose onFling hides or
 * shows pictures and moves the selected dot, tracking the shown picture in currentImage. initImage
 * fills imagViews and dotViews, which onFling then reads. myHandler plays a sound and stores
 * pushed alarms, or logs in again over a new socket.
 */
package com.android.clues.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.AppContext;
import com.android.clues.R;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.PlaySound;
import com.android.clues.bl.SocketServer;
import com.android.clues.cache.BaseActivity;
import com.android.clues.cache.ImageLoader;
import com.android.framework.DataRow;
import com.android.framework.DataTable;
import com.android.framework.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 线索详情页
 */
public class DetailActivity extends BaseActivity implements OnClickListener,
		OnTouchListener, OnGestureListener {

	private ImageButton back;
	private FrameLayout bigImageLayout; // 包含所有大图
	private LinearLayout bigImageDotLayout; // 所有小点
	private ImageView faceImageView; // 头像
	private TextView detailFaceTextView; // 脸部特征
	private TextView clothesColorTextView; // 衣服颜色
	private TextView clothesStyleTextView; // 衣服样式
	private RelativeLayout addButton; // 添加
	/**
	 * Rows returned for alarmId; only the first row is read.
	 */
	private DataTable dt;
	private TextView locationTextView; // 地址
	/**
	 * These keep their defaults when no row is found, so the screen then shows the no-picture
	 * placeholders and the green level.
	 */
	private String clothesColor = "";
	private ImageView showBigImage;
	private RelativeLayout addMore;
	private String alarmId;
	private String facePicNameArr = ""; // 抓拍头像
	private String alarmPicNameArr = ""; // 报警图片（多张）
	private String position = "";
	private String alarmLevel = "0";
	private ImageButton rightHead;
	private GestureDetector mGestureDetector;
	/**
	 * Index of the picture on top. 0 is the first picture, which initImage adds last so it starts
	 * on top.
	 */
	private int currentImage = 0;
	private SoundPool soundPool;
	/**
	 * Keyed by picture index, in the order the names are split from alarmPicNameArr.
	 */
	private Map<Integer, View> imagViews = new HashMap<Integer, View>(); // 大图
	/**
	 * Also keyed by picture index, but the dots are added in reverse, so the dot for picture k is
	 * key size-1-k, the k-th dot from the left.
	 */
	private Map<Integer, View> dotViews = new HashMap<Integer, View>(); // 小点点
	private MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_detail);
		// myHandler is a field initializer, so it already exists when it is passed here, and
		// socket messages from then on reach this screen.
		AppContext.ss.setHandler(myHandler);
		mMediaPlayer = PlaySound.notificationPlayer(DetailActivity.this);
		initData();
		initView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the player makes myHandler skip start() for messages that arrive after release.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void initData() {

		alarmId = this.getIntent().getStringExtra("alarmId");
		dt = AlarmData.getSingleData(alarmId);
		// Every tag value is parsed out of the first row's "Value" text; only the level comes from
		// a separate column.
		if (dt.getRowCount() > 0) {
			DataRow dr = dt.get(0);
			clothesColor = AlarmData.getTagValue("ClothesColorArr",
					dr.getString("Value"));
			facePicNameArr = AlarmData.getTagValue("FacePicNameArr",
					dr.getString("Value"));// 抓拍头像
			alarmPicNameArr = AlarmData.getTagValue("AlarmPicNameArr",
					dr.getString("Value")); // 报警图片（多张）
			position = AlarmData.getTagValue("CheckPointName",
					dr.getString("Value"));
			alarmLevel = dr.getString("AlarmType");
		}

	}

	@SuppressLint("NewApi")
	private void initView() {
		back = (ImageButton) findViewById(R.id.detail_back);
		bigImageLayout = (FrameLayout) findViewById(R.id.detail_big_rela);
		bigImageDotLayout = (LinearLayout) findViewById(R.id.detail_dot_rela);
		faceImageView = (ImageView) findViewById(R.id.detail_face);
		detailFaceTextView = (TextView) findViewById(R.id.detail_content);
		clothesColorTextView = (TextView) findViewById(R.id.detail_cluse_clolor_value);
		clothesStyleTextView = (TextView) findViewById(R.id.detail_cluse_style_tv);
		addButton = (RelativeLayout) findViewById(R.id.detail_add);
		locationTextView = (TextView) findViewById(R.id.detail_location_text);
		showBigImage = (ImageView) findViewById(R.id.detail_view_big_imag);
		addMore = (RelativeLayout) findViewById(R.id.detail_add_more_link);
		rightHead = (ImageButton) findViewById(R.id.detail_edit);
		showBigImage.setOnClickListener(this);
		addMore.setOnClickListener(this);
		addButton.setOnClickListener(this);
		locationTextView.setText(position);
		// Levels "0" and "1" show green, "2" and "3" yellow, and any other level red. Since every
		// string ends with the empty string, an empty level also takes the green branch.
		if ("0".endsWith(alarmLevel) || "1".endsWith(alarmLevel)) {
			rightHead.setBackground(getResources().getDrawable(
					R.drawable.detail_green_alarm));
		} else if ("2".endsWith(alarmLevel) || "3".endsWith(alarmLevel)) {
			rightHead.setBackground(getResources().getDrawable(
					R.drawable.detail_yellow_alarm));
		} else {
			rightHead.setBackground(getResources().getDrawable(
					R.drawable.detail_red_alarm));
		}


		ImageLoader mImageLoader = new ImageLoader(DetailActivity.this);
		if (StringUtil.isNotEmpty(facePicNameArr)) {
			// Only the first semicolon-separated face name is shown. The URL is the host, port
			// 10001, "/media/" and then the name.
			mImageLoader.DisplayImage("http://" + AppContext.HOST + ":10001/media/" + facePicNameArr.split(";")[0],
					faceImageView, null, false, 1);
		} else {
			faceImageView.setBackground(getResources().getDrawable(R.drawable.home_cell_nopic));		
		}

		faceImageView.setScaleType(ScaleType.FIT_XY);
		back.setOnClickListener(this);

		// The count is the number of semicolon-separated names, e.g. "a.jpg;b.jpg" gives 2. With
		// no names, one placeholder is built.
		if (StringUtil.isNotEmpty(alarmPicNameArr)) {
			String aps[] = alarmPicNameArr.split(";");
			initImage(aps.length);
		} else {
			initImage(1);
		}
	}

	@SuppressLint("NewApi")
	private void initImage(int count) {

		// Runs from the last index down to 0 so picture 0 is added last and lies on top of the
		// frame. All pictures stay visible and stacked until onFling hides the top one.
		for (int i = count - 1; i >= 0; i--) {
			String aps[] = alarmPicNameArr.split(";");
				if (StringUtil.isNotEmpty(alarmPicNameArr) && aps.length > 0) {				
					String url="http://" + AppContext.HOST + ":10001/media/" + aps[i];
					ImageLoader mImageLoader = new ImageLoader(DetailActivity.this);
					ImageView bigimage = new ImageView(DetailActivity.this); // 大图
					// Each picture takes the frame's own declared width and height.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							bigImageLayout.getLayoutParams().width,
							bigImageLayout.getLayoutParams().height);
					bigimage.setLayoutParams(lp);
					mImageLoader.DisplayImage("http://" + AppContext.HOST + ":10001/media/" + aps[i], bigimage,
							null, false, 1);		
					bigimage.setScaleType(ScaleType.FIT_XY);
					
					// A long press shows the same URL enlarged in showBigImage, and a click on
					// that view hides it again in onClick.
					bigimage.setOnLongClickListener(new OnLongClickListener() {	
						@Override
						public boolean onLongClick(View v) {
							String aps[] = alarmPicNameArr.split(";");		
							ImageLoader mImageLoader = new ImageLoader(DetailActivity.this);
							showBigImage.setVisibility(View.VISIBLE);
							mImageLoader.DisplayImage(url,
									showBigImage, null, false, 1);
							showBigImage.setScaleType(ScaleType.FIT_XY);
							return false;
						}
					});
					// Only real pictures get the touch listener, so a placeholder never reaches
					// onFling.
					bigimage.setOnTouchListener(this);
						
					ImageView dotImage = new ImageView(DetailActivity.this); // 小点
					// Dot size and margin are in pixels.
					LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(20, 20);
					dotlp.rightMargin = 12;
					dotImage.setLayoutParams(dotlp);
					// Index count-1 is added first, so the leftmost dot starts selected, and that
					// is the dot for picture 0.
					if (i == count - 1) {
						dotImage.setBackground(getResources().getDrawable(
								R.drawable.detail_select_dot));
					} else {
						dotImage.setBackground(getResources().getDrawable(
								R.drawable.detail_unselect_dot));
					}
					bigImageLayout.addView(bigimage);
					bigImageDotLayout.addView(dotImage);
					imagViews.put(i, bigimage);
					dotViews.put(i, dotImage);
				}else {
					ImageView bigimage = new ImageView(DetailActivity.this); // 大图
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							bigImageLayout.getLayoutParams().width,
							bigImageLayout.getLayoutParams().height);
					bigimage.setLayoutParams(lp);
					bigimage.setBackground(getResources().getDrawable(R.drawable.home_cell_nopic));
					bigImageLayout.addView(bigimage);		
				}		
			}

		// The activity itself is the gesture listener, and the detector must exist before the
		// first touch reaches onTouch.
		mGestureDetector = new GestureDetector(this);
	}

	@Override
	public void onClick(View v) {
		// Both add controls open the member center.
		switch (v.getId()) {
		case R.id.detail_back:
			this.finish();
			break;
		case R.id.detail_add:
		case R.id.detail_add_more_link:
			Intent intent = new Intent(DetailActivity.this,
					MemberCenterActivity.class);
			startActivity(intent);
			break;
		case R.id.detail_view_big_imag:
			showBigImage.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward move of more than 100 pixels goes forward. Example with 3 pictures at
		// currentImage 0: picture 0 is hidden, revealing picture 1; dot key 1 is selected and key
		// 2 unselected; currentImage becomes 1.
		if (e1.getX() - e2.getX() > 100) { // 从右到左：取得后一张的图片
			String aps[] = alarmPicNameArr.split(";");
			// With 3 pictures, currentImage 2 means the last one is shown, so nothing changes.
			if (StringUtil.isNotEmpty(alarmPicNameArr) && aps.length == currentImage + 1) { // 说明是最后一张
				Toast.makeText(DetailActivity.this, "当前最后一张", Toast.LENGTH_SHORT).show();
			} else {
				View bi = imagViews.get(currentImage);
				bi.setVisibility(View.GONE);
				imagViews.get(currentImage + 1).setVisibility(View.VISIBLE);
				dotViews.get(dotViews.size() - currentImage - 1 - 1)
						.setBackground(
								getResources().getDrawable(
										R.drawable.detail_select_dot));
				dotViews.get(dotViews.size() - currentImage - 1).setBackground(
						getResources().getDrawable(
								R.drawable.detail_unselect_dot));
				currentImage++;
			}
		} else if (e2.getX() - e1.getX() > 100) { // 从左到右：取得前一张的图片
			// Example with 3 pictures at currentImage 1: picture 0 becomes visible again and,
			// since it was added last, covers picture 1. Dot key 2 is selected and key 1
			// unselected, and currentImage becomes 0.
			if (currentImage == 0) {
				Toast.makeText(DetailActivity.this, "当前第一张", Toast.LENGTH_SHORT).show();
			} else {
				View bi = imagViews.get(currentImage);
				bi.setVisibility(View.GONE);
				imagViews.get(currentImage - 1).setVisibility(View.VISIBLE);
				dotViews.get(dotViews.size() - currentImage + 1 - 1)
						.setBackground(
								getResources().getDrawable(
										R.drawable.detail_select_dot));
				dotViews.get(dotViews.size() - currentImage - 1).setBackground(
						getResources().getDrawable(
								R.drawable.detail_unselect_dot));
				currentImage--;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		System.out.println(event.getAction());
		// The detector needs every down, move and up to recognise a fling. It returns false for
		// the down because onDown does, which lets the view's own touch handling run as well and
		// keeps the long press working.
		return mGestureDetector.onTouchEvent(event);
	}

	int sourceId = 0;

	@SuppressLint("HandlerLeak")
	public Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages are told apart by arg1; values other than 1 and 12 are ignored.
			switch (msg.arg1) {
			case 1:
				// 有报警信息主动推送
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
				@SuppressWarnings("unchecked")
				Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) msg.obj;
				AlarmData.insertAlarm(map, AppContext.userName);
				AppContext.isUpDate = true;
				break;

			case 12:
				// 重新登录连接
				String loginstr = "";
				String userName = AppContext.userName;
				String passWord = AppContext.passWord;

				// Reconnecting needs both saved credentials; otherwise nothing is sent.
				if (!StringUtil.isEmpty(userName)
						&& !StringUtil.isEmpty(passWord)) {

					// htmlEncode escapes characters such as < and & in the credentials so they
					// cannot break the XML.
					loginstr = "<Login>"
							+ "<UserName>"
							+ TextUtils.htmlEncode(userName)
							+ "</UserName>"
							+ "<PassWord>"
							+ TextUtils.htmlEncode(passWord)
							+ "</PassWord>"
							+ "<UserType>0</UserType><ContentFormat>1</ContentFormat><PicContent>0</PicContent><AlarmDataCacheDay>0</AlarmDataCacheDay><RecordType>0</RecordType>"
							+ "</Login>";
					// The new connection replaces the shared one and reports to this same handler.
					AppContext.ss = new SocketServer(loginstr, myHandler);
					AppContext.ss.start();

				}
				break;
			}
		}
	};
	
}

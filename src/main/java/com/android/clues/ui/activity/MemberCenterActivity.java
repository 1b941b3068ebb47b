/*
 * Shows a WebView screen for either one alarm record's detail page or the user center, and keeps
 * the shared socket's messages coming to this activity. On create it points AppContext.ss at
 * myHandler, so alarm pushes play a sound and are stored, and code 12 rebuilds the socket login
 * from the saved credentials. The "Type" and "Tag" extras choose the page. "detail" loads a human
 * or vehicle page by event id. Otherwise a tag opens a verify URL in an outside browser, while the
 * embedded view gets a client that fills and submits a login form and a chrome client for picking
 * images.
 */
package com.android.clues.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.AppContext;
import com.android.clues.R;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.PlaySound;
import com.android.clues.bl.SocketServer;
import com.android.clues.cache.BaseActivity;
import com.android.framework.StringUtil;

import org.json.JSONObject;

import java.util.Map;

public class MemberCenterActivity extends BaseActivity implements
		View.OnClickListener {
	private WebView memberWeb;
	private TextView title;
	private MediaPlayer mMediaPlayer;
	private String type;
	private ImageButton back;
	/**
	 * Request code that onActivityResult matches to find the answer to the image picker.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Held from openFileChooser until onActivityResult answers it, then cleared, so each pick gets
	 * exactly one reply.
	 */
	private ValueCallback<Uri> mUploadMessage;
	int sourceId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_member_detail);
		// Must run before anything else so socket messages that arrive while this screen is up
		// reach this activity's handler.
		AppContext.ss.setHandler(myHandler);
		mMediaPlayer = PlaySound.notificationPlayer(this);
		initView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		// Tag is only read in the non-detail branch.
		String tag = getIntent().getStringExtra("Tag");
		type = getIntent().getStringExtra("Type");
		back = (ImageButton) findViewById(R.id.member_detail_back);
		memberWeb = (WebView) findViewById(R.id.member_detail_web);
		title = (TextView) findViewById(R.id.detail_title_center);
		WebSettings ws = memberWeb.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		if ("detail".equals(type)) {
			String id = getIntent().getStringExtra("ID");
			String algoType = getIntent().getStringExtra("AlgoType");

			// 6为可疑人员
			if ("6".equals(algoType)) {
				memberWeb.loadUrl("http://" + AppContext.HOST
						+ "/CLUES/humaninfo.php?eventid=" + id);
			} else {
				memberWeb.loadUrl("http://" + AppContext.HOST
						+ "/CLUES/vehicleinfo.php?eventid=" + id);
			}
			title.setText("报警记录详情");
		} else {
			title.setText("用户中心");
			// Each tag gives a different "a" action on the same verify URL, opened with
			// ACTION_VIEW by another app; a null or unknown tag opens nothing.
			if ("sys".equals(tag)) {
				Uri uri = Uri.parse("http://" + AppContext.HOST + "/CLUES/routine/login.php?act=verify&u="
						+ Uri.encode(AppContext.userName)
						+ "&p="
						+ Uri.encode(AppContext.passWord)
						+ "&a=index");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else if ("cord".equals(tag)) {
				Uri uri = Uri.parse("http://" + AppContext.HOST + "/CLUES/routine/login.php?act=verify&u="
						+ Uri.encode(AppContext.userName)
						+ "&p="
						+ Uri.encode(AppContext.passWord)
						+ "&a=tool_byclelist");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else if ("face".equals(tag)) {
				Uri uri = Uri.parse("http://" + AppContext.HOST + "/CLUES/routine/login.php?act=verify&u="
						+ Uri.encode(AppContext.userName)
						+ "&p="
						+ Uri.encode(AppContext.passWord)
						+ "&a=tool_facelist");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else if ("bad".equals(tag)) {
				Uri uri = Uri.parse("http://" + AppContext.HOST + "/CLUES/routine/login.php?act=verify&u="
						+ Uri.encode(AppContext.userName)
						+ "&p="
						+ Uri.encode(AppContext.passWord)
						+ "&a=realtime_alarm");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else if ("more".equals(tag)) {
				Uri uri = Uri.parse("http://" + AppContext.HOST + "/CLUES/routine/login.php?act=verify&u="
						+ Uri.encode(AppContext.userName)
						+ "&p="
						+ Uri.encode(AppContext.passWord) + "&a=tool_vehiclelist");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else if ("close".equals(tag)) {
				Uri uri = Uri.parse("http://" + AppContext.HOST + "/CLUES/routine/login.php?act=verify&u="
						+ Uri.encode(AppContext.userName)
						+ "&p="
						+ Uri.encode(AppContext.passWord)
						+ "&a=tool_facematch");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} 
			memberWeb.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the embedded WebView load every link itself.
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					/**
					 * 在网页中填入用户名和密码，并且登陆
					 */
					String jsusername = "javascript:document.getElementById("
							+ "\"username\"" + ").value = "
							+ JSONObject.quote(AppContext.userName);

					String jspw = "javascript:document.getElementById(" + "\"password\"" + ").value = "
									+ JSONObject.quote(AppContext.passWord);
					memberWeb.loadUrl(jspw);
					memberWeb.loadUrl(jsusername);
					// 调用网页中的login方法
					memberWeb.loadUrl("javascript:login();");
					super.onPageFinished(view, url);

				}
			});
			
			memberWeb.setWebChromeClient(new UpLoadWebChromeClient(new WebChromeClient()) {

				@Override
				public void openFileChooser(ValueCallback<Uri> uploadMsg,
						String acceptType, String capture) {
					mUploadMessage = uploadMsg;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "完成操作需要使用"), FILECHOOSER_RESULTCODE);

				}
			});
		}
			back.setOnClickListener(this);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for any other request code are ignored.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;

			// A cancelled pick or a missing intent gives null, which tells the page that no file
			// was chosen.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			// 取消选择时通知网页没有文件
			if (result == null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
				return;
			}
			String[] proj = { MediaStore.Images.Media.DATA };  
			Cursor actualimagecursor = managedQuery(result, proj,null,null,null); 
			// -1 when the query returns no cursor or has no DATA column.
			int actual_image_column_index = actualimagecursor == null ? -1 : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA); 
			// 图片没有本地文件路径时，把选中的content地址交给网页
			String img_path = actual_image_column_index >= 0 && actualimagecursor.moveToFirst() ? actualimagecursor.getString(actual_image_column_index) : null; 
			Uri tempPath = img_path == null ? result : Uri.parse("file://" + img_path);
			mUploadMessage.onReceiveValue(tempPath);
			mUploadMessage = null;
			
		}

	}
	/**
	 * Switches on msg.arg1; case 1 mirrors the alarm handling of the login screen.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.arg1) {

			case 1: {
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
				Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) msg.obj;
				AlarmData.insertAlarm(
						map,
						AppContext.userName);
				AppContext.isUpDate = true;
			}
				break;
			// Rebuilds the same XML login as the login screen and replaces AppContext.ss, bound to
			// this handler, but only when username, password and HOST are all non-empty.
			case 12: {
				String userName = AppContext.userName;
				String passWord = AppContext.passWord;
				if (!(StringUtil.isEmpty(userName))
						&& !(StringUtil.isEmpty(passWord))
						&& !(StringUtil.isEmpty(AppContext.HOST))) {
					String loginMsg = "<Login><UserName>" + TextUtils.htmlEncode(userName)
							+ "</UserName><PassWord>" + TextUtils.htmlEncode(passWord)
							+ "</PassWord><UserType>0</UserType>"
							+ "<ContentFormat>1</ContentFormat><PicContent>0</PicContent>"
							+ "<AlarmDataCacheDay>0</AlarmDataCacheDay><RecordType>0</RecordType>"
							+ "</Login>";
					AppContext.ss = new SocketServer(loginMsg, myHandler);
					AppContext.ss.start();
				}
			}
				break;

			default:
				break;
			}

		};
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.member_detail_back:
			finish();
			break;

		default:
			break;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		            // The back key first walks back through the page history and only leaves the
		            // screen when there is none.
		            if ((keyCode == KeyEvent.KEYCODE_BACK) && memberWeb.canGoBack()) {  
		            	memberWeb.goBack();  
		                return true;  
		            }  
		  
		            return super.onKeyDown(keyCode, event);  
	}
}

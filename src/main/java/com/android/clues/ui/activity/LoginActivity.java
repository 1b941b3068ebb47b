/*
 * Drives the login screen: it restores the saved username, password and flagged server IP from
 * local storage, and logs in on its own when all three are present. Otherwise it waits for the
 * login button. A login first posts the credentials over HTTP on a background thread, whose reply
 * comes back to mHandler on the main thread. On success a SocketServer is started with the XML
 * login message and given myHandler, whose arg1 codes store alarms, show error dialogs, or save
 * the credentials and open the main screen. login() sets userName, passWord and loginMsg, and
 * tcpConnect and myHandler read them later.
 */
package com.android.clues.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.AppContext;
import com.android.clues.R;
import com.android.clues.adapter.SelectIPAdapter;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.PlaySound;
import com.android.clues.bl.IpData;
import com.android.clues.bl.LoginData;
import com.android.clues.bl.SocketServer;
import com.android.clues.util.ActivityUtils;
import com.android.clues.util.NetworkUtil;
import com.android.framework.DataRow;
import com.android.framework.DataTable;
import com.android.framework.StringUtil;
import com.lidroid.xutils.http.RequestParams;

import java.io.IOException;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText userNameEdit; // 用户名
	private EditText pwdEdit; // 密码
	private TextView fogetPwdTextView; // 忘记密码
	private ImageView ipImageView;
	private TextView ipTextView;
	private TextView redegitTextView;
	private ProgressDialog progressDialog;
	/**
	 * Built in onCreate with no Looper argument, so it is bound to the main thread and its toasts
	 * and dialog calls run there even though the HTTP thread posts to it.
	 */
	private Handler mHandler; // 登录回调handler
	private RelativeLayout loginLayout; // 登录按钮
	private WebView webView;
	private Dialog selectIpDialog; // 设置ip
	private RelativeLayout fatherLayout;
	private View loginZD;
	private MediaPlayer mMediaPlayer;
	String loginMsg;
	/**
	 * Values of msg.what for mHandler only; myHandler switches on msg.arg1 with its own codes.
	 */
	private static final int MSG_LOGIN_SUCCESS = 1;
	private static final int MSG_LOGIN_FAIL = 2;
	int sourceId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.initLoginError();
		AlarmData.deleteData();
		setContentView(R.layout.layout_login);
		mMediaPlayer = PlaySound.notificationPlayer(this);
		initView();
		initHandler();
		// Only the first stored row is read; with no rows, AppContext keeps whatever userName and
		// passWord it already held.
		DataTable dt = LoginData.getData();
		if (dt.getRowCount() > 0) {
			AppContext.userName = dt.get(0).getString("UserName");
			AppContext.passWord = dt.get(0).getString("PassWord");
		}

		// initView already showed the same flagged IP in ipTextView, and login() takes HOST back
		// from that text view, so both must agree.
		DataTable d = IpData.getFlagData();
		if (d.getRowCount() > 0) {
			AppContext.HOST = d.get(0).getString("ip");
		}
		userNameEdit.setText(AppContext.userName);
		pwdEdit.setText(AppContext.passWord);
		// login() checks the edit fields again, so this guard only decides whether to try without
		// a tap.
		if (StringUtil.isNotEmpty(AppContext.userName)
				&& StringUtil.isNotEmpty(AppContext.passWord)
				&& StringUtil.isNotEmpty(AppContext.HOST)) {
			login();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void initView() {
		userNameEdit = (EditText) findViewById(R.id.login_username);
		pwdEdit = (EditText) findViewById(R.id.login_pwd);
		fogetPwdTextView = (TextView) findViewById(R.id.login_fogetpwd);
		redegitTextView = (TextView) findViewById(R.id.login_redegit);
		loginLayout = (RelativeLayout) findViewById(R.id.login_btn);
		ipImageView = (ImageView) findViewById(R.id.login_ip_ima);
		ipTextView = (TextView) findViewById(R.id.login_ip);
		webView = (WebView) findViewById(R.id.member_detail_web1);
		fatherLayout = (RelativeLayout) findViewById(R.id.login_acitvity_f);
		fatherLayout.setOnClickListener(this);
		ipImageView.setOnClickListener(this);
		ipTextView.setOnClickListener(this);
		fogetPwdTextView.setOnClickListener(this);
		redegitTextView.setOnClickListener(this);
		loginLayout.setOnClickListener(this);
		// Shown only in tcpConnect, and dismissed on HTTP failure or on socket codes 0, 10 and 11.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在登录...");
		progressDialog.setCanceledOnTouchOutside(false);
		DataTable dt = IpData.getFlagData();
		if (dt.getRowCount() > 0) {
			ipTextView.setText(dt.get(0).getString("ip"));
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_LOGIN_SUCCESS:

					// The progress dialog is not dismissed here; tcpConnect shows it and keeps it
					// up until the socket reports back.
					tcpConnect();

					break;
				case MSG_LOGIN_FAIL:
					String objString = (String) msg.obj;
					Toast.makeText(LoginActivity.this, objString,Toast.LENGTH_SHORT).show();
					// On this path the dialog was never shown, and dismissing a hidden dialog does
					// nothing.
					progressDialog.dismiss();
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_ip_ima:
		case R.id.login_ip:
			// The dialog is built afresh on each tap and lists the rows IpData.getData() returns
			// at that moment.
			selectIpDialog = ActivityUtils.structDialog(this, R.layout.dialog_select_ip, R.style.alertdialog_style_one);
			selectIpDialog.setCancelable(false);
			ListView  lv =(ListView) selectIpDialog.findViewById(R.id.set_ip);
			Button cancle = (Button) selectIpDialog.findViewById(R.id.set_ip_cancle);
			final DataTable dt = IpData.getData();
			SelectIPAdapter  ia = new SelectIPAdapter (dt);
			lv.setAdapter(ia);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// dt is final so the listener reads from the same table the adapter was given.
					DataRow dr = dt.get(position);
					String ip = dr.getString("ip");
					String name = dr.getString("name");
					ipTextView.setText(ip);
					// The choice is saved through IpData.changeData, but AppContext.HOST only
					// changes on the next login().
					IpData.changeData(name, ip);
					selectIpDialog.dismiss();
				}
			});
			
			cancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectIpDialog.dismiss();
				}
			});
			break;

		case R.id.login_btn:

			// Set only for a manual login; socket code 11 resets it to 0 once the login succeeds.
			AppContext.LOGIN_FLAG = 3;
			login();
			break;
		case R.id.login_redegit:

			// Taps on the forgot-password text and the background layout reach the default branch
			// and do nothing.
			Intent intetSet = new Intent(this, SettingActivity.class);
			startActivity(intetSet);
			break;

		default:
			break;
		}
	}

	/**
	 * Snapshots of the fields at submit time, read by the HTTP thread and saved by socket code 11.
	 */
	private String userName, passWord;

	private void login() {
		// The checks run in order (username, password, IP), and the first empty one shows its
		// toast and stops; a value made only of spaces counts as filled.
		if ("".equals(userNameEdit.getText().toString())) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if ("".equals(pwdEdit.getText().toString())) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if ("".equals(ipTextView.getText().toString())) {
			Toast.makeText(this, "IP不能为空", Toast.LENGTH_SHORT).show();
		} else {
			AppContext.HOST = ipTextView.getText().toString();
			userName = userNameEdit.getText().toString();
			passWord = pwdEdit.getText().toString();

			// The thread starts before loginMsg is assigned. tcpConnect reads it from a
			// main-thread message that cannot run until this method returns, so the value is set
			// by then.
			initWebData();
			// Only the user fields are escaped; for example "a&b" becomes "a&amp;b". The other
			// elements are fixed.
			loginMsg = "<Login><UserName>"
					+ TextUtils.htmlEncode(userNameEdit.getText().toString())
					+ "</UserName><PassWord>"
					+ TextUtils.htmlEncode(pwdEdit.getText().toString())
					+ "</PassWord><UserType>0</UserType>"
					+ "<ContentFormat>1</ContentFormat><PicContent>0</PicContent>"
					+ "<AlarmDataCacheDay>0</AlarmDataCacheDay><RecordType>0</RecordType>"
					+ "</Login>";
		}
	}

	private void initWebData() {
		// The network call runs off the main thread, and every outcome comes back through
		// mHandler.
		new Thread() {
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				params.addBodyParameter("username", userName);
				params.addBodyParameter("password", passWord);
				String result = NetworkUtil.getContent(LoginActivity.this,
						params);
				Message msg;
				try {
					msg = new Message();
					// Replies are matched with their trailing newline, so "1" without "\n" falls
					// through to the generic failure text.
					if ("1\n".equals(result)) {
						msg.what = MSG_LOGIN_SUCCESS;
						mHandler.sendMessage(msg);
					}// 用户名或密码错误:0 用户有效期已过期:97 用户只能用限定IP登陆：98
					else {
						msg.what = MSG_LOGIN_FAIL;
						if ("0\n".equals(result)) {
							msg.obj = "用户名或密码错误";
						} else if ("97\n".equals(result)) {
							msg.obj = "用户有效期已过期";
						} else if ("98\n".equals(result)) {
							msg.obj = "该用户只能用限定的IP登陆";
						} else {
							msg.obj = "登陆失败，服务器连接失败或网络断开";
						}

						mHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					// Any exception is reported with the same generic connection failure text as
					// an unknown reply.
					e.printStackTrace();
					msg = new Message();
					msg.what = MSG_LOGIN_FAIL;
					msg.obj = "登陆失败，服务器连接失败或网络断开";
					mHandler.sendMessage(msg);

				}
			};
		}.start();

	}

	

	private void tcpConnect() {
		// Replaces any earlier AppContext.ss; MemberCenterActivity later swaps in its own handler
		// on this shared object.
		AppContext.ss = new SocketServer(loginMsg, myHandler);
		if (AppContext.ss.socket.isConnected()) {
			Toast.makeText(this, "已经连接成功", Toast.LENGTH_SHORT).show();
		}
		// Stays visible until myHandler receives code 0, 10 or 11.
		progressDialog.show();
		AppContext.ss.start();
	}
	private long exitTime;

	/**
	 * Created as a field initializer while the activity is built on the main thread, so socket
	 * callbacks run there.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			// Alarm push: plays the notification sound, stores the map under AppContext.userName,
			// and sets isUpDate.
			case 1: {
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
				Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) msg.obj;
				AlarmData.insertAlarm(map, AppContext.userName);
				AppContext.isUpDate = true;
			}
				break;

			// Closes the socket, then shows the text in msg.obj in a one-button dialog that cannot
			// be cancelled.
			case 10: {
				progressDialog.dismiss();
				try {
					AppContext.ss.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}// 关闭用户接口
				final Dialog tipsDialog = ActivityUtils.structDialog(LoginActivity.this,
						R.layout.dialog_one_word_one_button,
						R.style.alertdialog_style_one);
				tipsDialog.setCancelable(false);

				TextView tv_login = (TextView) tipsDialog
						.findViewById(R.id.one_word_tips_text);
				Button btn_login = (Button) tipsDialog
						.findViewById(R.id.one_word_tips_button);
				tv_login.setText((String) msg.obj);

				btn_login.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tipsDialog.dismiss();
					}

				});
			}
				break;

			case 11: {
				progressDialog.dismiss();
				// Only here are the new credentials copied into AppContext and saved with
				// LoginData, so a failed attempt leaves the old stored values alone.
				AppContext.LOGIN_FLAG = 0;
				AppContext.userName = userName;
				AppContext.passWord = passWord;
				LoginData.insertData(userName, passWord);

				WebSettings ws = webView.getSettings();
				ws.setJavaScriptEnabled(true);
				ws.setJavaScriptCanOpenWindowsAutomatically(true);
				ws.setSupportMultipleWindows(true);
				webView.setWebViewClient(new WebViewClient());
				webView.setWebChromeClient(new WebChromeClient());
				// Uri.encode escapes the query values; for example "a b" becomes "a%20b".
				webView.loadUrl("http://" + AppContext.HOST
						+ "/its/main/login.php?act=verify&u=" + Uri.encode(userName) + "&p="
						+ Uri.encode(passWord));
				Intent intetMain = new Intent(LoginActivity.this,
						CluesMainActivity.class);
				startActivity(intetMain);
				LoginActivity.this.finish();
			}
				break;
				
				// Same dialog as code 10, but the socket is left open.
				case 0:
				{progressDialog.dismiss();
					String errorString = (String) msg.obj;
				final Dialog tipsDialog = ActivityUtils.structDialog(LoginActivity.this,
						R.layout.dialog_one_word_one_button,
						R.style.alertdialog_style_one);
				tipsDialog.setCancelable(false);
				
				TextView tv_login = (TextView) tipsDialog
						.findViewById(R.id.one_word_tips_text);
				Button btn_login = (Button) tipsDialog
						.findViewById(R.id.one_word_tips_button);
				tv_login.setText(errorString);
				
				btn_login.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						tipsDialog.dismiss();
					}
					
				});
			}
				break;

			default:
				break;
			}
		};
	};

	
	@Override
	public void onBackPressed() {
		// exitTime starts at 0, so the first press always shows the toast. A second press 1500 ms
		// later exits, while one 2500 ms later shows the toast again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {

			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			
			finish();
			System.exit(0);
		}

	}
}

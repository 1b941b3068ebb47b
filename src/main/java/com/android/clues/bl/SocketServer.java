/*
 * Keeps a TCP session to AppContext.HOST on port 8088. run sends the login text, then writes a
 * heartbeat every five seconds and starts a RecieverThread whenever none is alive, so each
 * receiver makes one read, hands it to dealMsg and exits. dealMsg parses the reply and drops
 * heartbeat entries. It then either posts Handler messages or, when no Handler is set, stores
 * alarms and plays a sound. On failure, an instance with a Handler reports the loss, while one
 * without a Handler waits five seconds and rebuilds itself into AppContext.ss through tcpConnect.
 */
package com.android.clues.bl;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.AppContext;
import com.android.framework.DataTable;
import com.android.framework.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//创建Socket类
public class SocketServer extends Thread {
	public OutputStream ous;
	public BufferedWriter bufWrite;
	public OutputStreamWriter osWrite;
	public BufferedReader bff;
	public Socket socket = null;
	/**
	 * Cleared by a receiver whose read fails, which ends the heartbeat loop in run at its next
	 * check.
	 */
	public boolean running;//同步标识，用来判断线程当前面是否有效
	public String mesString;
	public Handler myHandler;
	private PulPersonService ps;
	public SocketServer(String mesString, Handler myHandler) {
		socket = new Socket();
		ps = new PulPersonService();
		// CRLF is appended here, so callers pass the bare login XML; the heartbeat in run ends the
		// same way.
		this.mesString = mesString + "\r\n";
		this.myHandler = myHandler;
		this.running = true;
	}

	public void setHandler(Handler myHandler) {
		this.myHandler = myHandler;
	}

	@Override
	public void run() {
		try {
			// 建立连接
			socket = new Socket(AppContext.HOST, 8088);
			// 打开流
			ous = socket.getOutputStream();
			InputStream ins = socket.getInputStream();
			//首先发送登录模块的内容
			ous.write(mesString.getBytes("UTF-8"));
			ous.flush();
			//同一时间只有一个接收线程读取输入流
			RecieverThread reciever = null;
			// A dead socket shows up as an exception from the next heartbeat write, which lands in
			// the catch below.
			while(running){
				String heartBeat = "<Heartbeat><Time></Time></Heartbeat>"+"\r\n";
				ous.write(heartBeat.getBytes("UTF-8"));
				ous.flush();
				// A receiver performs a single read and then ends, so a new one is started after
				// each finishes; the alive check keeps two threads from reading the stream at
				// once.
				if(reciever == null || !reciever.isAlive()){
					reciever = new RecieverThread(ins);
					reciever.start();
				}
				if(!this.isInterrupted()){
					Thread.sleep(5000);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The socket closed here is the one held in AppContext.ss, not necessarily this
			// instance's field. Message arg1 0 carries a display text unless LOGIN_FLAG is 1; arg1
			// 12 is sent and LOGIN_FLAG set to 1 unless it is 3, so with a flag of 1 only the 12
			// message goes out.
			if (myHandler != null) {
				try {
					AppContext.ss.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(AppContext.LOGIN_FLAG!=1){
					Message ms = new Message();
					ms.arg1 = 0;
					ms.obj = "连接断开";
					myHandler.sendMessage(ms);
				}
				if(AppContext.LOGIN_FLAG!=3){
					AppContext.LOGIN_FLAG=1;
					Message msg = new Message();
					msg.arg1 = 12;
					myHandler.sendMessage(msg);
				}
			} else {
				//关闭本次连接，5秒后再重连
				try {
					socket.close();
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// tcpConnect starts a fresh thread instead of looping here, and this thread then
				// ends.
				tcpConnect();
			}

		}
	}

	/**
	 * 接收线程
	 */
	class RecieverThread extends Thread {
		private InputStream ins;
		public RecieverThread(InputStream ins) {
			this.ins = ins;
		}

		@Override
		public void run() {

			try {
				//打开输入流，读取服务器发送过来的消息
				long s = System.currentTimeMillis();
				InputStreamReader isr = new InputStreamReader(ins, "UTF-8");
				long d = System.currentTimeMillis();
				System.out.println("a1:"+(d-s));
				// One read fills at most 99998 chars. Data longer than that, or arriving in
				// separate TCP segments, is handled in pieces by separate receivers.
				char[] c = new char[100000];
				int len = isr.read(c, 0, c.length - 2);
				c[len+1] = '\0';
				System.out.println(new String(c,0,100));
				dealMsg(new String(c,0,len));
				long d2 = System.currentTimeMillis();
				System.out.println("a2:"+(d2-d));
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					AppContext.ss.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// With running false the outer loop exits normally, so a read failure never leads
				// to a reconnect through tcpConnect.
				SocketServer.this.running = false;
				if (myHandler != null) {
					if(AppContext.LOGIN_FLAG!=1){
						Message ms = new Message();
						ms.arg1 = 0;
						ms.obj = "连接失败，请确认网络是否正常开启";
						myHandler.sendMessage(ms);
					}
					if(AppContext.LOGIN_FLAG!=3){
						AppContext.LOGIN_FLAG=1;
						Message msg = new Message();
						msg.arg1 = 12;
						myHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	private void dealMsg(String contentText){
		Map<String, Map<String, String>> map = ps.getPersons(contentText);
		if(map.size()>0){
			Set<String> keys = map.keySet();
			Iterator<String> it = keys.iterator();
			// i counts iteration positions, so "Heartbeat"+i is tested against each position. If
			// the second key (i = 1) is "Alarm", a key "Heartbeat1" is queued when present.
			int i = 0;
			List<String> domList = new ArrayList<String>();
			while(it.hasNext()){
				String value = it.next(); 
				if("Heartbeat".equals(value)){
					domList.add("Heartbeat");
				}else{
					if(keys.contains("Heartbeat"+i))
						domList.add("Heartbeat"+i);
				}
				i++;
			}
			// Removal waits until iteration ends, because removing through the map while iterating
			// its key set can make the iterator throw ConcurrentModificationException.
			for(int j=0;j<domList.size();j++){
				map.remove(domList.get(j));
			}
			if(myHandler!=null){
				// keys is a view of the map, so these checks see the map after heartbeat removal.
				// A LoginRsp with Result "0" sends arg1 11; any other result sends 10 with the
				// stored error text.
				if(keys.contains("LoginRsp")){
					String flag = map.get("LoginRsp").get("Result");
					Message msg = new Message();
					if("0".equals(flag)){
						msg.arg1 = 11;
					}else{
						msg.arg1 = 10;
						msg.obj = AppContext.LOGINERROR.get(10);
					}
					myHandler.sendMessage(msg);
				}else if(keys.contains("Alarm")){
					Message msg = new Message();
					msg.arg1 = 1;
					msg.obj = map;
					myHandler.sendMessage(msg);
				}
			}else{
				// Without a Handler, the alarm is stored under the first saved user name, or under
				// an empty name if no login row exists.
				if(keys.contains("Alarm")){
					DataTable dt = LoginData.getData();
					String userName = "";
					if(dt.getRowCount()>0){
						userName = dt.get(0).getString("UserName");
					}
					PlaySound.playNotification(AppContext.ct);
					AlarmData.insertAlarm(map, userName);
				}
			}
		}
	}
	/**
	 * Rebuilds the login XML from saved credentials, HTML-encoding both values so characters such
	 * as < or & stay inside their elements. If either value is empty, no new connection is
	 * started.
	 */
	private void tcpConnect() {
		String userName = "";
		String passWord = "";
		DataTable dt = LoginData.getData();
		if(dt.getRowCount()>0){
			userName = dt.get(0).getString("UserName");
			passWord = dt.get(0).getString("PassWord");
		}
		if(!StringUtil.isEmpty(userName)&&!StringUtil.isEmpty(passWord)){
			String loginMsg="<Login><UserName>" + TextUtils.htmlEncode(userName)
					+ "</UserName><PassWord>" + TextUtils.htmlEncode(passWord)
					+ "</PassWord><UserType>0</UserType><ContentFormat>1</ContentFormat><PicContent>0</PicContent><AlarmDataCacheDay>0</AlarmDataCacheDay><RecordType>0</RecordType></Login>";
			AppContext.ss = new SocketServer(loginMsg, null);
			AppContext.ss.start();	
		}
	}
}

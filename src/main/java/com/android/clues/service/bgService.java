/*
 * Runs a background service that keeps its own server session for alarms. onCreate prepares
 * storage, reads the saved credentials and server address, and, if all three exist, sets
 * AppContext.HOST and starts SocketServer1. SocketServer1 logs in, sends a heartbeat every five
 * seconds and spawns one-shot receivers. Any socket or read failure closes the connection and
 * stops the service, and MyBroadcastReceiver starts it again on a later minute tick, which repeats
 * the login. Received alarms are stored, and a sound plays only when the saved Flag is "1".
 */
package com.android.clues.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.AppContext;
import com.android.clues.bl.AlarmData;
import com.android.clues.bl.IpData;
import com.android.clues.bl.LoginData;
import com.android.clues.bl.PlaySound;
import com.android.clues.bl.PulPersonService;
import com.android.clues.util.FileManager;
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

public class bgService extends Service {
	private String Process_Name="com.android.clues:bgService";
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it runs only through startService.
		return null;
	}
	
	public void onCreate(){
		super.onCreate();
		tcpConnect();
	}
	
	private void tcpConnect() {
		// Directories and the database are initialised first, ahead of the LoginData and IpData
		// queries below.
		FileManager.initDir();
		FileManager.initDB(bgService.this);
		String userName = "";
		String passWord = "";
		String ip = "";
		DataTable dt = LoginData.getData();
		if(dt.getRowCount()>0){
			userName = dt.get(0).getString("UserName");
			passWord = dt.get(0).getString("PassWord");
		}
		DataTable d = IpData.getFlagData();
		if(d.getRowCount()>0){
			ip = d.get(0).getString("ip");
		}
		// If the address, user or password is empty, no thread starts and the service does nothing
		// more until it is created again.
		if(!StringUtil.isEmpty(userName)&&!StringUtil.isEmpty(passWord)&&!StringUtil.isEmpty(ip)){
			AppContext.HOST = ip;
			String loginMsg="<Login><UserName>" + TextUtils.htmlEncode(userName)
					+ "</UserName><PassWord>" + TextUtils.htmlEncode(passWord)
					+ "</PassWord><UserType>0</UserType><ContentFormat>1</ContentFormat><PicContent>0</PicContent><AlarmDataCacheDay>0</AlarmDataCacheDay><RecordType>0</RecordType></Login>";
			SocketServer1 ss = new SocketServer1(loginMsg,null);
			// AppContext.ct is set before start so PlaySound in dealMsg has a context.
			AppContext.ct = getBaseContext();
			ss.start();	
		}
	}
	//创建Socket类
		class SocketServer1 extends Thread {
			public OutputStream ous;
			public BufferedWriter bufWrite;
			public OutputStreamWriter osWrite;
			public BufferedReader bff;
			public Socket socket = null;
			public String mesString;
			public Handler myHandler;
			private PulPersonService ps;
			public SocketServer1(String mesString, Handler myHandler) {
				socket = new Socket();
				ps = new PulPersonService();
				this.mesString = mesString + "\r\n";
				this.myHandler = myHandler;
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
					// Unlike SocketServer, this loop has no stop flag; it ends only through an
					// exception, which calls disconnect.
					while(true){
						String heartBeat = "<Heartbeat><Time></Time></Heartbeat>"+"\r\n";
						ous.write(heartBeat.getBytes("UTF-8"));
						ous.flush();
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
					disconnect();
				}
			}

			/**
			 * 关闭连接并结束服务，MyBroadcastReceiver会在下一分钟重新启动服务并重连
			 */
			private void disconnect() {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Both run and a failing receiver reach this, so it may run twice for one
				// connection; closing an already closed Socket has no effect.
				stopSelf();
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
						char[] c = new char[100000];
						// Makes a single read of at most 99998 chars; the next heartbeat cycle
						// starts a new receiver for the data that follows.
						int len = isr.read(c, 0, c.length - 2);
						c[len+1] = '\0';
						System.out.println(new String(c,0,100));
						dealMsg(new String(c,0,len));
						long d2 = System.currentTimeMillis();
						System.out.println("a2:"+(d2-d));
					} catch (Exception ex) {
						ex.printStackTrace();
						disconnect();
					}
				}
			}

			private void dealMsg(String contentText){
				Map<String, Map<String, String>> map = ps.getPersons(contentText);
				if(map.size()>0){
					Set<String> keys = map.keySet();
					Iterator<String> it = keys.iterator();
					// Uses the same heartbeat removal as SocketServer: the bare key, plus
					// "Heartbeat"+i for each iteration position i, removed after iteration ends.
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
					for(int j=0;j<domList.size();j++){
						map.remove(domList.get(j));
					}
					if(keys.contains("Alarm")){
						String flag;
						DataTable dt = LoginData.getData();
						String userName = "";
						if(dt.getRowCount()>0){
							userName = dt.get(0).getString("UserName");
							// With no saved login row, flag defaults to "0", so the alarm is
							// stored under an empty user name and no sound plays.
							flag = dt.get(0).getString("Flag");
						}else{
							flag = "0";
						}
						if ("1".equals(flag)) {
							PlaySound.playNotification(AppContext.ct);
						}
						AlarmData.insertAlarm(map, userName);
					}
				}
			}
		}
}

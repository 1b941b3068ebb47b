/*
 * Process-wide mutable state kept in static fields that other classes read and overwrite directly:
 * the chosen server host, the open connection, login progress and credentials, and storage paths
 * derived from external storage.
 */
package com.android;

import android.content.Context;
import android.os.Environment;

import com.android.clues.bl.SocketServer;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用的全局状态：服务器地址、当前连接、登录用户和存储路径
 */
public class AppContext {

	/** 当前使用的服务器IP，选定服务器之前为空 */
	public static String HOST = "";
	/** 与服务器的TCP连接 */
	public static SocketServer ss;
	/** 3：点击登录之后、登录成功之前；1：断线重连中；0：其他 */
	public static int LOGIN_FLAG = 0;
	/**
	 * Maps login error codes to messages; it stays empty until initLoginError fills it.
	 */
	public static Map<Integer, String> LOGINERROR = new HashMap<Integer, String>();
	public static String userName = "";
	public static String passWord = "";
	/** 报警数据有更新，主页面返回时重新加载 */
	public static boolean isUpDate = false;
	public static Context ct;
	/**
	 * Both paths are computed once at class load, so reassigning APP_DB_PATH later does not change
	 * APP_IMAGECACHE_PATH unless it is reassigned too.
	 */
	public static String APP_DB_PATH = Environment.getExternalStorageDirectory().getPath() + "/clues/";
	public static String APP_IMAGECACHE_PATH = APP_DB_PATH + "imagecache/";

	public static void initLoginError() {
		LOGINERROR.put(10, "登录失败，用户名或密码错误");
	}
}

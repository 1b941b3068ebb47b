/*
 * Network helpers: one posts form parameters to the login page of the server in AppContext.HOST,
 * and one finds this device's IPv4 address. Both catch errors, print the stack trace and return
 * null.
 */
package com.android.clues.util;

import android.content.Context;

import com.android.AppContext;
import com.android.framework.FileUtil;
import com.lidroid.xutils.http.RequestParams;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

public class NetworkUtil {

	/**
	 * 向服务器的登录检查页面提交参数，返回页面内容；连不上服务器时为null
	 */
	public static String getContent(Context context, RequestParams params) {
		try {
			StringBuilder body = new StringBuilder();
			// Builds a form-urlencoded body, e.g. user "a b" and pwd "x&y" become
			// user=a+b&pwd=x%26y; null values are sent as empty.
			for (Map.Entry<String, String> entry : params.getBodyParams().entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			URL url = new URL("http://" + AppContext.HOST + "/its/main/login.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is written before the response is read. The whole response is decoded as
			// UTF-8, and the connection is released even if reading fails.
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			try {
				return FileUtil.readText(conn.getInputStream(), "UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 本机的第一个非回环IPv4地址，没有时为null */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Interfaces and addresses are visited in the order the system lists them,
					// skipping loopback and IPv6 addresses.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

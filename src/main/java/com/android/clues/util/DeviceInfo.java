/*
 * Reads device, system, network and telephony details for an activity and formats them as text.
 * The constructor fetches the TelephonyManager once, and the instance methods reuse it. getSummary
 * gathers most getters into one JSON string and stores it in a static map shared by all instances.
 * Later calls from any instance then return that first string without reading the device again.
 * getPhoneInfo instead builds a fresh multi-line dump of telephony fields on each call.
 */
package com.android.clues.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.android.framework.Mapx;
import com.android.framework.StringUtil;

import org.json.JSONObject;

public class DeviceInfo {

	private Activity context;

	private TelephonyManager telephonyManager;
	
	/**
	 * Static cache for the summary under the key "DEVICEINFO"; it lasts as long as the class stays
	 * loaded.
	 */
	private static Mapx<String, String> mapx=new Mapx<String, String>();
	
	public DeviceInfo(Activity context) {
		this.context = context;
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 手机型号
	 * @return
	 */
	public static String getModel() {
		return Build.MODEL;
	}
	
	/**
	 * 手机版本号
	 * @return
	 */
	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * 手机设备编号
	 * @return
	 */
	public String getIMEI() {
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * 应用的版本号
	 * @return
	 */
	public String getApkVersion() {
		// Fixed string, not read from the installed package.
		return "1.0.0";
	}
	
	/**
	 * 本机号码
	 * @return
	 */
	public String getNativePhoneNumber() {
		return telephonyManager.getLine1Number();
	}
		
	/**
	 * 运营商名称
	 * @return
	 */
	public String getProvidersName() {
		// Stays "N/A" when the subscriber ID matches none of the listed prefixes or when reading
		// it throws. For example, a null ID makes startsWith throw, and the catch leaves "N/A".
		String providersName="N/A";
		try {
			String IMSI = telephonyManager.getSubscriberId();
			// IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				providersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {
				providersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {
				providersName = "中国电信";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return providersName;
	}
	
	/**
	 * 网络类型:wifi,否则为当前网络的附加信息(如接入点名称)
	 * @return
	 */
	public String getNetworkType() {
		// Returns "N/A" when there is no active network. A non-Wi-Fi network returns its extra
		// info, which can itself be null.
		String type="N/A";
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
		if(networkInfo!=null) {
			if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI) {
				type="wifi";
			} else {
				type=networkInfo.getExtraInfo();
			}   
		}
		
		return type;
	}
	
	/**
	 * 手机分辨率
	 * @return
	 */
	public String getResolution() {
		WindowManager windowManager = context.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// For example, a 1080 by 1920 display yields "1080*1920".
		return width + "*" + height;
	}
	
	/**
	 * 获取设备信息摘要(JSON格式,结果会被缓存)
	 * @return
	 */
	public String getSummary() {
		// A missing or empty cached value triggers a rebuild; otherwise the cached JSON is
		// returned unchanged.
		String value=mapx.getString("DEVICEINFO");
		if(StringUtil.isEmpty(value)) {
			JSONObject json=new JSONObject();
			try {
				json.put("TerminalType", "android");
				json.put("TerminalModel", getModel());
				json.put("SysVersion", getVersion());
				json.put("IMEI", getIMEI());
				json.put("AppVersion", getApkVersion());
				json.put("NetworkType", getNetworkType());
				json.put("Provider", getProvidersName());
				json.put("TelNumber", getNativePhoneNumber());
				json.put("Resolution", getResolution());
				//获取IP地址
				json.put("IP", NetworkUtil.getLocalIpAddress());
			} catch (Exception e) { 
				e.printStackTrace();
			}
			// If any put throws, the catch keeps the fields added so far, and that partial JSON is
			// still cached and returned.
			value=json.toString();
			mapx.put("DEVICEINFO", value);
		}
		return value;
	}
	
	/**
	 * 获取手机信息
	 * @return
	 */
	public String getPhoneInfo() {
		// Each entry starts with a newline, so the result begins with a line break. Values are
		// concatenated as returned, so a null prints as "null".
		StringBuilder strInfo=new StringBuilder();
		strInfo.append("\nDeviceId(IMEI) = " + telephonyManager.getDeviceId());
        strInfo.append("\nDeviceSoftwareVersion = " + telephonyManager.getDeviceSoftwareVersion());
        strInfo.append("\nLine1Number = " + telephonyManager.getLine1Number());
        strInfo.append("\nNetworkCountryIso = " + telephonyManager.getNetworkCountryIso());
        strInfo.append("\nNetworkOperator = " + telephonyManager.getNetworkOperator());
        strInfo.append("\nNetworkOperatorName = " + telephonyManager.getNetworkOperatorName());
        strInfo.append("\nNetworkType = " + telephonyManager.getNetworkType());
        strInfo.append("\nPhoneType = " + telephonyManager.getPhoneType());       
        strInfo.append("\nSimCountryIso = " + telephonyManager.getSimCountryIso());
        strInfo.append("\nSimOperator = " + telephonyManager.getSimOperator());
        strInfo.append("\nSimOperatorName = " + telephonyManager.getSimOperatorName());
        strInfo.append("\nSimSerialNumber = " + telephonyManager.getSimSerialNumber());
        strInfo.append("\nSimState = " + telephonyManager.getSimState());
        strInfo.append("\nSubscriberId(IMSI) = " + telephonyManager.getSubscriberId());
        strInfo.append("\nVoiceMailNumber = " + telephonyManager.getVoiceMailNumber());
		return strInfo.toString();
	}
}

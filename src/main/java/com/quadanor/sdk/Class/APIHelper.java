/*
 * Wraps each platform call as a form POST. Each public method names the action and passes
 * alternating key and value strings to post. post encodes them, sends them to ServerUrl plus the
 * action, and parses the single reply line into a map. Calls that need a session read the Ckey
 * from the account saved by UserSqliteHelper. Any exception along the way becomes isSuccess=false
 * with a fixed Error, so callers check isSuccess instead of catching.
 */
package com.quadanor.sdk.Class;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

// GM在線平台：表單 POST 到 ServerUrl + 動作，回覆一行 key=value&...
public class APIHelper {
	// 平台位址：本機的平台替身 stubs/gmplatform/GMServer.java
	public static String ServerUrl = "http://127.0.0.1:8231/";
	// GMRegisterActivity 的 resultCode
	public static final int REG_ResultCode = 2;

	public enum RegType { 一般注册, 快速注册 }

	public Map<String, String> GMLogin(String UName, String Pwd, String extra) {
		return post("GMLogin", "UName", UName, "Pwd", Pwd, "extra", extra);
	}

	public Map<String, String> GMRegister(String UName, String Pwd, RegType type, String extra) {
		return post("GMRegister", "UName", UName, "Pwd", Pwd, "RegType", type.name(), "extra", extra);
	}

	public Map<String, String> FacebookLoginGM(String FacebookId, String Name, String extra) {
		return post("FacebookLoginGM", "FacebookId", FacebookId, "Name", Name, "extra", extra);
	}

	public Map<String, String> GooglePay_Step1(String Sid, String ItemCode, String extra, Context context) {
		// The Ckey is read on the calling thread. With no saved account the map lookup gives null,
		// which post sends as an empty value.
		return post("GooglePay_Step1", "Ckey", Ckey(context), "Sid", Sid, "ItemCode", ItemCode, "extra", extra);
	}

	public Map<String, String> GooglePay_Step2(String Sid, String ItemCode, String OrderSN, String PurchaseToken, String extra, Context context) {
		return post("GooglePay_Step2", "Ckey", Ckey(context), "Sid", Sid, "ItemCode", ItemCode, "OrderSN", OrderSN,
				"PurchaseToken", PurchaseToken, "extra", extra);
	}

	public static void LogWeb(final String Title, final String Message, Context context) {
		// Read before the thread starts. The reply is ignored, so the caller never learns whether
		// the log arrived.
		final String Ckey = Ckey(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				post("LogWeb", "Ckey", Ckey, "Title", Title, "Message", Message);
			}
		}).start();
	}

	private static String Ckey(Context context) {
		return UserSqliteHelper.GetUserInfo(context).get("Ckey");
	}

	private static Map<String, String> post(String action, String... params) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			StringBuilder body = new StringBuilder();
			// params must alternate key and value, so an odd count throws into the catch. Example:
			// ("UName","a b","Pwd",null) becomes "UName=a+b&Pwd=".
			for (int i = 0; i < params.length; i += 2) {
				String value = params[i + 1] == null ? "" : params[i + 1];
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrl + action).openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			// Only the first line is read, and each pair is split at its first '='. A pair without
			// '=' throws into the catch, which sets isSuccess and Error but keeps pairs already
			// read.
			for (String pair : reader.readLine().split("&")) {
				String[] kv = pair.split("=", 2);
				result.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			reader.close();
		} catch (Exception e) {
			// Also reached on an HTTP error status, since HttpURLConnection.getInputStream throws
			// for those.
			result.put("isSuccess", "false");
			result.put("Error", "無法連接GM在線平台");
		}
		return result;
	}
}

/*
 * Talks to the news server over HTTP. Each public call builds a URL or form, sends it through
 * request, and reads the reply either as trimmed text or as a map built by parseXml. request sends
 * GET without a form and a URL-encoded POST with one, and throws on any status other than 200, so
 * parsing only ever sees successful replies. XML replies become a map from tag name to text or to
 * an attribute map, for tags at one chosen depth. ServiceIP and connNotify2 are static and shared
 * by every instance; connNotify2 keeps the connection of the most recent notification request.
 */
package com.obrobex.service;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * 移动数据服务：访问新闻服务器的数据接口
 */
public class MobileDateService {
	// 服务器地址
	public static String ServiceIP = "";
	// 正在进行的消息通知请求
	public static HttpURLConnection connNotify2 = null;

	/**
	 * 读取XML中指定层级（根节点为1）的节点及其文字
	 */
	public HashMap<String, Object> GetResult(String url, int depth) throws Exception {
		// Tag names are the keys, so when a tag repeats at that depth only the last one's text is
		// kept.
		return parseXml(request(url, null), depth, false);
	}

	/**
	 * 登录验证，返回IsLogin、USER_ID、LoginID
	 */
	public HashMap<String, Object> GetLoginResult(String url, String username, String password,
			String appid, String deviceType, HashMap<String, String> last) throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", username);
		form.put("password", password);
		form.put("appid", appid);
		form.put("devicetype", deviceType);
		// Fields in last are added after the standard ones and overwrite any of the same name.
		if (last != null) {
			form.putAll(last);
		}
		return parseXml(request(url, form), 2, false);
	}

	/**
	 * 检查设备ID，返回1～4
	 */
	public int CheckLoginID(String url) throws Exception {
		// Throws NumberFormatException if the trimmed reply is not a plain integer.
		return Integer.parseInt(readText(request(url, null)));
	}

	/**
	 * 注册或解绑设备ID（mode：regist、unbind），返回true或false
	 */
	public String RegistLoginID(String url, String userid, String appid, String loginid,
			String logindisplayid, String mode, String deviceType, HashMap<String, String> last)
			throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("userid", userid);
		form.put("appid", appid);
		form.put("loginid", loginid);
		form.put("logindisplayid", logindisplayid);
		form.put("mode", mode);
		form.put("devicetype", deviceType);
		if (last != null) {
			form.putAll(last);
		}
		return readText(request(url, form));
	}

	/**
	 * 获取消息通知：根节点下每个节点的属性
	 */
	public HashMap<String, Object> GetNotifyResult2(String url) throws Exception {
		// Stored in the static field before parsing, so the open connection is reachable from
		// other threads while its reply is read; each call replaces the one left by the previous
		// call.
		connNotify2 = request(url, null);
		return parseXml(connNotify2, 2, true);
	}

	// 发送请求，form为空时GET，否则POST表单
	private HttpURLConnection request(String url, Map<String, String> form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setHostnameVerifier(new HttpsMyHostnameVerifier());
		}
		// Connecting and reading each time out after 10 seconds.
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		if (form != null) {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : form.entrySet()) {
				// Example: a form {a=1, b=x y} becomes a=1&b=x+y, with pairs in HashMap's
				// unspecified order.
				if (body.length() > 0) {
					body.append("&");
				}
				// URLEncoder cannot encode null, so a null value is sent as an empty field.
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body has to be written before getResponseCode, which completes the request.
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
		}
		// Any other status, even another 2xx, is thrown as an IOException naming the status and
		// the URL.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
		}
		return conn;
	}

	private String readText(HttpURLConnection conn) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		StringBuilder text = new StringBuilder();
		String line;
		// readLine drops line breaks, so a multi-line reply is joined with no separator; "true\n"
		// yields "true".
		while ((line = reader.readLine()) != null) {
			text.append(line);
		}
		reader.close();
		return text.toString().trim();
	}

	// 读取指定层级的节点：attributes为true时取属性表，否则取文字
	private HashMap<String, Object> parseXml(HttpURLConnection conn, int depth, boolean attributes)
			throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		InputStream in = conn.getInputStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				// getDepth is 1 at the root's start tag, so depth 2 picks the root's direct
				// children.
				if (event == XmlPullParser.START_TAG && parser.getDepth() == depth) {
					if (attributes) {
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						result.put(parser.getName(), map);
					} else {
						// nextText reads the element's text and throws if the element contains
						// child elements.
						result.put(parser.getName(), parser.nextText());
					}
				}
			}
		} finally {
			// The stream is closed even when parsing throws.
			in.close();
		}
		return result;
	}
}

/*
 * Checks network availability and whether the service URL answers, and sends the user back to
 * LoginActivity in reload mode. The two logout methods broadcast the
 * com.obrobex.news.notifcation.start action before starting the activity. logoutToLogin does this
 * only when the "logininfo" preferences mark the user as logged in, and it clears that flag first.
 */
package com.obrobex.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.obrobex.news.LoginActivity;
import com.obrobex.news.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class NetWorkService {

	public boolean isNetEnable(Context context) {
		boolean isConnect = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which leaves the result
		// false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (info.isAvailable()) {
				isConnect = true;
			}
		}

		return isConnect;
	}

	public boolean isConnectWithSite(Context context, String serviceIP) {
		boolean isConnect = true;
		if (isConnect) {

			String path = serviceIP + context.getString(R.string.url_service);
			try {

				URL url = new URL(path);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// Only a response body that opens counts as reachable; a bad URL, a connect or
				// read timeout of 5 seconds, or an HTTP error status all throw and give false.
				conn.getInputStream().close();
			} catch (Exception ex) {

				isConnect = false;
			}
		}

		return isConnect;
	}

	/**
	 * 退出到登录界面
	 */
	public void logoutToLogin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"logininfo", Context.MODE_PRIVATE);
		boolean isLogin = preferences.getBoolean("isloginin", false);
		if (isLogin) {

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isloginin", false);
			// commit writes the cleared flag synchronously, before the broadcast is sent and the
			// login screen starts.
			editor.commit();
			Intent intent = new Intent();
			intent.setAction("com.obrobex.news.notifcation.start");
			// 发送广播
			context.sendBroadcast(intent);
			Intent Loginintent = new Intent(context, LoginActivity.class);
			Loginintent.putExtra("mode", "reload");
			context.startActivity(Loginintent);
		}
	}

	/**
	 * 退出到登录界面
	 */
	public void logoutToLoginWithoutCheck(Context context) {
		// Sends the same broadcast and opens the same login screen as logoutToLogin, but without
		// reading or clearing the isloginin flag.
		Intent intent = new Intent();
		intent.setAction("com.obrobex.news.notifcation.start");
		// 发送广播
		context.sendBroadcast(intent);
		Intent Loginintent = new Intent(context, LoginActivity.class);
		Loginintent.putExtra("mode", "reload");
		context.startActivity(Loginintent);
	}

	public void logoutToLoginAndShowMessage(Context context) {
		// Shows the login_netconnect message and opens the login screen in reload mode, without
		// the broadcast and without touching the stored login flag.
		Toast.makeText(context, R.string.login_netconnect, Toast.LENGTH_SHORT)
				.show();
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("mode", "reload");
		context.startActivity(intent);
	}

	private class MyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	// 证书匹配策略
	private class MyTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] cert, String oauthType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] cert, String oauthType)
				throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
}

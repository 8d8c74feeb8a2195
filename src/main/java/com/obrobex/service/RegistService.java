/*
 * Produces a persistent registration ID, stored in registnews.aa on external storage when it is
 * mounted, or else in the app's files directory. The first call builds the ID from app_id, the
 * device model and a six-digit random number, joins it to a random UUID, and writes it to the
 * file. Later calls read the file back. Failures are reported with a toast posted to the main
 * thread.
 */
package com.obrobex.service;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obrobex.news.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class RegistService {

	private Context mContext;

	public RegistService(Context context) {
		mContext = context;
	}

	public String GetLoginTwoID() {
		String PATH = null;
		String filePath = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			PATH = "/sdcard/leading/files/";
		} else {
			PATH = mContext.getFilesDir().toString() + "/";
		}
		File f = new File(PATH);
		filePath = PATH + "registnews.aa";
		File file = new File(filePath);
		String contentID = "";
		if (file.exists()) {
			try {

				FileInputStream instream = new FileInputStream(file);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(
							instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line = "";// 分行读取
					while ((line = buffreader.readLine()) != null) {
						// Each line read gains a trailing newline, so an ID read back ends with
						// "\n" while a freshly generated one does not.
						contentID += line + "\n";
					}
					instream.close();
				}

			} catch (Exception ex) {
				showToast("认证ID读取失败");
			}
		} else {
			String registID = MakeLoginID();
			String guid = UUID.randomUUID().toString().trim();
			contentID = registID + "\u3028" + guid;
			if (!f.exists()) {
				f.mkdirs();
			}
			try {
				FileOutputStream fos = new FileOutputStream(filePath);
				fos.write(contentID.getBytes());
				fos.close();
			} catch (Exception ex) {
				showToast("认证ID保存失败");
			}
		}
		return contentID;
	}

	public String MakeLoginID() {
		String appid = mContext.getString(R.string.app_id);
		String phoneType = Build.MODEL;
		// Whitespace is stripped from the model name, and an empty result becomes "Android".
		phoneType = phoneType.replaceAll("\\s*", "");
		if (phoneType.equals("")) {
			phoneType = "Android";
		}
		int ran = (int) (Math.random() * 1000000);
		String strRan = ran + "";
		// Pads values below 100000 to six digits: 4321 becomes 1004321, and dropping the first
		// character leaves "004321".
		if (ran < 100000) {
			ran = 1000000 + ran;
			strRan = ("" + ran).substring(1);
		}
		String contentID = appid + "_" + phoneType + "_" + strRan;
		return contentID;
	}

	// 调用者可能在后台线程，提示交给主线程
	private void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}

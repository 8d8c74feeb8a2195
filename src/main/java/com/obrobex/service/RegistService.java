package com.obrobex.service;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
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
			PATH = new String("/sdcard/leading/files/");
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
						contentID += line + "\n";
					}
					instream.close();
				}

			} catch (Exception ex) {
				Toast.makeText(mContext, "认证ID读取失败", Toast.LENGTH_LONG);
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
				fos.write(contentID.toString().getBytes());
				fos.close();
			} catch (Exception ex) {
				Toast.makeText(mContext, "认证ID保存失败", Toast.LENGTH_LONG);
			}
		}
		return contentID;
	}

	public String MakeLoginID() {
		String appid = mContext.getString(R.string.app_id);
		String phoneType = Build.MODEL;
		phoneType = phoneType.replaceAll("\\s*", "");
		if (phoneType.equals("")) {
			phoneType = "Android";
		}
		int ran = (int) (Math.random() * 1000000);
		if (ran < 100000) {
			ran = 1000000 + ran;
			String ranShort = ("" + ran).substring(1);
		}
		String strRan = ran + "";
		String contentID = appid + "_" + phoneType + "_" + strRan;
		return contentID;
	}
}

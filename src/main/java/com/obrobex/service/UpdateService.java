/*
 * Checks the server for a newer app version and, if the user agrees, downloads the package on a
 * background thread and opens the system installer. checkNeedUpdate must run first, because it
 * sets the URL, file name, save directory and release notes that the dialogs and the download use.
 * Download progress reaches the progress bar through mHandler. Cancelling sets interceptFlag, and
 * the download loop checks that flag after each chunk.
 */
package com.obrobex.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.obrobex.news.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UpdateService {

	private Context mContext;
	private Activity mParentActivity = null;
	private String newFunction = "";
	/* 下载包安装路径 */
	private String savePath;
	private String saveFileName;
	private boolean isSDCard = false;
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	private String apkUrl;
	private Dialog noticeDialog;
	private Dialog downloadDialog;
	/* 更新进度条 */
	private ProgressBar mProgress;
	private Thread downLoadThread;
	private volatile boolean interceptFlag = false;
	private int progress;

	private static final String TAG = "UpdateService";

	public UpdateService(Context context) {
		mContext = context;
	}

	public UpdateService(Context context, Activity parentActivity) {
		mContext = context;
		mParentActivity = parentActivity;
	}

	/**
	 * Compares the server's "version" with the installed versionCode; a missing "version" entry
	 * throws a NullPointerException. For example, server 12 against installed 11 records url,
	 * newfunction and name and returns true; otherwise those fields keep their previous values.
	 */
	public boolean checkNeedUpdate() throws Throwable {
		boolean isNeedupdate = false;
		String path = MobileDateService.ServiceIP
				+ mContext.getString(R.string.url_softupdate);
		HashMap<String, Object> map = new MobileDateService().GetResult(path,
				2);
		int oldVersion = getVersionCode(mContext);
		int serverVersion = Integer.parseInt(map.get("version").toString());
		if (serverVersion > oldVersion) {
			isNeedupdate = true;
			apkUrl = MobileDateService.ServiceIP + map.get("url").toString();
			newFunction = map.get("newfunction").toString();

			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				// installApk later looks in this same directory, and isSDCard decides how the
				// download opens its output file.
				savePath = "/sdcard/leading/files/";
				isSDCard = true;
			} else {
				savePath = mContext.getFilesDir().toString() + "/";
			}
			saveFileName = map.get("name").toString();

		}
		return isNeedupdate;
	}

	public void downloadAndInstall() {
		showNoticeDialog();
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (null != mParentActivity) {
			// When a parent activity is given, the dialog is built on that activity's parent
			// rather than on mContext.
			builder = new AlertDialog.Builder(mParentActivity.getParent());
		}
		builder.setTitle(mContext.getString(R.string.update_msg_title));
		String contentMsg = mContext.getString(R.string.update_msg_content);
		if (!newFunction.trim().equals("")) {
			// Turns literal backslash-n sequences in the server text into real line breaks,
			// overwriting newFunction with the converted text.
			newFunction = newFunction.replaceAll("\\\\n", "\n");
			contentMsg += "\n" + newFunction;
		}
		builder.setMessage(contentMsg);
		builder.setPositiveButton(mContext
				.getString(R.string.update_msg_download),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 显示下载对话框
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(
				mContext.getString(R.string.alert_cancle),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 取消更新
						dialog.dismiss();
					}
				});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (null != mParentActivity) {
			builder = new AlertDialog.Builder(mParentActivity.getParent());
		}
		builder.setTitle(mContext.getString(R.string.update_msg_title));
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.upadateprogress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton(
				mContext.getString(R.string.alert_cancle),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 设置取消状态
						interceptFlag = true;
					}
				});
		downloadDialog = builder.create();
		downloadDialog.show();
		// 下载文件
		downloadApk();
	}

	/**
	 * 下载apk
	 */
	public void downloadApk() {
		// Each call starts a new thread running the same runnable, which reads the shared fields
		// set by checkNeedUpdate.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装apk
	 */
	private void installApk() {
		File apkfile = new File(savePath + saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		SharedPreferences preferences = mContext.getSharedPreferences(
				"logininfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("packagepath", savePath + saveFileName);
		editor.commit();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this service, so
	 * progress updates and installation run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		}
	};

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String apkFile = savePath + saveFileName;
				FileOutputStream fos;
				if (isSDCard) {
					File ApkFile = new File(apkFile);
					fos = new FileOutputStream(ApkFile);
				} else {
					// 安装程序只需读取
					fos = mContext.openFileOutput(saveFileName,
							Context.MODE_WORLD_READABLE);
				}
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					// Percentage of bytes read so far, e.g. 1024 of 4096 gives 25; when the server
					// sends no length, getContentLength is -1 and the value turns negative.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// A read of -1 marks end of stream, and DOWN_OVER is sent only here, so a
					// cancelled download or an IOException never starts installation.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};

	/**
	 * Reads the versionCode of the package named by app_identifier, or returns 0 if that package
	 * is not installed, so any server version above 0 counts as newer.
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			String identifier = context.getString(R.string.app_identifier);
			versionCode = context.getPackageManager().getPackageInfo(
					identifier, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return versionCode;
	}
}

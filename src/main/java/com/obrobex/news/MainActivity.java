/*
 * Hosts server pages in a WebView and opens a new instance of itself for each page kind: "main"
 * for the home list, "browse" for a document, "comment" for its comment list. onCreate reads login
 * preferences and Intent extras, wraps the target page in a session URL, loads it, attaches the
 * WebView clients and the AndroidOpe JavaScript bridge, and starts the update check and comment
 * box. onResume rebuilds the title-bar buttons from strTag. Background threads for the
 * notification login check, attachment and APK downloads, the update check and old-file cleanup
 * report back through mHandler message codes, so widget changes run on the main thread. Shared
 * state includes the static htmlUrl and isStopDownLoadThread, and the savePath and isSDCard
 * fields, which both the cleanup and update threads write.
 */
package com.obrobex.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.service.ImageService;
import com.obrobex.service.MobileDateService;
import com.obrobex.service.NetWorkService;
import com.obrobex.serviceDownLoadFile.DownloadProgressListener;
import com.obrobex.serviceDownLoadFile.FileDownloader;
import com.obrobex.serviceDownLoadFile.OpenFileWithSoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.util.HashMap;

public class MainActivity extends BaseActivity {
	/**
	 * Static handle to the instance most recently created, set in onCreate.
	 */
	public static MainActivity _Instance = null;
	// 【主要实例】
	private static final String TAG = "MainTabActivity";
	/**
	 * Page mode, "main" by default and replaced by the "tag" extra when a url extra is present;
	 * onResume, onBackPressed and checkNewSoftVersion branch on "main", "browse" and "comment".
	 */
	private String strTag = "main";
	/**
	 * First back press on the main page sets this and the second one finishes; onResume resets it
	 * to false, so leaving and returning restarts the two-press exit.
	 */
	private boolean isCanLogout = false;
	/**
	 * Holds the page's last answer to the go-back question, written in CheckIsCanGoBackForAndroid.
	 */
	private boolean isCanGoBack = false;
	private WebView webView;
	/**
	 * Static, so it is shared by every stacked instance; each onCreate rebuilds it before loading.
	 */
	private static String htmlUrl;
	private String setSessionUrl;
	/**
	 * Attachment download progress area; DownLoadFile treats it being VISIBLE as "a download is
	 * running" and refuses to start another.
	 */
	private LinearLayout linerLayoutDownLoad;
	private ProgressBar downloadbar;
	private TextView resultView;
	private String strDcid = "";
	private String strWebPartName = "";
	/**
	 * The comment settings travel between instances as strings, and only "1" switches a feature
	 * on.
	 */
	private String isShowComment = "0";
	private String isAllowComment = "0";
	/**
	 * Text of the comment count; its character count also sets the right button width in
	 * calCommentLength.
	 */
	private String commentCount = "0";
	private TextView tTitleView;
	/**
	 * Web part to focus when the activity was opened from a notification; onResume uses it once
	 * isFromNotify reaches 2.
	 */
	String notificationWebPartID = "";
	/**
	 * Notification counter: 0 means not from a notification and onCreate sets 1. The first
	 * onResume, straight after onCreate, raises it to 2 while the browse instance opens on top.
	 * The next onResume, when the user comes back, runs setFocus and setSubPageByWebPartId once
	 * and resets it to 0.
	 */
	private int isFromNotify = 0;

	/**
	 * Release notes from the update server, appended to the update dialog text.
	 */
	private String newFunction = "";
	private ProgressBar mProgress;
	private Dialog downloadDialog;
	/**
	 * Message codes for the APK update flow; mHandler also handles -1, 0 and 1 for attachment
	 * downloads, and 12 and 201 to 204 for title and comment events.
	 */
	private static final int DOWN_UPDATE = 101;
	private static final int DOWN_OVER = 102;
	private static final int DOWN_ISUPDATE = 100;
	// 【检查是否需要更新并检查是否需要下载】
	private int progress;
	/**
	 * Worker that runs mdownApkRunnable; a new thread is made on every downloadApk call.
	 */
	private Thread downLoadThread;
	/**
	 * apkUrl, savePath and saveFileName are filled by checkNeedUpdate before the update dialog
	 * appears, and read by the download and install steps.
	 */
	private String apkUrl;
	private String savePath;
	private String saveFileName;
	/**
	 * Picks how the APK file is opened for writing: a plain FileOutputStream at savePath, or
	 * openFileOutput in the app files directory.
	 */
	private boolean isSDCard = false;
	/**
	 * Set by the cancel button of the download dialog on the main thread and read after each chunk
	 * by the download thread; volatile makes that cross-thread write visible.
	 */
	private volatile boolean interceptFlag = false;
	// 【下载文件显示进度】
	public static volatile boolean isStopDownLoadThread = false;
	/**
	 * Resize direction codes sent in message 204: SMALLER when the root layout's height dropped,
	 * BIGGER otherwise.
	 */
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	private static final int MSG_RESIZE = 1;
	private static final int HEIGHT_THRESHOLD = 30;
	/**
	 * Comment input panel, shown by the comment button and hidden by cancel, background tap, a
	 * successful post or the layout growing back.
	 */
	RelativeLayout commentInnerLayout;

	/**
	 * The Handler is created with the activity on the main thread, so handleMessage runs there;
	 * worker threads and JavaScript bridge calls post here instead of touching widgets directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// progress is a 0 to 100 percentage computed by the APK download thread.
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				// Download finished: close the progress dialog, then hand the saved file to the
				// package installer.
				downloadDialog.dismiss();
				installApk();
				break;
			// A newer version exists: ask first, and only the download button starts the transfer.
			case DOWN_ISUPDATE:
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getString(R.string.update_msg_title));
				String contentMsg = getString(R.string.update_msg_content);
				if (!newFunction.trim().equals("")) {
					// The regex matches a literal backslash followed by n, so a server text of
					// a\nb (two characters in the middle) becomes two lines.
					newFunction = newFunction.replaceAll("\\\\n", "\n");
					contentMsg += ("\n" + newFunction);
				}
				builder.setMessage(contentMsg);
				builder.setPositiveButton(
						getString(R.string.update_msg_download),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								AlertDialog.Builder downloadBuilder = new AlertDialog.Builder(
										MainActivity.this);
								downloadBuilder
										.setTitle(getString(R.string.update_msg_title));
								// 给下载对话框增加进度条
								final LayoutInflater inflater = LayoutInflater
										.from(MainActivity.this);
								// mProgress must be assigned here, before downloadApk starts,
								// because DOWN_UPDATE messages write to it.
								View v = inflater.inflate(
										R.layout.upadateprogress, null);
								mProgress = (ProgressBar) v
										.findViewById(R.id.progress);
								downloadBuilder.setView(v);
								// 取消更新
								downloadBuilder.setNegativeButton(
										getString(R.string.alert_cancle),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// 设置取消状态
												interceptFlag = true;
											}
										});
								downloadDialog = downloadBuilder.create();
								downloadDialog.show();
								// 下载文件
								downloadApk();
							}
						});
				builder.setNegativeButton(getString(R.string.alert_cancle),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// 使用create()方法后，还需要调用show()方法显示对话框
				builder.create().show();
				break;
			// Attachment download failed on both protocols: hide the progress area, raise the stop
			// flag and reset the bar and label.
			case -1:
				Toast.makeText(MainActivity.this,
						getString(R.string.down_error), Toast.LENGTH_LONG)
						.show();
				// 隐藏下载百分比显示区域
				linerLayoutDownLoad.setVisibility(View.GONE);
				// 停止下载线程
				isStopDownLoadThread = true;
				downloadbar.setProgress(0);
				resultView.setText("0%");
				break;
			// Sent by DownLoadFile before its worker starts: resets the bar and shows the area,
			// which also marks a download as busy.
			case 0:
				downloadbar.setProgress(0);// 初始化进度条进度为0
				resultView.setText("0%");
				linerLayoutDownLoad.setVisibility(View.VISIBLE);// 显示下载百分比区域
				break;
			case 1:
				// Progress report with bytes so far. With a max of 2000 and a size of 500: 500 /
				// 2000 = 0.25, shown as "25%". When progress equals max the area is hidden, the
				// stop flag raised and the file passed to OpenFileWithSoft to open.
				String filepath = msg.getData().getString("filepath");
				downloadbar.setProgress(msg.getData().getInt("size"));
				float temp = (float) downloadbar.getProgress()
						/ downloadbar.getMax();// 计算已下载比例
				int result = (int) (temp * 100);
				resultView.setText(result + "%");// 显示下载百分比
				if (downloadbar.getProgress() == downloadbar.getMax()) {
					// 隐藏下载百分比显示区域
					linerLayoutDownLoad.setVisibility(View.GONE);
					// 停止下载线程
					isStopDownLoadThread = true;
					// 打开下载好的文件
					File fileInfo = new File(filepath);
					OpenFileWithSoft openFile = new OpenFileWithSoft();
					openFile.openFile(MainActivity.this, fileInfo);// 打开相应的软件
					downloadbar.setProgress(0);// 初始化进度条进度为0
					resultView.setText("0%");
				}
				break;
			case 12:
				// Page title set through SetToolBarTitle; an empty title leaves the current text.
				String toolBarText = msg.getData().getString("title");
				if (tTitleView != null && !toolBarText.equals("")) {
					tTitleView.setText(toolBarText);
				}
				break;
			case 201:
				// Posting a comment failed; the dialog can only be closed with its button.
				AlertDialog.Builder builderFail = new AlertDialog.Builder(
						MainActivity.this);
				builderFail.setTitle(R.string.alert_title);
				builderFail.setMessage(R.string.coment_postfail);
				builderFail.setPositiveButton(R.string.alert_sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builderFail.setCancelable(false);
				builderFail.create();
				builderFail.show();
				break;
			case 202:
				// 【发表评论框处理】
				EditText commentEdit = (EditText) findViewById(R.id.commentEditText);
				commentEdit.setText("");
				commentInnerLayout.setVisibility(View.GONE);// 隐藏Layout
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏键盘
				break;
			case 203:
				// 【获取评论数量】
				commentCount = msg.getData().getString("commentcount");
				Button rightBtn = (Button) findViewById(R.id.btn_rightbtn);
				rightBtn.setWidth(calCommentLength());
				TextView textViewRight = (TextView) findViewById(R.id.btn_rightbtn_text);
				textViewRight.setText(commentCount + "条评论   ");
				break;
			case 204:// 【软键盘显示/隐藏】
				// The root layout grew or kept its height; the panel is hidden if it is still
				// open.
				int inputSize = msg.getData().getInt("size");
				if (inputSize == BIGGER && commentInnerLayout.getVisibility() == View.VISIBLE) {
					commentInnerLayout.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

// 【主要程序】
	// 【处理基本事件】
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs once per instance: decides the target page from the Intent, builds the session URL,
		// loads it and wires the page helpers. With no network it returns to login and finishes,
		// skipping all setup.
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// 【删除过期附件】
		deleteAttachFile();

		_Instance = this;

		// 【处理LoginActiviy跳转，关闭登陆前页面】
		try {
			// If already logged in, the login screen underneath is finished; any Throwable here is
			// ignored so startup goes on.
			SharedPreferences preferencesInner = getSharedPreferences(
					"logininfo", Activity.MODE_PRIVATE);
			boolean isLoginInInner = preferencesInner.getBoolean("isloginin",
					false);
			if (isLoginInInner) {
				LoginActivity._Instance.finish();
			}
		} catch (Throwable e1) {
		}

		// 【检查是否有网】
		NetWorkService netWorkService = new NetWorkService();
		if (!netWorkService.isNetEnable(this)) {
			netWorkService.logoutToLoginAndShowMessage(this);
			this.finish();
		} else {
			// 【标题区域】
			ImageView imageViewTitleBg = (ImageView) findViewById(R.id.title_bg);
			imageViewTitleBg
					.setBackgroundDrawable(this
							.getResources()
							.getDrawable(
									ImageService.GetImageIDByName("title_bg",
											this)));
			tTitleView = (TextView) findViewById(R.id.title_text);

			// 【评论区域】
			commentInnerLayout = (RelativeLayout) findViewById(R.id.commentInnerLayout);

			Intent intent = this.getIntent();
			// Default target is the home list, replaced below by the url extra or extended for
			// notifications.
			htmlUrl = getString(R.string.url_homelist);
			// 【从Intent对象中取出网址】
			String url = intent.getStringExtra("url");

			// 【获取登陆用户信息】
			SharedPreferences preferences = getSharedPreferences("logininfo",
					Activity.MODE_PRIVATE);
			boolean isLoginIn = preferences.getBoolean("isloginin", false);
			String userid = preferences.getString("userid", "");
			String userName = preferences.getString("username", "");
			String userPassword = preferences.getString("userpwd", "");
			// 【获取服务器IP地址】
			String serverip = preferences.getString("serverip", "");
			if (!serverip.equals("") && serverip.toLowerCase().indexOf("http") < 0) {
				MobileDateService.ServiceIP = "http://" + serverip;
			} else {
				MobileDateService.ServiceIP = serverip;
			}

			String loginid = LoginActivity.LoginUser.getLoginid();
			LoginActivity.LoginUser.setLoginid(loginid);
			// The stored user id is put on the shared LoginUser, which other screens read.
			LoginActivity.LoginUser.setUserid(userid);

			// 【推送打开页面】
			String type = intent.getStringExtra("type");
			// Opened from a notification: log in again in the background, then stack a browse
			// instance on the document named in the extras.
			if (type != null && type.toLowerCase().equals("notification")) {
				// 【获取注册信息】
				SharedPreferences preferencesRegist = getSharedPreferences(
						"custom_regist_info", Activity.MODE_PRIVATE);
				String appid = preferencesRegist.getString("appid", "");
				String deviceType = preferencesRegist.getString("devicetype",
						"");
				String idloginid = preferencesRegist.getString("loginid", "");

				// 【检查网络和登陆信息校验】
				if (!netWorkService.isNetEnable(this) || !isLoginIn) {
					// Without network or a saved login, go to the login screen and return, so
					// nothing else in onCreate runs.
					netWorkService.logoutToLoginWithoutCheck(this);
					this.finish();
					return;
				} else {
					// The check runs while onCreate continues, so the page starts loading and is
					// closed later if the check fails. It passes only when the login reply says
					// "ok" and CheckLoginID returns 1 or 4; any exception counts as a failure.
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean isPassCheck = false;
							try {
								String servicePath = MobileDateService.ServiceIP
										+ getString(R.string.url_service);
								String loginServicePath = servicePath
										+ "?handlertype=date_login";
								MobileDateService mobileDateService = new MobileDateService();
								HashMap<String, Object> loginInfo = mobileDateService
										.GetLoginResult(loginServicePath,
												userName, userPassword, appid,
												deviceType, null);
								String isLogin = loginInfo.get("IsLogin")
										.toString();
								if (isLogin.toLowerCase().equals("ok")) {
									String checkLoginIDUrl = servicePath
											+ "?handlertype=date_checkloginid"
											+ "&appID=" + appid + "&userid="
											+ userid + "&loginid="
											+ idloginid;
									int checkResult = new MobileDateService()
											.CheckLoginID(checkLoginIDUrl);
									if (checkResult == 1 || checkResult == 4) {
										isPassCheck = true;
									}
								}
							} catch (Throwable e) {
							}
							if (!isPassCheck) {
								NetWorkService netWorkService = new NetWorkService();
								netWorkService.logoutToLogin(MainActivity.this);
								MainActivity.this.finish();
							}
						}
					}).start();
				}

				String id = intent.getStringExtra("id");
				// id + "" turns a missing id into the string "null" instead of passing null to
				// remove.
				if (NotificationService.list != null) {
					NotificationService.list.remove(id + "");
				}

				notificationWebPartID = intent.getStringExtra("webpartid");
				String notificationWebPartName = intent
						.getStringExtra("webpartname");
				String notificationWebIlID = intent.getStringExtra("ilid");
				String notificationDcID = intent.getStringExtra("dcid");
				String notificationIsShowComment = intent
						.getStringExtra("isshowcomment");
				String notificationIsAllowComment = intent
						.getStringExtra("isallowcomment");
				String notificationCommentCount = intent
						.getStringExtra("commentcount");
				// Home list URL gets the notification's web part, so the list behind the browse
				// page matches it.
				htmlUrl += "&webPartId=" + notificationWebPartID;
				isFromNotify = 1;
				String encodedNotificationWebPartName = "";
				// The title is GB2312-encoded to match the page encoding; if encoding fails, a
				// missing name included, the title stays empty.
				try {
					encodedNotificationWebPartName = URLEncoder.encode(
							notificationWebPartName, "GB2312");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Browse URL template whose $$DC_Title$$ placeholder is replaced by the encoded
				// title.
				String notificationNewUrl = getString(R.string.url_browser)
						+ "?title=$$DC_Title$$&ExCondition=1=1&ILID="
						+ notificationWebIlID + "&dcid=" + notificationDcID;
				notificationNewUrl = notificationNewUrl.replace(
						"$$DC_Title$$", encodedNotificationWebPartName);
				// This instance stays as the home list underneath, and the new one opens in browse
				// mode with the comment settings from the notification.
				Intent newMainActivity = new Intent(this, MainActivity.class);
				newMainActivity.putExtra("url", notificationNewUrl);
				newMainActivity.putExtra("tag", "browse");
				newMainActivity.putExtra("dcid", notificationDcID);
				newMainActivity
						.putExtra("webpartname", notificationWebPartName);
				newMainActivity.putExtra("isshowcomment",
						notificationIsShowComment);
				newMainActivity.putExtra("isallowcomment",
						notificationIsAllowComment);
				newMainActivity.putExtra("commentcount",
						notificationCommentCount);
				this.startActivity(newMainActivity);
			} else // 【根据跳转方式打开页面】
			{
				// A url extra marks a page opened from another instance, which also supplies mode,
				// document and comment data.
				if (url != null) {
					strTag = intent.getStringExtra("tag");
					strDcid = intent.getStringExtra("dcid");
					strWebPartName = intent.getStringExtra("webpartname");
					isShowComment = intent.getStringExtra("isshowcomment");
					isAllowComment = intent.getStringExtra("isallowcomment");
					commentCount = intent.getStringExtra("commentcount");
					htmlUrl = url;
				} else {
					// 【启动消息服务】
					Intent intentNotify = new Intent(this,
							NotificationService.class);
					// Only the root launch, with no url extra, starts the notification service and
					// clears the notification posted under id 1.
					this.startService(intentNotify);
					// 【清除消息提醒】
					NotificationManager nm = (NotificationManager) this
							.getSystemService(Activity.NOTIFICATION_SERVICE);
					nm.cancel(1);
				}
			}

			// 【自定义皮肤】
			SharedPreferences preferencesCustom = getSharedPreferences(
					"custom_soft_parameter", Activity.MODE_PRIVATE);
			// The theme comes from the user's saved settings, falling back to the resource
			// default.
			String theme = preferencesCustom.getString("soft_theme",
					getString(R.string.soft_theme));
			setSessionUrl = getString(R.string.url_setsession);
			// The real target is URL-encoded into the targeturl parameter of the set-session page,
			// alongside theme, login id and user id.
			htmlUrl = MobileDateService.ServiceIP + setSessionUrl
					+ "?mobiletheme=" + theme + "&loginid=" + loginid
					+ "&userid=" + userid + "&targeturl="
					+ URLEncoder.encode(htmlUrl);

			// 【WebView配置】
			webView = (WebView) findViewById(R.id.webview);
			webView.loadUrl(htmlUrl);

			// 【下载文件进度显示】
			linerLayoutDownLoad = (LinearLayout) findViewById(R.id.linerDownLoadProgressBar);
			downloadbar = (ProgressBar) findViewById(R.id.downloadbar);
			resultView = (TextView) findViewById(R.id.download_result);
			// Hidden at start, so the busy check in DownLoadFile lets the first download through.
			linerLayoutDownLoad.setVisibility(View.GONE);

			setWebViewConfig();

			// 【检查是否需要更新并检查是否需要下载】
			if (strTag.equals("main")) {
				// Only the main page checks for updates, so opening browse or comment pages does
				// not ask again.
				checkNewSoftVersion();
			}

			// 【处理评论选择窗口】
			setCommentView();
		}
	}

	@Override
	protected void onResume() {
		// Runs each time the instance comes to the front: resets the two-press exit and sets both
		// title-bar buttons for the current mode. On browse pages it also refreshes the comment
		// count, and it finishes the notification focus step.
		super.onResume();

		// 【处理标题栏按钮】
		isCanLogout = false;
		super.CheckUserCouldLogin();
		Button leftBtn = (Button) findViewById(R.id.btn_leftbtn);
		leftBtn.setVisibility(View.VISIBLE);
		// Main page: left button reloads the page. Browse and comment: it acts like the back key.
		if (strTag.equals("main")) {
			leftBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_refresh));
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webView.reload();
				}
			});
		} else if (strTag.equals("browse") || strTag.equals("comment")) {
			leftBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_back));
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		if (!strWebPartName.equals("")) {
			tTitleView.setText(strWebPartName);
		}
		Button rightBtn = (Button) findViewById(R.id.btn_rightbtn);
		rightBtn.setVisibility(View.VISIBLE);
		// Right button: settings screen on main; comment count and comment list on browse when
		// isShowComment is "1"; hidden in every other case.
		if (strTag.equals("main")) {
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent setActivity = new Intent(
							MainActivity.this, SoftParameterSetActivity.class);
					MainActivity.this.startActivity(setActivity);
				}
			});
		} else if (strTag.equals("browse")) {
			if (!isShowComment.equals("1")) {
				rightBtn.setVisibility(View.GONE);
			} else {
				rightBtn.setWidth(calCommentLength());
				rightBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.cmomenttop));
				TextView textViewRight = (TextView) findViewById(R.id.btn_rightbtn_text);
				textViewRight.setText(commentCount + "条评论   ");
				// Asks the page for a fresh count only if it defines GetCommentCount; the answer
				// comes back through AfterGetCommentCount as message 203.
				webView.loadUrl("javascript:"
						+ "if(typeof(window.GetCommentCount)=='function'){"
						+ "GetCommentCount();" + "}");
				rightBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						redirectToCommentListPage();
					}
				});
			}
		} else {
			rightBtn.setVisibility(View.GONE);
		}

		// See isFromNotify: the focus script runs on the second resume after a notification
		// launch, and only when a web part id was given.
		if (isFromNotify != 0) {
			if (isFromNotify == 2) {
				if (!notificationWebPartID.equals("")) {
					webView.loadUrl("javascript:setFocus('"
							+ notificationWebPartID + "');"
							+ "setSubPageByWebPartId('"
							+ notificationWebPartID + "');");
					isFromNotify = 0;
				}
			} else {
				isFromNotify += 1;
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewConfig() {
		// Enables JavaScript and file access, sets look and GB2312 text encoding, then installs
		// the navigation, dialog, bridge and download handlers.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setBackgroundColor(Color.argb(255, 231, 227, 231));
		webView.requestFocus();
		webView.setPadding(0, 0, 0, 0);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// 【基本配置】
		webView.getSettings().setDefaultTextEncodingName("GB2312");

		webView.setWebViewClient(new WebViewClient() {
			// 覆盖shouldOverrideUrlLoading 方法：服务器的网页在本页打开，其他网址交给系统，不接触AndroidOpe
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String host = Uri.parse(url).getHost();
				if (host == null || !host.equalsIgnoreCase(Uri.parse(MobileDateService.ServiceIP).getHost())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				// Same-server links load in this WebView, so navigation stays inside the activity.
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			// WebView接收SSL证书错误时交由系统默认处理（取消访问）
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Loading bar is shown at each page start and hidden in onPageFinished.
				findViewById(R.id.linerProgressBar).setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Zoom controls only for print views; indexOf > 0 requires the marker after the
				// first character, which always holds for a full URL.
				if (url.indexOf("&showtype=print") > 0) {
					webView.getSettings().setBuiltInZoomControls(true);
				} else {
					webView.getSettings().setBuiltInZoomControls(false);
				}
				findViewById(R.id.linerProgressBar).setVisibility(View.GONE);
			}

			// 该方法传回了错误码,根据错误类型可以进行不同的错误分类处理
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Shows the WebView error code and description, for example "-2/..." for a failed
				// lookup.
				Toast.makeText(
						MainActivity.this,
						errorCode + "/" + description,
						Toast.LENGTH_LONG).show();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			// 获得网页的加载进度并显示
			public void onProgressChanged(WebView view, int newProgress) {
				// Activity.setProgress uses a 0 to 10000 scale, so 50 % becomes 5000; at 100 the
				// title returns to the app name.
				MainActivity.this.setTitle("页面加载中，请稍候..." + newProgress + "%");
				MainActivity.this.setProgress(newProgress * 100);
				if (newProgress == 100) {
					MainActivity.this.setTitle(R.string.app_name);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				MainActivity.this.setTitle(title);
				super.onReceivedTitle(view, title);
			}

			/**
			 * 用原生对话框显示网页的Javascript警告框
			 */
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				// Non-cancelable, so the page's alert is always finished by OK calling confirm;
				// returning true tells the WebView the dialog is handled.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle(R.string.alert_title);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}

			/*
			 * 通知应用程序和用户出现一个带有两个按钮的Javascript或HTML确认对话框
			 */
			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// Non-cancelable with OK and a neutral Cancel button, so the page's confirm always
				// gets confirm or cancel and its script can continue.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle("带选择的对话框");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();// 处理具体操作逻辑
							}
						});

				builder.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();

				return true;
			}

		});
		// Page scripts reach JavaContactPlugin under the name AndroidOpe.
		webView.addJavascriptInterface(new JavaContactPlugin(), "AndroidOpe");
		webView.setDownloadListener(new MyWebViewDownLoadListener());
	}

	// 【实现下载功能】
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads started by the WebView itself are handed to another app; in-app attachment
			// downloads go through DownLoadFile instead.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Main page: two presses to exit. Browse and comment pages ask the page whether it can go
		// back, passing the list URL; the page answers through CheckIsCanGoBackForAndroid, and
		// pages without that function just run history.back().
		if (strTag.equals("main")) {
			if (isCanLogout) {
				finish();
			} else {
				isCanLogout = true;
				// 【提示两次退出】
				Toast.makeText(MainActivity.this, R.string.exit_message,
						Toast.LENGTH_SHORT).show();
			}
		} else if (strTag.equals("browse")) {
			isCanGoBack = false;
			webView.loadUrl("javascript:"
					+ "if(window.checkIsCanGoBackForAndroid){"
					+ "checkIsCanGoBackForAndroid(\""
					+ getString(R.string.url_browser) + "\");"
					+ "}else{history.back();}");
		} else if (strTag.equals("comment")) {
			isCanGoBack = false;
			webView.loadUrl("javascript:"
					+ "if(window.checkIsCanGoBackForAndroid){"
					+ "checkIsCanGoBackForAndroid(\""
					+ getString(R.string.url_commentlist) + "\");"
					+ "}else{history.back();}");
		}
	}

	// 【供网页JS调用的接口】
	public class JavaContactPlugin {
		public String GetUseMode() {
			// Fixed mode string reported to page scripts.
			return "cs";
		}

		public String GetAppID() {
			return getString(R.string.app_id);
		}

		public String GetAppVersion() {
			// Version code of the package named by app_identifier, returned as text; "0" when that
			// package is not found.
			int versionCode = 0;
			try {
				String identifier = getString(R.string.app_identifier);
				versionCode = getPackageManager().getPackageInfo(identifier, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
			return String.valueOf(versionCode);
		}

		public void OpenUrlInNewActivity(String newUrl, String webPartName,
				String dcid, String isShowComment, String isAllowComment,
				String commentCount, String otherPara) {

			// The title is GB2312-encoded into $$DC_Title$$; each call stacks a new browse
			// instance, which back pops later.
			String encodedWebPartName = "";
			try {
				encodedWebPartName = URLEncoder.encode(webPartName, "GB2312");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String s = newUrl.replace("$$DC_Title$$", encodedWebPartName);
			Intent newMainActivity = new Intent(MainActivity.this,
					MainActivity.class);
			newMainActivity.putExtra("url", s);
			newMainActivity.putExtra("tag", "browse");
			newMainActivity.putExtra("dcid", dcid);
			newMainActivity.putExtra("webpartname", webPartName);
			newMainActivity.putExtra("isshowcomment", isShowComment);
			newMainActivity.putExtra("isallowcomment", isAllowComment);
			newMainActivity.putExtra("commentcount", commentCount);
			MainActivity.this.startActivity(newMainActivity);
		}

		public String DownLoadFile(final String uploadMode, final String afiid,
				String filename, String downloadUrl) {

			// 【检查是否已有文件下载】
			LinearLayout linerLayout = (LinearLayout) findViewById(R.id.linerDownLoadProgressBar);
			int visibility = linerLayout.getVisibility();
			if (visibility != View.VISIBLE) {
				// 【初始化下载信息】
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);

				// 【创建文件保存路径】
				File savePath;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// Saves to external storage when it is mounted, otherwise to the app files
					// directory.
					savePath = new File("/sdcard/leading/files/");
				} else {
					savePath = new File(MainActivity.this.getFilesDir()
							.toString() + "/");
				}
				// 判断文件名是否已存在，如果存在保存文件为xxxx-1.xxx
				int indexName = 1;
				String diskFilename = filename;
				while (true) {
					File fileCheck = new File(savePath, diskFilename);
					if (!fileCheck.exists()) {
						break;
					} else {
						// 没有扩展名时整个文件名后加序号
						int dot = filename.lastIndexOf(".") < 0 ? filename.length() : filename.lastIndexOf(".");
						String onlyName = filename.substring(0, dot);
						String expandName = filename.substring(dot);
						diskFilename = onlyName + "-" + indexName
								+ expandName;
						indexName++;
					}
				}
				final String diskFilenameResult = diskFilename;
				final File savePathResult = savePath;
				// 【建立多线程下载文件】
				final String path = MobileDateService.ServiceIP
						+ downloadUrl;

				// Cleared before the worker starts, so a flag left from an earlier download does
				// not affect this one.
				isStopDownLoadThread = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String pathResult = path
									.replace("{uploadmode}", uploadMode)
									.replace("{afiid}", afiid);
							FileDownloader loader = new FileDownloader(
									MainActivity.this, pathResult,
									savePathResult, diskFilenameResult, 1);
							downloadbar.setMax(loader.getFileSize());// 设置进度条的最大刻度为文件的长度
							loader.download(new DownloadProgressListener() {
								@Override
								public void onDownloadSize(int size) {// 实时获知文件已经下载的数据长度
									Message msg = new Message();
									msg.what = 1;
									msg.getData().putString(
											"filepath",
											savePathResult.getPath() + "/"
													+ diskFilenameResult);
									msg.getData().putInt("size", size);
									mHandler.sendMessage(msg);// 发送消息
								}
							});

						} catch (Exception e) {
							// 文件下载出错尝试使用另一个协议下载
							try {
								// Fallback swaps the protocol: "http" becomes "ftp", anything else
								// becomes "http"; a second failure posts -1.
								String uploadModeNew = "http".equals(uploadMode) ? "ftp"
										: "http";
								String pathResult = path.replace(
										"{uploadmode}", uploadModeNew).replace(
										"{afiid}", afiid);
								FileDownloader loader = new FileDownloader(
										MainActivity.this, pathResult,
										savePathResult, diskFilenameResult, 1);
								downloadbar.setMax(loader.getFileSize());// 设置进度条的最大刻度为文件的长度
								loader.download(new DownloadProgressListener() {
									@Override
									public void onDownloadSize(int size) {// 实时获知文件已经下载的数据长度
										Message msg = new Message();
										msg.what = 1;
										msg.getData().putString(
												"filepath",
												savePathResult.getPath() + "/"
														+ diskFilenameResult);
										msg.getData().putInt("size", size);
										mHandler.sendMessage(msg);// 发送消息
									}
								});

							} catch (Exception e1) {
								// 文件下载错误，发送消息停止线程
								Message msg = new Message();
								msg.what = -1;
								mHandler.sendMessage(msg);
							}
						}
					}
				}).start();
			}
			// Always returns an empty string; progress and results arrive through mHandler.
			return "";
		}

		public void CheckIsCanGoBackForAndroid(final boolean clientIsCanGoBack) {
			// 网页在自己的线程中调用，界面操作交给主线程
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isCanGoBack = clientIsCanGoBack;
					if (isCanGoBack) {
						webView.loadUrl("javascript:backForAndroid()");
						linerLayoutDownLoad.setVisibility(View.GONE);
						isStopDownLoadThread = true;
					} else {
						MainActivity.this.finish();
					}
				}
			});
		}

		public void SetToolBarTitle(String title) {
			// Title text goes through message 12, so the change happens on the main thread.
			Message msg = new Message();
			msg.what = 12;
			msg.getData().putString("title", title);
			mHandler.sendMessage(msg);
		}

		public void AfterPostComment(String result, String strTag) {
			// Result "1" clears and hides the input (202), and on a browse page also opens the
			// comment list; any other result shows the failure dialog (201). strTag here is the
			// mode sent by the page.
			if (result.equals("1")) {
				Message msg = new Message();
				msg.what = 202;
				mHandler.sendMessage(msg);
				if (strTag.equals("browse")) {
					redirectToCommentListPage();
				}
			} else {
				Message msg = new Message();
				msg.what = 201;
				mHandler.sendMessage(msg);

			}
		}

		public void AfterGetCommentCount(String commentCount) {
			// Passes the page's count to message 203, which updates the field, the button width
			// and the label.
			Message msg = new Message();
			msg.what = 203;
			msg.getData().putString("commentcount", commentCount);
			mHandler.sendMessage(msg);
		}
	}

	// 【设置评论框显示处理事件】
	public void setCommentView() {
		// Shows the comment bar only when isAllowComment is "1", and wires input checking, open,
		// cancel, background tap, submit and keyboard resize handling.
		FrameLayout commentArea = (FrameLayout) findViewById(R.id.commentArea);
		final EditText commentEdit = (EditText) findViewById(R.id.commentEditText);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		final Button btnOK = (Button) findViewById(R.id.commentBtnOK);
		if (isAllowComment.equals("1")) {
			commentArea.setVisibility(View.VISIBLE);
		} else {
			commentArea.setVisibility(View.GONE);
		}

		// 【监听是否有字符输入】
		commentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text that is empty after trimming and removing spaces dims OK to alpha 50 of 255
				// and disables it; anything else sets alpha 200 and enables it.
				String checkStr = commentEdit.getText().toString().trim()
						.replace(" ", "").replace(" ", "");
				Button btnOKChange = (Button) findViewById(R.id.commentBtnOK);
				btnOKChange.setEnabled(false);
				btnOKChange.setEnabled(true);
				if (checkStr.equals("")) {
					btnOKChange.getBackground().setAlpha(50);
					btnOKChange.setEnabled(false);
				} else {
					btnOKChange.getBackground().setAlpha(200);
					btnOKChange.setEnabled(true);
				}
			}
		});

		// 【展开输入评论框】
		ImageButton btnForComment = (ImageButton) findViewById(R.id.btnForComment);
		btnForComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggleSoftInput flips the keyboard, so it opens here when hidden.
				commentInnerLayout.setVisibility(View.VISIBLE);// 显示
				commentEdit.requestFocus();
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);// 显示键盘
			}
		});

		// 【取消输入评论框】
		Button btnCancle = (Button) findViewById(R.id.commentBtnCancle);
		btnCancle.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btmclose));
		btnCancle.getBackground().setAlpha(200);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commentInnerLayout.setVisibility(View.GONE);// 隐藏
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏键盘
			}
		});

		// 【隐藏输入评论框】
		Button btnBg = (Button) findViewById(R.id.btnCommentBg);
		// Tapping the backdrop behind the panel closes it the same way as cancel.
		btnBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commentInnerLayout.setVisibility(View.GONE);// 隐藏
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏键盘
			}
		});

		// 【提交输入评论框】
		btnOK.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btmok));
		// OK starts dimmed, matching the empty-text state the watcher sets.
		btnOK.getBackground().setAlpha(50);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String commentContent = commentEdit.getText().toString()
						.trim();

				String checkStr = commentContent.replace(" ", "").replace(" ",
						"");
				if (!checkStr.equals("")) {
					// 【每个中文字符计数为2个，包括符号】
					if (checkStr.replaceAll("[^\\x00-\\xff]", "**").length() > 500) {

						AlertDialog.Builder builderFail = new AlertDialog.Builder(
								MainActivity.this);
						builderFail.setTitle(R.string.alert_title);
						builderFail.setMessage(R.string.coment_character);
						builderFail.setPositiveButton(R.string.alert_sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builderFail.setCancelable(false);
						builderFail.create();
						builderFail.show();
					} else {
						// 转义反斜杠和单引号，避免破坏JS字符串
						commentContent = commentContent.replace("\\", "\\\\")
								.replace("'", "\\'").replace(" ", "&nbsp;")
								.replace(" ", "&nbsp;").replace("\n", "<br />");
						webView.loadUrl("javascript:PostCommentContent('"
								+ commentContent + "','" + strTag + "');");
					}
				}
			}
		});

		// 【监听键盘显示】
		ResizeLayout layout = (ResizeLayout) findViewById(R.id.root_layout);
		// Height shrinking gives SMALLER; growth or equal height gives BIGGER, which message 204
		// uses to hide an open panel.
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// 高度变小表示软键盘弹出
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
				}

				Message msg = new Message();
				msg.what = 204;
				msg.getData().putInt("size", change);
				mHandler.sendMessage(msg);
			}
		});

	}

	// 【根据Tag传递不同参数】
	public void redirectToCommentListPage() {
		try {
			URLEncoder.encode(strWebPartName, "GB2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Opens a comment-mode instance for strDcid, carrying the same title and comment settings
		// so its title bar and comment box match.
		String commentListUrl = getString(R.string.url_commentlist)
				+ "&dcid=" + strDcid;
		Intent newMainActivity = new Intent(this, MainActivity.class);
		newMainActivity.putExtra("url", commentListUrl);
		newMainActivity.putExtra("tag", "comment");
		newMainActivity.putExtra("dcid", strDcid);
		newMainActivity.putExtra("webpartname", strWebPartName);
		newMainActivity.putExtra("isshowcomment", isShowComment);
		newMainActivity.putExtra("isallowcomment", isAllowComment);
		newMainActivity.putExtra("commentcount", commentCount);
		startActivity(newMainActivity);
	}

	// 【根据评论数量计算宽度】
	public int calCommentLength() {
		// 13 per digit plus 90: a count of "12" gives 2 * 13 + 90 = 116.
		int rightWidth = commentCount.length() * 13 + 90;
		return rightWidth;
	}

	// ////////////////////以下为检查是否需要更新并检查是否需要下载////////////////////
	private void checkNewSoftVersion() {
		// Off the main thread: if the server is reachable and checkNeedUpdate finds a newer
		// version, DOWN_ISUPDATE opens the dialog on the main thread; exceptions are logged and
		// the check ends.
		new Thread(new Runnable() {
			public void run() {
				try {
					// 【检查是否需要有网】
					NetWorkService netWorkService = new NetWorkService();
					if (netWorkService.isConnectWithSite(MainActivity.this,
							MobileDateService.ServiceIP)) {
						if (checkNeedUpdate()) {
							// 发送更新信息
							mHandler.sendEmptyMessage(DOWN_ISUPDATE);
						}
					}
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

			public boolean checkNeedUpdate() throws Throwable {
				String path = MobileDateService.ServiceIP
						+ getString(R.string.url_softupdate);
				MobileDateService mobileDateService = new MobileDateService();
				// The reply map must hold "version", "url", "newfunction" and "name"; a missing
				// key throws and ends the check through the catch in run.
				HashMap<String, Object> map = mobileDateService.GetResult(path,
						2);
				int oldVersion = getVersionCode(MainActivity.this);
				int serverVersion = Integer.parseInt(map.get("version")
						.toString());
				// Only a strictly higher server number updates: installed 5 with server 6 updates,
				// server 5 does not.
				if (serverVersion > oldVersion) {
					apkUrl = MobileDateService.ServiceIP
							+ map.get("url").toString();
					newFunction = map.get("newfunction").toString();

					// 创建文件保存路径
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// The trailing slash matters because the APK path is savePath +
						// saveFileName.
						savePath = "/sdcard/leading/files/";
						isSDCard = true;
					} else {
						savePath = MainActivity.this.getFilesDir().toString()
								+ "/";
					}
					saveFileName = map.get("name").toString();
					return true;
				}
				return false;
			}

			private int getVersionCode(Context context) {
				// Same lookup as GetAppVersion, with 0 when the package is not found.
				int versionCode = 0;
				try {
					String identifier = getString(R.string.app_identifier);
					versionCode = context.getPackageManager().getPackageInfo(
							identifier, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, e.getMessage());
				}
				return versionCode;
			}
		}).start();
	}

	public void downloadApk() {
		// Must follow checkNeedUpdate, which sets apkUrl and the save fields, and the dialog
		// setup, which sets mProgress.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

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
				// Creates the save directory on first use.
				if (!file.exists()) {
					file.mkdirs();
				}
				String apkFile = savePath + saveFileName;
				FileOutputStream fos;
				if (isSDCard) {
					File ApkFile = new File(apkFile);
					// 编辑APK在硬盘中路径
					fos = new FileOutputStream(ApkFile);
				} else {
					// 创建一个新的文件 SDCard没有挂载的时候调用的方法，安装程序只需读取
					fos = openFileOutput(saveFileName, Context.MODE_WORLD_READABLE);
				}
				int count = 0;
				byte[] buf = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					// 更新进度
					progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						// 下载完成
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

	private void installApk() {
		File apkfile = new File(savePath + saveFileName);
		if (!apkfile.exists()) {
			return;
		}

		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);

		// 【保存安装包路径】
		SharedPreferences preferences = getSharedPreferences("logininfo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The package path is saved under "packagepath" in the login preferences.
		editor.putString("packagepath", savePath + saveFileName);// 安装包路径
		editor.commit();
	}

	private void deleteAttachFile() {
		// Background cleanup of the save directory. It writes the same savePath and isSDCard that
		// checkNeedUpdate sets, deletes only files with an extension other than "aa" or "apk", and
		// skips files with no extension or a trailing dot. Any error ends the pass silently.
		new Thread(new Runnable() {
			public void run() {
				try {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						savePath = "/sdcard/leading/files/";
						isSDCard = true;
					} else {
						savePath = MainActivity.this.getFilesDir().toString()
								+ "/";
					}

					File file = new File(savePath);
					File[] fileArray = file.listFiles();
					Date curDate = new Date(System.currentTimeMillis());
					// 【删除文件】
					for (File f : fileArray) {
						if (f.isFile()) {
							try {
								String fileName = f.getName();
								int dot = fileName.lastIndexOf(".");
								if ((dot > -1) && (dot < (fileName.length() - 1))) {
									String extendFileName = fileName
											.substring(dot + 1);
									if (extendFileName.equals("aa")
											|| extendFileName.equals("apk")) {
										continue;
									}
								} else {
									continue;
								}

								Date fileCreateDate = new Date(
										f.lastModified());
								long difFileCreate = curDate.getTime()
										- fileCreateDate.getTime();
								// Whole days by integer division: 5.9 days gives 5 and the file is
								// kept, while 6 days gives 6 and it is deleted.
								if ((difFileCreate / (1000 * 60 * 60 * 24)) > 5) {
									f.delete();
								}
							} catch (Exception e) {
							}
						}
					}

				} catch (Exception e) {
				}
			}
		}).start();
	}

}

/*
 * Shows the login screen and runs the login flow. onCreate either goes straight to MainActivity,
 * for a user who is logged in with the network available, or builds the form from the saved
 * "logininfo" preferences. It may start login() automatically. login() runs the server check,
 * credential check and device-ID check on a worker thread. Errors come back through the handler as
 * alert dialogs. The outcome is saved to the preferences and to the static LoginUser, followed by
 * either MainActivity or RegistActivity. The server address is shared with other screens through
 * the static MobileDateService.ServiceIP.
 */
package com.obrobex.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.obrobex.domain.User;
import com.obrobex.service.ImageService;
import com.obrobex.service.MobileDateService;
import com.obrobex.service.NetWorkService;
import com.obrobex.service.RegistService;

import java.util.HashMap;

public class LoginActivity extends Activity {

    //使用静态变量引用当前activity
    public static LoginActivity _Instance = null;
    /**
     * The start mode passed to setLoginInfo. Launching with the extra mode "reload" selects
     * START_LOGOUT, which setLoginInfo has no case for, so the form is filled but no automatic
     * login happens.
     */
    public static final int START_APP = 1;
    public static final int START_LOGOUT = 2;
    public static final int START_NOTIFICATION = 3;
    /**
     * Gets its login ID and user ID only after both the credential check and the device check
     * pass.
     */
    public static User LoginUser = new User();

    private EditTextWithDel serverEdit;
    private EditTextWithDel userNameEdit;
    private EditTextWithDel userPwdEdit;
    private CheckBox cbAutoLogin;
    private ProgressDialog progressDialog;

    private ImageView imageServerSet;

    /**
     * When true, login() shows a progress dialog, and each exit path of the worker thread
     * dismisses it before reporting.
     */
    private boolean isUseProgress = true;
    private boolean isAutoLogin = false;

    //处理线程返回消息
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            AlertDialog.Builder ad = new AlertDialog.Builder(LoginActivity.this);
            ad.setTitle(R.string.alert_title);
            ad.setMessage(msg.getData().getString("message"));
            ad.setPositiveButton(R.string.alert_sure,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                        }
                    });

            ad.setCancelable(false);
            ad.create();
            ad.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences sp = getSharedPreferences("logininfo", Context.MODE_PRIVATE);
        String server = sp.getString("serverip", "");
        //默认勾选自动登录
        SharedPreferences.Editor editor = sp.edit();
        // Writes back the stored value, or true if none is stored, so auto-login defaults to
        // checked on first run and keeps the user's later choice.
        editor.putBoolean("cbautologin", sp.getBoolean("cbautologin", true));
        editor.commit();

        if (server.equals("")) {
            this.setContentView(R.layout.login_showserver);
        } else {
            this.setContentView(R.layout.login_hideserver);
        }
        //读取登录界面
        this.setContentView(R.layout.login_universal);

        //赋值
        LoginActivity._Instance = LoginActivity.this;
        // A logged-in user with a working network skips the form entirely. With no network the
        // form is built instead, and setLoginInfo may then call login(), which shows the
        // no-network dialog.
        boolean loginstatus = sp.getBoolean("isloginin", false);
        NetWorkService isNet = new NetWorkService();
        if (loginstatus && isNet.isNetEnable(LoginActivity.this)) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            LoginActivity.this.startActivity(intent);
            LoginActivity.this.finish();
        } else {
            //界面集合
            serverEdit = (EditTextWithDel) findViewById(R.id.login_service);
            userNameEdit = (EditTextWithDel) findViewById(R.id.login_username_edit);
            userPwdEdit = (EditTextWithDel) findViewById(R.id.login_password_edit);
            cbAutoLogin = (CheckBox) findViewById(R.id.login_autologin);
            imageServerSet = (ImageView) findViewById(R.id.btn_img_serverset);

            //设置背景图
            ScrollView scroll = (ScrollView) findViewById(R.id.login_scrollview);
            Drawable drawable = getResources().getDrawable(ImageService.GetImageIDByName("login_bg", this));
            scroll.setBackgroundDrawable(drawable);

            //设置logo图标
            ImageView imageViewLogo = (ImageView) findViewById(R.id.login_logoImg);
            Drawable drawableLogo = getResources().getDrawable(ImageService.GetImageIDByName("login_logo", this));
            imageViewLogo.setBackgroundDrawable(drawableLogo);

            // The mode is compared ignoring case. Any value other than "reload", including a
            // missing one, is treated as a normal app start.
            String mode = this.getIntent().getStringExtra("mode");
            if (mode != null && mode.toLowerCase().equals("reload")) {
                this.setLoginInfo(START_LOGOUT);
            } else {
                this.setLoginInfo(START_APP);
            }

            Button loginButton = (Button) findViewById(R.id.btn_login);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    login();
                }
            });

            imageServerSet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog edits a copy of the server text. The field changes only when the
                    // user confirms, and cancel leaves it as it was.
                    final EditText edt = new EditText(LoginActivity.this);
                    edt.setSingleLine(true);
                    edt.setText(serverEdit.getText().toString());
                    AlertDialog.Builder ad = new AlertDialog.Builder(LoginActivity.this);
                    ad.setTitle("服务器");
                    ad.setView(edt);
                    ad.setPositiveButton(LoginActivity.this.getString(R.string.alert_sure),
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    serverEdit.setText(edt.getText().toString());
                                    dialog.dismiss();
                                }
                            });

                    ad.setNegativeButton(R.string.alert_cancle,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create();
                    ad.show();
                }
            });

            // Tapping the background clears the delete icons and hides the soft keyboard.
            LinearLayout liner = (LinearLayout) findViewById(R.id.login_linearLayout);
            liner.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    hideKeyboard();
                }
            });
        }
    }

    /**
     * 登录操作
     */
    private void login() {
        // The network check runs on the UI thread before any dialog or thread starts, so with no
        // network nothing else happens.
        NetWorkService isNet = new NetWorkService();
        if (!isNet.isNetEnable(this)) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.alert_title);
            ad.setMessage(R.string.login_netconnect);
            ad.setPositiveButton(R.string.alert_sure,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                        }
                    });

            ad.setCancelable(false);
            ad.create();
            ad.show();
            return;
        }
        // The progress dialog is created on the UI thread before the worker starts, so the worker
        // can always dismiss it.
        if (isUseProgress) {
            this.progressDialog = ProgressDialog.show(
                    LoginActivity.this,
                    LoginActivity.this
                            .getString(R.string.login_status_logging_title),
                    LoginActivity.this
                            .getString(R.string.login_status_logging_in), true);
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    //服务名称
                    String service = serverEdit.getText().toString().trim();
                    if (!service.equals("") && service.toLowerCase().indexOf("http") < 0) {
                        MobileDateService.ServiceIP = "http://" + service;
                    } else {
                        MobileDateService.ServiceIP = service;
                    }
                    //网络链接验证
                    NetWorkService isNet = new NetWorkService();
                    // If the server can't be reached, an error message is posted and the thread
                    // ends without reading the credentials.
                    if (!isNet.isConnectWithSite(LoginActivity.this,
                            MobileDateService.ServiceIP)) {
                        if (isUseProgress) {
                            progressDialog.dismiss();
                        }
                        Message msg = new Message();
                        msg.getData().putString(
                                "message",
                                LoginActivity.this
                                        .getString(R.string.login_netserverconnect));
                        handler.sendMessage(msg);

                    } else {
                        //用户名
                        String username = userNameEdit.getText().toString().trim();
                        //密码
                        String password = userPwdEdit.getText().toString().trim();
                        //应用ID
                        String appid = LoginActivity.this.getString(R.string.app_id);

                        String deviceType;
                        //获取手机屏幕尺寸
                        DisplayMetrics metrics = new DisplayMetrics();
                        LoginActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        double x = metrics.widthPixels / metrics.xdpi;
                        double y = metrics.heightPixels / metrics.ydpi;
                        double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                        //判断手机或者平板
                        if (screenInches < 7) {
                            deviceType = "Phone";
                        } else {
                            deviceType = "Pad";
                        }
                        // The login call sends the bare "Phone" or "Pad". Registration and
                        // RegistActivity get this "Android_"-prefixed form instead.
                        String loginDeviceType = "Android_" + deviceType;
                        String serviceurl = MobileDateService.ServiceIP + LoginActivity.this.getString(R.string.url_service);
                        String loginserviceurl = serviceurl + "?handlertype=date_login";

                        //登录服务返回结果
                        HashMap<String, Object> loginresult = new HashMap<String, Object>();
                        boolean isRight = false;
                        //登录验证
                        try {
                            MobileDateService dateService = new MobileDateService();
                            loginresult = dateService.GetLoginResult(loginserviceurl, username, password, appid, deviceType, null);
                            // If the login call throws or returns no "IsLogin", the user sees the
                            // URL-connection error and the thread stops here. This is different
                            // from a wrong password, which is handled in the else branch below.
                            isRight = loginresult.get("IsLogin").toString().toLowerCase().equals("ok");
                        } catch (Throwable e) {
                            if (isUseProgress) {
                                progressDialog.dismiss();
                            }
                            Message msg = new Message();
                            msg.getData().putString("message", LoginActivity.this.getString(R.string.login_urlconnect));
                            handler.sendMessage(msg);
                            return;
                        }
                        //登录成功后保存信息并验证设备
                        if (isRight) {
                            // Credentials, the server text and the checkbox state are saved as
                            // soon as the login succeeds, before the device check. BaseActivity
                            // later re-authenticates with these same values.
                            SharedPreferences preferences = getSharedPreferences("logininfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("serverip", service);
                            editor.putString("userid", loginresult.get("USER_ID").toString());
                            editor.putString("username", username);
                            editor.putString("userpwd", password);
                            editor.putBoolean("cbautologin", cbAutoLogin.isChecked());
                            editor.commit();

                            //设备验证
                            try {
                                RegistService registService = new RegistService(LoginActivity.this);
                                String userid = loginresult.get("USER_ID").toString();

                                // Part 0 is the display ID and part 1, trimmed, is the login ID.
                                // If there are fewer than two parts, an exception is thrown and
                                // caught below, which shows the connection error.
                                String[] loginidStrings = registService.GetLoginTwoID().split("〨");
                                String logindisplayid = loginidStrings[0];
                                String loginid = loginidStrings[1].trim();

                                //检查用户ID
                                String checkidurl = serviceurl
                                        + "?handlertype=date_checkloginid&appID=" + appid + "&userid=" + userid + "&loginid=" + loginid;

                                int checkresult = new MobileDateService().CheckLoginID(checkidurl);

                                //验证完毕后操作进度条和返回结果
                                if (isUseProgress) {
                                    progressDialog.dismiss();
                                }

                                //跳转到主页面
                                if (checkresult == 1 || checkresult == 4) {
                                	if (checkresult == 1) {
                                		String registloginidurl = serviceurl + "?handlertype=date_registloginid";
                                		
                                		// A failed registration only shows a toast on the UI
                                		// thread. Login still continues to MainActivity.
                                		try {
                                			MobileDateService mobileDateService = new MobileDateService();
                                			mobileDateService.RegistLoginID(registloginidurl, 
                                					userid, appid, loginid, logindisplayid, "regist", loginDeviceType, null);
                                		} catch (Throwable e) {
                                			runOnUiThread(new Runnable() {
                                				public void run() {
                                					Toast.makeText(LoginActivity.this, "向服务器注册ID失败", Toast.LENGTH_LONG).show();
                                				}
                                			});
                                		}
                                	}
                                	
                                    //设置登录状态
                                    editor.putBoolean("isloginin", true);
                                    editor.commit();

                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    // The login ID comes from the login response ("LoginID"), not
                                    // from the locally split login ID.
                                    LoginActivity.LoginUser.setLoginid(loginresult.get("LoginID")
                                            .toString());
                                    LoginActivity.LoginUser.setUserid(loginresult.get("USER_ID").toString());

                                    LoginActivity.this.startActivity(intent);
                                    LoginActivity.this.finish();
                                } else if (checkresult == 2 || checkresult == 3) {
                                    Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                                    intent.putExtra("appid", appid);
                                    intent.putExtra("userid", userid);
                                    intent.putExtra("logindisplayid", logindisplayid);
                                    intent.putExtra("loginid", loginid);
                                    intent.putExtra("checkresult", checkresult);
                                    intent.putExtra("devicetype", loginDeviceType);
                                    intent.putExtra("mode", "regist");
                                    LoginActivity.this.startActivity(intent);
                                }

                                //更新注册信息
                                boolean islogincheck = checkresult == 1 ? false : true;
                                SharedPreferences.Editor registinfo = getSharedPreferences("custom_regist_info", MODE_PRIVATE).edit();
                                registinfo.putBoolean("islogincheck", islogincheck);
                                registinfo.putString("appid", appid);
                                registinfo.putString("userid", userid);
                                registinfo.putString("logindisplayid", logindisplayid);
                                registinfo.putString("loginid", loginid);
                                registinfo.putString("checkresult", checkresult + "");
                                registinfo.putString("devicetype", loginDeviceType);
                                registinfo.commit();
                            } catch (Throwable e) {
                                if (isUseProgress) {
                                    progressDialog.dismiss();
                                }
                                Message msg = new Message();
                                msg.getData().putString("message", LoginActivity.this.getString(R.string.login_urlconnect));
                                handler.sendMessage(msg);
                            }
                        } else {
                            // A rejected login also clears auto-login, so the next start won't try
                            // the same credentials again.
                            if (isUseProgress) {
                                progressDialog.dismiss();
                            }
                            //取消自动登录
                            SharedPreferences.Editor editor = getSharedPreferences("logininfo", MODE_PRIVATE).edit();
                            editor.putBoolean("cbautologin", false);
                            editor.commit();

                            Message msg = new Message();
                            msg.getData().putString("message", LoginActivity.this.getString(R.string.login_wrong));
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Throwable t) {
                    if (isUseProgress) {
                        progressDialog.dismiss();
                    }
                    Message msg = new Message();
                    msg.getData().putString("message", t.getMessage());
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Fills the form from "logininfo" and decides whether to log in without user action. It is
     * called only from onCreate, after the views are looked up.
     */
    private void setLoginInfo(int mode) {
        SharedPreferences preferences = getSharedPreferences("logininfo", MODE_PRIVATE);

        serverEdit.setText(preferences.getString("serverip", ""));
        userNameEdit.setText(preferences.getString("username", ""));
        boolean loginstatus = preferences.getBoolean("isloginin", false);
        isAutoLogin = preferences.getBoolean("cbautologin", true);
        String value = "";
        // The saved password is filled in only for a user who is logged in with auto-login on.
        // Otherwise the password field is left empty.
        if (isAutoLogin && loginstatus) {
            value = preferences.getString("userpwd", "");
        }
        userPwdEdit.setText(value);

        cbAutoLogin.setChecked(isAutoLogin);
        String serveris = preferences.getString("serverip", "");
        // With no saved server, for example on a first run, the checkbox is forced on whatever the
        // stored flag says.
        if (serveris.equals("")) {
            cbAutoLogin.setChecked(true);
        }

        //清空下拉删除按钮
        serverEdit.clearDrawable();
        userNameEdit.clearDrawable();
        userPwdEdit.clearDrawable();

        // START_APP logs in only when auto-login and the logged-in flag are both set.
        // START_NOTIFICATION needs only the logged-in flag. START_LOGOUT matches no case, so it
        // never logs in automatically.
        switch (mode) {
            case START_APP:
            //启动操作
            {
                if (isAutoLogin && loginstatus) {
                    isUseProgress = true;
                    login();
                }
            }
            break;

            case START_NOTIFICATION:
            //自动登录操作
            {
                if (loginstatus) {
                    isUseProgress = true;
                    login();
                }
            }
            break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen instead of the previous activity, and then ends the whole
        // process with System.exit.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        System.exit(0);
    }

    /**
     * Also clears the delete icons on all three fields, so the background tap resets them along
     * with the keyboard.
     */
    public void hideKeyboard() {
        //清空下拉删除按钮
        serverEdit.clearDrawable();
        userNameEdit.clearDrawable();
        userPwdEdit.clearDrawable();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameEdit.getWindowToken(), 0);
    }
}

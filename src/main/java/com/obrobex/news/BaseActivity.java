/*
 * Checks in the background that the saved login is still valid, for activities that extend this
 * one. It reads the server address and credentials from the "logininfo" preferences and puts the
 * address into the shared static MobileDateService.ServiceIP. It then checks the network and the
 * server, logs in again and verifies this device's login ID with the service. Any failure or
 * exception along the way counts as not authenticated. In that case a user marked as logged in is
 * logged out and sent back to LoginActivity in "reload" mode, and this activity is finished.
 */
package com.obrobex.news;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.obrobex.service.MobileDateService;
import com.obrobex.service.NetWorkService;
import com.obrobex.service.RegistService;

import java.util.HashMap;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {

    /**
     * 验证用户登陆是否有效
     */
    public void CheckUserCouldLogin() {
        // Runs on its own thread because the network checks and service calls below block.
        // isPassAuth starts false, so an early exit or a swallowed exception always ends in the
        // logout branch at the bottom.
        new Thread(new Runnable() {
            public void run() {
                boolean isRight = false;
                boolean isPassAuth = false;
                try {
                    //读取登录信息
                    SharedPreferences currentInfo = getSharedPreferences("logininfo", MODE_PRIVATE);
                    String serverip = currentInfo.getString("serverip", "");
                    if (!serverip.equals("") && serverip.toLowerCase().indexOf("http") < 0) {
                        MobileDateService.ServiceIP = "http://" + serverip;
                    } else {
                        MobileDateService.ServiceIP = serverip;
                    }

                    NetWorkService isNet = new NetWorkService();
                    //检查网络和服务器
                    if (isNet.isNetEnable(BaseActivity.this)) {
                        isNet = new NetWorkService();
                        if (isNet.isConnectWithSite(BaseActivity.this, MobileDateService.ServiceIP)) {
                            //获取验证参数
                            String username = currentInfo.getString("username", "");
                            String password = currentInfo.getString("userpwd", "");
                            String appid = BaseActivity.this.getString(R.string.app_id);
                            String deviceType;
                            //获取手机屏幕尺寸
                            DisplayMetrics metrics = new DisplayMetrics();
                            BaseActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // Width and height are converted to inches and combined into the
                            // diagonal. For example, 1080x1920 pixels at 440 dpi gives about 2.45
                            // and 4.36 inches, a diagonal of about 5.0, so the device counts as
                            // "Phone".
                            double x = metrics.widthPixels / metrics.xdpi;
                            double y = metrics.heightPixels / metrics.ydpi;
                            double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                            //判断手机或者平板
                            if (screenInches < 7) {
                                deviceType = "Phone";
                            } else {
                                deviceType = "Pad";
                            }
                            String serviceurl = MobileDateService.ServiceIP + BaseActivity.this.getString(R.string.url_service);

                            //登录服务路径
                            String loginserviceurl = serviceurl + "?handlertype=date_login";

                            //登录服务返回结果
                            HashMap<String, Object> loginresult = new HashMap<String, Object>();
                            //登录验证
                            try {
                                MobileDateService dateService = new MobileDateService();
                                loginresult = dateService.GetLoginResult(loginserviceurl, username, password, appid, deviceType, null);
                                // isRight is true only when "IsLogin" equals "ok", ignoring case.
                                // A missing key throws inside this try, which is caught and leaves
                                // isRight false.
                                isRight = loginresult.get("IsLogin").toString().toLowerCase().equals("ok");
                            } catch (Throwable e) {
                            }
                            //设备验证
                            if (isRight) {
                                try {
                                    RegistService registService = new RegistService(BaseActivity.this);
                                    String userid = loginresult.get("USER_ID").toString();

                                    // The registered ID string is split on the "〨" separator and
                                    // its second part is used. If there are fewer than two parts,
                                    // an exception is thrown and caught, so authentication fails.
                                    String[] loginidStrings = registService.GetLoginTwoID().split("〨");
                                    String loginid = loginidStrings[1].trim();

                                    //检查用户ID
                                    String checkidurl = serviceurl
                                            + "?handlertype=date_checkloginid&appID=" + appid + "&userid=" + userid + "&loginid=" + loginid;

                                    int checkresult = new MobileDateService().CheckLoginID(checkidurl);

                                    //根据检查结果设置验证状态
                                    if (checkresult == 1 || checkresult == 4) {
                                        isPassAuth = true;
                                    } else if (checkresult == 2 || checkresult == 3) {
                                        isPassAuth = false;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }

                // Acts only when the user is currently marked as logged in. The flag is cleared
                // first so a later start won't auto-login. Then the notification start broadcast
                // is sent, and LoginActivity opens in "reload" mode, which fills in the form
                // without logging in automatically.
                if (!isPassAuth) {
                    SharedPreferences loginInfo = getSharedPreferences("logininfo", MODE_PRIVATE);
                    boolean loginstatus = loginInfo.getBoolean("isloginin", false);
                    if (loginstatus) {
                        //设置登录状态
                        SharedPreferences.Editor editor = loginInfo.edit();
                        editor.putBoolean("isloginin", false);
                        editor.commit();

                        Intent intentserv = new Intent();
                        intentserv.setAction("com.obrobex.news.notifcation.start");
                        BaseActivity.this.sendBroadcast(intentserv);

                        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                        intent.putExtra("mode", "reload");
                        BaseActivity.this.startActivity(intent);
                        BaseActivity.this.finish();
                    }

                }
            }
        }).start();
    }
}

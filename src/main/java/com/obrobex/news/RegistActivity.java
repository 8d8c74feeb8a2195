/*
 * Registers a login ID with a push server or, when the intent extra "mode" is "unbind", removes it
 * again. onCreate copies the launching intent's extras into fields, sets the tip text and button
 * state from them, and wires the action button to a request sent through MobileDateService.
 * Unbinding asks for confirmation first; registering sends at once. The reply string picks the
 * message in a result dialog. In unbind mode, confirming that dialog clears the stored login flag,
 * sends a broadcast and opens LoginActivity, whatever the reply was.
 */
package com.obrobex.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.service.ImageService;
import com.obrobex.service.MobileDateService;

/**
 * ID注册到推送服务器，支持解绑ID
 */
public class RegistActivity extends BaseActivity {
	private String appid;
	private String userid;
	private String deviceType; // 设备类型
	/**
	 * Only the exact value "unbind" selects unbinding; every other value takes the registration
	 * path.
	 */
	private String mode; // unbind(解绑ID)
	private String logindisplayid;
	private String loginid;
	private TextView textViewID;
	private TextView textViewTIP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.registview);

		Intent intent = this.getIntent();
		this.appid = intent.getStringExtra("appid");
		this.userid = intent.getStringExtra("userid");
		this.logindisplayid = intent.getStringExtra("logindisplayid");
		this.loginid = intent.getStringExtra("loginid");
		// A missing extra defaults to 2, which shows the registration tip. 3 shows the bound tip
		// and hides the register button. Any other value keeps the layout's own tip.
		int checkresult = intent.getIntExtra("checkresult", 2);
		this.deviceType = intent.getStringExtra("devicetype");
		this.mode = intent.getStringExtra("mode");

		Button backBtn = (Button) findViewById(R.id.btn_regist_back);
		Button btnRegist = (Button) findViewById(R.id.btn_regist);
		ImageView imageViewTitleBg = (ImageView) findViewById(R.id.regist_title_bg);
		imageViewTitleBg.setBackgroundDrawable(getResources().getDrawable(ImageService.GetImageIDByName("title_bg", this)));

		this.textViewID = (TextView) findViewById(R.id.regist_idvalue_lable);
		this.textViewTIP = (TextView) findViewById(R.id.regist_tipvalue_lable);

		this.textViewID.setText(logindisplayid);
		if (checkresult == 2) {
			this.textViewTIP.setText(R.string.regist_tip_regist);
		} else if (checkresult == 3) {
			this.textViewTIP.setText(R.string.regist_tip_bind);
			btnRegist.setVisibility(View.GONE);
		}
		// This runs after the checkresult branch, so unbind mode overrides its tip and shows the
		// button again even when checkresult 3 hid it.
		if (this.mode.equals("unbind")) {
			btnRegist.setText("解绑");
			this.textViewTIP.setText(R.string.regist_tip_unbind);
			btnRegist.setVisibility(View.VISIBLE);
		}
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistActivity.this.onBackPressed();
			}
		});

		btnRegist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RegistActivity.this.mode.equals("unbind")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
					builder.setTitle(R.string.alert_title);
					builder.setMessage(R.string.unbind_sure_continue);

					builder.setPositiveButton(R.string.alert_sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RegistUnbindLoginID();
							dialog.dismiss();
						}
					});

					builder.setNegativeButton(R.string.alert_cancle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});

					// The dialog cannot be dismissed with back or an outside touch, so the user
					// must pick confirm or cancel.
					builder.setCancelable(false);
					builder.create();
					builder.show();
				} else {
					RegistUnbindLoginID();
				}
			}

			/**
			 * 绑定或解绑ID
			 */
			private void RegistUnbindLoginID() {
				// The URL is built from the service address, the configured path and a fixed
				// handler type, so both register and unbind go to the same endpoint, told apart by
				// the mode argument.
				String servicePath = MobileDateService.ServiceIP + getString(R.string.url_service);
				servicePath += "?handlertype=date_registloginid";

				// It starts empty, so when the call throws, the toast is shown and the checks
				// below still run, falling into the failure messages.
				String result = "";
				try {
					MobileDateService service = new MobileDateService();
					result = service.RegistLoginID(servicePath, RegistActivity.this.userid, RegistActivity.this.appid, RegistActivity.this.loginid, RegistActivity.this.logindisplayid, RegistActivity.this.mode, RegistActivity.this.deviceType, null);
				} catch (Throwable exception) {
					Toast.makeText(RegistActivity.this, "向服务器注册ID失败", Toast.LENGTH_LONG).show();
				}
				String msg = null;

				// Only the exact reply "true" counts as success; for example "false" or "" gives
				// the fail message.
				if (RegistActivity.this.mode.equals("unbind")) {
					if (result.equals("true")) {
						msg = RegistActivity.this.getString(R.string.unbind_tip_alert_success);
					} else {
						msg = RegistActivity.this.getString(R.string.unbind_tip_alert_fail);
					}
				} else {
					if (result.equals("true")) {
						// A successful registration moves the screen into the same state as
						// checkresult 3: bound tip, no register button.
						RegistActivity.this.textViewTIP.setText(R.string.regist_tip_bind);
						msg = RegistActivity.this.getString(R.string.regist_tip_alert_success);
						btnRegist.setVisibility(View.GONE);
					} else {
						msg = RegistActivity.this.getString(R.string.regist_tip_alert_fail);
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
				builder.setTitle(R.string.alert_title);
				builder.setMessage(msg);

				builder.setPositiveButton(R.string.alert_sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// In unbind mode this runs on OK for the success and the failure message
						// alike.
						if (RegistActivity.this.mode.equals("unbind")) {
							// 清除登录信息
							SharedPreferences preferences = getSharedPreferences("logininfo", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							// Stores isloginin as false under the private "logininfo" preferences;
							// commit writes it before continuing.
							editor.putBoolean("isloginin", false);
							editor.commit();

							Intent intent = new Intent();
							// The broadcast carries only this action and no extras.
							intent.setAction("com.obrobex.news.notifcation.start");
							RegistActivity.this.sendBroadcast(intent);

							// 返回登录界面
							RegistActivity.this.finish();
							// The current screen is finished first, then LoginActivity opens with
							// mode "reload".
							Intent newIntent = new Intent(RegistActivity.this, LoginActivity.class);
							newIntent.putExtra("mode", "reload");
							RegistActivity.this.startActivity(newIntent);
						}
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
			}
		});
	}

	/**
	 * Both the system back key and the title back button end here; it only delegates to the
	 * default behaviour.
	 */
	public void onBackPressed() {
		super.onBackPressed();
	}
}

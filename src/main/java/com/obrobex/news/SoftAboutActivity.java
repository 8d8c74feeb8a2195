/*
 * Shows the about screen. It loads its background and title images by name through ImageService
 * and makes the title back button act like the system back key. It then shows the installed
 * version of the package named by the app_identifier string, followed by "版".
 */
package com.obrobex.news;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.service.ImageService;

/**
 * 软件信息界面
 */
public class SoftAboutActivity extends BaseActivity {

	private final static String TAG = "SoftAboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.softabout);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.soft_about_layout);
		relativeLayout.setBackgroundDrawable(getResources().getDrawable(ImageService.GetImageIDByName("login_bg", this)));

		ImageView imageViewTitleBg = (ImageView) findViewById(R.id.soft_title_bg);
		imageViewTitleBg.setBackgroundDrawable(getResources().getDrawable(ImageService.GetImageIDByName("title_bg", this)));

		Button backBtn = (Button) findViewById(R.id.soft_title_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoftAboutActivity.this.onBackPressed();
			}
		});

		TextView textView = (TextView) findViewById(R.id.soft_version);

		// If the package lookup fails, this empty string stays and the version label is blank; the
		// error is only logged under TAG.
		String versionName = "";
		try {
			String package_name = getString(R.string.app_identifier); // 包名
			PackageInfo info = getPackageManager().getPackageInfo(package_name, 0);
			// For example, a versionName of "1.2" is shown as "1.2版".
			versionName = info.versionName + "版";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}

		textView.setText(versionName);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
}

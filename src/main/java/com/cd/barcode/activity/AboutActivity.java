/*
 * Shows a title-less screen whose text view reads the app's name followed by the installed
 * package's version name, which is looked up from the package manager when the screen is created.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.cd.barcode.R;

/**
 * 关于页面，显示程序名称和版本号
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.version);

		// This stays empty if the package lookup fails, so the label then shows the app name with
		// a trailing space.
		String versionName = "";
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView versionInfo = (TextView) findViewById(R.id.welcome_versionInfo);
		versionInfo.setText(getString(R.string.app_name) + " " + versionName);
	}
}

/*
 * Starts the Cordova WebView app on the login page. It then exposes this activity to page
 * JavaScript as "jsOrientation", whose setOrientation call switches between portrait, landscape
 * and sensor-driven rotation.
 */
package com.solmerex.app.xldzxr;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.solmerex.app.R;

import org.apache.cordova.DroidGap;

/*
 * Android 应用
 * 主类
 * 
 */
public class MainActivity extends DroidGap {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// init() sets up appView, which the following lines use.
		super.init();

		appView.setBackgroundResource(R.drawable.abc_ab_bottom_solid_dark_holo); // 设置背景图片

		super.setIntegerProperty("splashscreen",
				R.drawable.abc_ab_bottom_solid_dark_holo); // 设置启动画面的的图片id
		super.loadUrl("file:///android_asset/www/html/login.html", 0);
		appView.addJavascriptInterface(this, "jsOrientation"); // 供js调用的对象
	}

	/**
	 * Any other value, e.g. 0 or 4, matches no case and leaves the orientation unchanged.
	 */
	public void setOrientation(int type) { // type为1竖屏，2横屏，3为根据传感器自动旋转
		switch (type) {
		case 1:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 3:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}
	}

}

/*
 * Logs in on behalf of the calling activity. onCreate registers a local receiver, reads a
 * "user::password" string from the launching intent, and then either sends a login request through
 * XLModelDataInterface or, when no network is active, returns "neterror" at once. The reply comes
 * back as a "XLViewCommonNotification" broadcast, and only one tagged "XRLogin" is handled. Each
 * returned outcome goes back through setResult under "ReturnResultData", always with RESULT_OK, so
 * the caller tells success from failure by the string alone.
 */
package com.solmerex.app.xldzxr.srcprog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.app.model.XLModelDataInterface;

import java.util.HashMap;

public class XrLoginnActivity extends Activity {
	private static final String TAG = "XRLogin";
	String AboveActStr = "";
	String network;
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Every page here listens for the same action, so the page id check in handleLoginResult
	 * decides whether a reply belongs to this page.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("XLViewCommonNotification")) {
				HashMap<String, Object> map = (HashMap<String, Object>) intent
						.getSerializableExtra("parameter");
				// 处理登录返回结果
				handleLoginResult(intent, map);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver is registered before the request goes out, so a reply arriving after the
		// request still reaches it; onDestroy undoes the registration.
		RegisterBroadcast();
		GetAboveActivityData();
		SendDataDownActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void RegisterBroadcast() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("XLViewCommonNotification");
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}

	public void GetAboveActivityData() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras at all, AboveActStr keeps its "" start value, which splits into one part
		// and so falls to the placeholder credentials.
		if (bundle != null) {
			AboveActStr = bundle.getString("InputDownStr");
		}
	}

	public void SendDataDownActivity() {
		// 解析获取传递过来的参数
		// Example: "user::pw" splits into two parts. "user::" splits into one part and "a::b::c"
		// into three, so both send the placeholder credentials below.
		String[] mArray = AboveActStr.split("::");
		String mUsername;
		String mPassword;
		if (mArray.length == 2) {
			mUsername = mArray[0];
			mPassword = mArray[1];
		} else {
			mUsername = "errorusername";
			mPassword = "errorpassword";
		}	

		try {
			// getActiveNetworkInfo gives null when no network is active, so the call on it throws
			// and the catch records "no"; only that null case counts as offline here.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			netinfo.isAvailable();
			network = "ok";
		} catch (NullPointerException e) {
			network = "no";
		}

		if (network.equals("ok")) {// 判断有无网络
			HashMap<String, Object> mapsendmsg = new HashMap<String, Object>();
			mapsendmsg.put("XRPageID", "XRLogin"); // 作为界面标识
			mapsendmsg.put("user-name", mUsername);
			mapsendmsg.put("user-psw", mPassword);
			XLModelDataInterface.getInstance().commonRequest(mapsendmsg);
		} else {
			ReturnDataAboveActivity("neterror");
		}
	}

	void handleLoginResult(Intent result, HashMap<String, Object> map) {
		if (map == null || !"XRLogin".equals(map.get("XRPageID"))) {
			return;
		}
		// A reply without a "result" extra returns nothing and leaves the page open; "YES" returns
		// the "url" extra, and any other value returns "error".
		String resulCodeStr = result.getStringExtra("result");
		String resulturl = result.getStringExtra("url");
		if (resulCodeStr != null) {
			if (resulCodeStr.equals("YES")) {
				ReturnDataAboveActivity(resulturl); //正确返回url数据
			} else {
				ReturnDataAboveActivity("error");
			}
		}
	}
	
	public void ReturnDataAboveActivity(String mResult) {
		Intent mIntent = new Intent();
		mIntent.putExtra("ReturnResultData", mResult); // 把返回参数封装在intent中，然后setResult()
		XrLoginnActivity.this.setResult(RESULT_OK, mIntent); // 表示setResult里面包含返回的参数
		XrLoginnActivity.this.finish(); // 关闭本页面，相当于pop了本页面
	}
}

/*
 * Sends a request built from the caller's input and returns the reply's "XRRate" value. onCreate
 * registers a local receiver, parses "InputDownStr" from the launching intent into a request map
 * tagged "XRBar", and sends it through XLModelDataInterface. The first broadcast tagged "XRBar"
 * ends the page, with the value under "ReturnResultData".
 */
package com.solmerex.app.xldzxr.srcprog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.app.model.XLModelDataInterface;

import java.util.HashMap;

public class XrProcessBarActivity extends Activity {
	private static final String TAG = "XRBar";
	String AboveActStr = "";
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Every page listens for this same action, so handleReply filters on the page id.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("XLViewCommonNotification")) {
				HashMap<String, Object> map = (HashMap<String, Object>) intent
						.getSerializableExtra("parameter");
				// 处理返回结果
				handleReply(intent, map);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration comes before the request is sent, so a reply arriving afterwards reaches
		// the receiver.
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
		// Unregisters from the shared LocalBroadcastManager so the finished page stops receiving
		// replies.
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
		if (bundle != null) {
			// The "" default keeps AboveActStr non-null when the key is missing.
			AboveActStr = bundle.getString("InputDownStr", "");
		}
	}

	public void SendDataDownActivity() {
		// 解析获取传递过来的参数
		// Expected input is "k=v,k=v", for example "id=5" gives {id=5}. A part without "=" is skipped,
		// so empty input has no usable part, and "k=" gives an empty value.
		String[] mArray = AboveActStr.split(",");

		HashMap<String, Object> mapsendmsg = new HashMap<String, Object>();
		for (String part : mArray) {
			// The -1 limit keeps trailing empty pieces, so "k=" splits into two parts and is kept.
			String[] arr = part.split("=", -1);
			if (arr.length < 2) {
				continue;
			}
			Log.d("----1", arr[0].toString() + arr[1].toString());
			mapsendmsg.put(arr[0].toString(), arr[1].toString());

		}
		// Set after the loop, so it overrides any "XRPageID" that came in the input.
		mapsendmsg.put("XRPageID", "XRBar"); // 作为界面标识

		XLModelDataInterface.getInstance().commonRequest(mapsendmsg);

	}

	void handleReply(Intent result, HashMap<String, Object> map) {
		if (map == null || !"XRBar".equals(map.get("XRPageID"))) {
			return;
		}
		// No check on "result" here: once the page id matches, the page closes with whatever
		// "XRRate" holds, so an error reply also ends the page.
		ReturnDataAboveActivity(result.getStringExtra("XRRate"));
	}

	public void ReturnDataAboveActivity(String mResult) {
		Intent mIntent = new Intent();
		mIntent.putExtra("ReturnResultData", mResult); // 把返回参数封装在intent中，然后setResult()
		XrProcessBarActivity.this.setResult(RESULT_OK, mIntent); // 表示setResult里面包含返回的参数
		XrProcessBarActivity.this.finish(); // 关闭本页面，相当于pop了本页面
	}

}

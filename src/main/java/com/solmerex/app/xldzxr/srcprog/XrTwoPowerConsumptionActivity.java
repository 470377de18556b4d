/*
 * Fetches power consumption detail lists for the calling activity and returns them as a JSON array
 * string. onCreate registers a local receiver, parses "InputDownStr" into a request map tagged
 * "XRPowerConsumptionDetails", and sends it through XLModelDataInterface. handleReply accepts only
 * broadcasts with that tag, collects six list extras plus "result" and "error-msg" into a MyMap,
 * and finishes the page with the map's text under "ReturnResultData".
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
import com.solmerex.app.util.MyMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class XrTwoPowerConsumptionActivity extends Activity {
	private static final String TAG = "XRPowerConsumptionDetails";
	String AboveActStr = "";
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * All pages share this action, so handleReply checks the page id before using the reply.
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

		// The receiver is registered before the request so a reply arriving afterwards is caught.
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
		// broadcasts.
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
		// Example: "id=4,month=6" gives {id=4, month=6}. A part without "=" is skipped, "a=" gives an
		// empty value, and a repeated key keeps its last value.
		String[] mArray = AboveActStr.split(",");
		
		HashMap<String, Object> mapsendmsg = new HashMap<String, Object>();
		for (String part: mArray) {
			// The -1 limit keeps the trailing empty piece, so "a=" becomes key "a" with value "".
			String[] arr = part.split("=", -1);
			if (arr.length < 2) {
				continue;
			}
			Log.d("two----1", arr[0].toString() + arr[1].toString());
			mapsendmsg.put(arr[0].toString(), arr[1].toString());
		}
		// Put after the loop, so an "XRPageID" pair in the input is overwritten.
		mapsendmsg.put("XRPageID", "XRPowerConsumptionDetails"); // 作为界面标识
		
		XLModelDataInterface.getInstance().commonRequest(mapsendmsg);
		
	}
	
	@SuppressWarnings("unchecked")
	void handleReply(Intent result, HashMap<String, Object> map) {
		if (map == null || !"XRPowerConsumptionDetails".equals(map.get("XRPageID"))) {
			return;
		}
		//定义发送的返回值
		String[] dataName = {
				"XRTYearelectricity",
				"XRTMonthelectricity",
				"XRTDayelectricity",
				"Dailymaximumpower",
				"Dailyminimumpower",
				"Dailyaveragepower"
			                 };
		//定义返回的json数组和数组列表
		JSONArray jsonArray = new JSONArray();
		ArrayList<Object> mJsondata = new ArrayList<Object>();
		//定义接受服务器的值
		ArrayList data = null;
		//定义新的map用于装返回数据
		MyMap mMyHashMap = new MyMap();
		// All six names are stored even when missing; data is reassigned on each pass, so after
		// the loop it refers only to "Dailyaveragepower".
		for (int i=0; i<dataName.length; i++) {
			data = result.getParcelableArrayListExtra(dataName[i]);
			mMyHashMap.put(dataName[i], data);
		}
		mMyHashMap.put("XRPageID", "XRPowerConsumptionDetails");
		mMyHashMap.put("result", result.getStringExtra("result"));
		mMyHashMap.put("error-msg", result.getStringExtra("error-msg"));
		
		mJsondata.add(mMyHashMap);
		//把每条数据的ArrayList通过put()方法 写到返回的json数组中
		if (data != null || "NO".equals(result.getStringExtra("result"))) {
			for (Object map1: mJsondata) {
				// The array holds one string, the map's text with each "=" replaced by ":",
				// including any "=" inside the values.
				jsonArray.put(map1.toString().replace("=",":"));
			}
			ReturnDataAboveActivity(jsonArray.toString());
		}
	}
	
	public void ReturnDataAboveActivity(String mResult) {
		Intent mIntent = new Intent();
		mIntent.putExtra("ReturnResultData", mResult); //把返回参数封装在intent中，然后setResult()
        XrTwoPowerConsumptionActivity.this.setResult(RESULT_OK,mIntent); // 表示setResult里面包含返回的参数
        XrTwoPowerConsumptionActivity.this.finish();   //关闭本页面，相当于pop了本页面
	}
}

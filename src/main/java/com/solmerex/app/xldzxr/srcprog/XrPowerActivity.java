/*
 * Requests power data for the calling activity and hands the reply back as a JSON array string.
 * onCreate registers a local receiver, turns the launching intent's "InputDownStr" of
 * comma-separated key=value pairs into a request map tagged "XRPower", and sends it through
 * XLModelDataInterface. handleReply accepts only broadcasts tagged "XRPower". It packs the "map"
 * list and several string extras into a MyMap and finishes the page with that map's text form
 * under "ReturnResultData".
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

public class XrPowerActivity extends Activity {
	private static final String TAG = "XRPower";
	String AboveActStr = "";
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * All pages listen for this one action, so handleReply first checks the page id to ignore
	 * replies meant for others.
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
			// The "" default keeps AboveActStr non-null when the key is absent or null, so the
			// split below always has a string to work on.
			AboveActStr = bundle.getString("InputDownStr", "");
		}
	}

	public void SendDataDownActivity() {
		// 解析获取传递过来的参数
		// Example: "id=3,day=1" gives {id=3, day=1}. A part without "=" is skipped, and "a=" gives an
		// empty value. In "a=b=c" only a→b is kept, and a repeated key keeps its last value.
		String[] mArray = AboveActStr.split(",");

		HashMap<String, Object> mapsendmsg = new HashMap<String, Object>();
		for (String part : mArray) {
			// The -1 limit keeps a trailing empty piece, so "a=" yields ["a", ""] and is kept with
			// an empty value instead of being skipped.
			String[] arr = part.split("=", -1);
			if (arr.length < 2) {
				continue;
			}
			Log.d("----1", arr[0].toString() + arr[1].toString());
			mapsendmsg.put(arr[0].toString(), arr[1].toString());

		}
		// Put after the loop, so an "XRPageID" key coming from the input is overwritten and the
		// reply can be matched to this page.
		mapsendmsg.put("XRPageID", "XRPower"); // 作为界面标识

		XLModelDataInterface.getInstance().commonRequest(mapsendmsg);

	}

	@SuppressWarnings("unchecked")
	void handleReply(Intent result, HashMap<String, Object> map) {
		if (map == null || !"XRPower".equals(map.get("XRPageID"))) {
			return;
		}
		// 定义返回的json数组和数组列表
		JSONArray jsonArray = new JSONArray();
		ArrayList<Object> mJsondata = new ArrayList<Object>();
		ArrayList data = null;
		// 定义新的map用于装返回数据
		MyMap mMyHashMap = new MyMap();
		// The list under "map" is the gate: without it nothing is returned, unless the reply is an
		// error ("NO"), and the page stays open.
		data = result.getParcelableArrayListExtra("map");
		mMyHashMap.put("XREquipmentPower", data);
		mMyHashMap.put("XRPageID", "XRPower");
		mMyHashMap.put("tXREquipmentPower", result.getStringExtra("tXREquipmentPower"));
		mMyHashMap.put("result", result.getStringExtra("result"));
		mMyHashMap.put("error-msg", result.getStringExtra("error-msg"));

		// mJsondata holds only this one map, so the JSON array ends up with exactly one string
		// element.
		mJsondata.add(mMyHashMap);
		// 把每条数据的ArrayList通过put()方法 写到返回的json数组中
		if (data != null || "NO".equals(result.getStringExtra("result"))) {
			for (Object map1 : mJsondata) {

				// Every "=" in the map's text becomes ":", including any that appear inside the
				// values.
				jsonArray.put(map1.toString().replace("=", ":"));
			}
			ReturnDataAboveActivity(jsonArray.toString());
		}

	}

	public void ReturnDataAboveActivity(String mResult) {
		Intent mIntent = new Intent();
		mIntent.putExtra("ReturnResultData", mResult); // 把返回参数封装在intent中，然后setResult()
		XrPowerActivity.this.setResult(RESULT_OK, mIntent); // 表示setResult里面包含返回的参数
		XrPowerActivity.this.finish(); // 关闭本页面，相当于pop了本页面
	}
}

/*
 * Screenless request relay for voltage and current data. It parses the key=value string passed in
 * as "InputDownStr", sends it through XLModelDataInterface under page ID "XRVoltageCurrent", and
 * waits for the matching local broadcast reply. From that reply it collects six named array
 * extras, plus the result and error text, into one map. It returns that map to its caller with
 * RESULT_OK as a one-element JSON array string. The receiver is registered before the request and
 * removed in onDestroy.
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

public class XrVoltageCurrentActivity extends Activity{

	private static final String TAG = "XRVoltageCurrent";
	LocalBroadcastManager  mLocalBroadcastManager;
	
	String AboveActStr="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Registered first so the reply to the request sent two calls later is not missed.
		RegisterBroadcast();
		GetAboveActivityData();
		SendDataDownActivity();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy(){
		Log.d(TAG, "onDestroy");
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	public  void RegisterBroadcast(){
		 mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("XLViewCommonNotification");
		  
		    mLocalBroadcastManager.registerReceiver(mReceiver, filter);	
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("XLViewCommonNotification")){
                HashMap<String,Object> parameter = (HashMap<String, Object>) intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };
	
    public void GetAboveActivityData(){
	  	 //获取上一个Act传过来的数据
	  	     Intent intent=getIntent();
	  	     Bundle bundleget = intent.getExtras();
	  	     
	  	     if (bundleget != null) {
	  	    	AboveActStr=bundleget.getString("InputDownStr", "");
	  	     }
	   }
	   public void SendDataDownActivity()
	   {
		    String  mArray[]=AboveActStr.split(",");
	        HashMap<String,Object> map = new HashMap<String, Object>();
	        
	        for (String string : mArray) {
				// With limit -1, "k=" keeps an empty value; "k=a=b" stores only "a".
				String arr1[]= string.split("=", -1);
				if (arr1.length < 2) {
					continue;
				}
				Log.d("----1",arr1[0].toString()+arr1[1].toString());
				map.put(arr1[0].toString(), arr1[1].toString());
			}
	        
			map.put("XRPageID", TAG);
			
	        XLModelDataInterface.getInstance().commonRequest(map);
	   }
	   
	   void handleReply(Intent intent,HashMap<String, Object> map) {
	    	
			// Every such activity receives each reply broadcast; the page ID test keeps only
			// answers to this page.
			if(map != null && (TAG.equals(map.get("XRPageID")))){
				
				/* 返回数据给上一个Activity */
				String dataName[] = {"XRCVData", "XRAAData", 
						"XRAVData", "XRBAData", 
						"XRBVData", "XRCAData"};
				JSONArray jsonArray=new JSONArray();
				
				ArrayList<MyMap> dataArr = new ArrayList<MyMap>();
				
				MyMap dataMap = new MyMap();
				
				ArrayList arr = null;
				
				for(int k = 0; k < dataName.length; k ++){
					// The order of dataName matters: after the loop arr refers to XRCAData only,
					// so that list decides whether a reply is complete.
					arr = intent.getParcelableArrayListExtra(dataName[k]);
					dataMap.put(dataName[k], arr);
				}
				
				dataMap.put("XRPageID", TAG);
				
				dataMap.put("result", intent.getStringExtra("result"));
				dataMap.put("error-msg",intent.getStringExtra("error-msg"));
				
				dataArr.add(dataMap);
				
				// A reply without an XRCAData list is returned only when result is "NO"; any other
				// such reply is ignored and the activity stays open.
				if(arr != null || "NO".equals(intent.getStringExtra("result"))){
					for (Object object : dataArr) {
						// MyMap's string form with '=' replaced by ':'; values containing '=' are
						// altered too.
						jsonArray.put(object.toString().replace("=", ":"));
					}
					ReturnDataAboveActivity(jsonArray.toString());
				}
				
			}
		}
	   public void ReturnDataAboveActivity(String mResult)

		{

			Intent mIntent = new Intent();

			mIntent.putExtra("ReturnResultData", mResult);

			//设置返回

			XrVoltageCurrentActivity.this.setResult(RESULT_OK, mIntent);

			finish();

		}
}

/*
 * Sends one request for the "XRTPowerFactorDetails" page and waits for its reply, with no layout
 * set. onCreate registers a receiver on the local broadcast bus, parses the caller's
 * "InputDownStr" into key/value pairs, adds the page id and passes the map to
 * XLModelDataInterface.commonRequest. A matching "XLViewCommonNotification" reply is reduced to a
 * map of five lists plus result and error text. That map is sent back as a single JSON-array
 * string under "ReturnResultData", and the activity finishes.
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

public class XrTwoPowerFactorDetailActivity extends Activity{
    /**
     * Written into every request and compared with the reply's "XRPageID"; replies for any other
     * id leave this page open.
     */
    private static final String TAG = "XRTPowerFactorDetails";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Holds the caller's text. It is "" when no extras came with the intent.
     */
    String AboveActStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Registering first means no reply can arrive before the receiver exists.
        RegisterBroadcast();
        GetAboveActivityData() ;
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
        // Unregisters the receiver set up in onCreate, so a finished page no longer reacts to
        // replies.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void RegisterBroadcast() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("XLViewCommonNotification");
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("XLViewCommonNotification")) {
                // A reply without a "parameter" extra gives null here and is skipped in
                // handleReply.
                HashMap<String, Object> parameter = (HashMap<String, Object>)intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };
    public void GetAboveActivityData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle!= null) {
            // If the extra is missing this reads as empty input.
            AboveActStr = bundle.getString("InputDownStr", "");
        }
    }
    
    /**
     * "k=v" pairs separated by ','. For example, "id=3,day=1" sends {id=3, day=1,
     * XRPageID=XRTPowerFactorDetails}. An entry without '=' is skipped, and so is an empty string;
     * "k=" gives an empty value.
     */
    public void SendDataDownActivity() {
        String[] mArray = AboveActStr.split(",");
        HashMap<String,Object> map = new HashMap<String,Object>();
        for(String str :mArray) {
            String[] arr = str.split("=", -1);
            if (arr.length < 2) {
                continue;
            }
            Log.d("two----1",arr[0].toString()+arr[1].toString());
            // With duplicate keys the later pair wins: "id=1,id=2" sends id=2.
            map.put(arr[0].toString(),arr[1].toString());
        }
        // Always last, so any caller-supplied "XRPageID" is replaced by this page's id.
        map.put("XRPageID", TAG);
        XLModelDataInterface.getInstance().commonRequest(map);
    }
    
    @SuppressWarnings("unchecked")
    void handleReply(Intent intent,HashMap<String, Object> parameter) {
        if(parameter!= null && TAG.equals(parameter.get("XRPageID"))) {
            String[] dataName ={"XRSData","XRAAData","XRABData","XRACData","data"};
            ArrayList data = null;
            JSONArray jsonArray = new JSONArray();
            ArrayList<Object> temporary =  new ArrayList<Object>();
            MyMap map = new MyMap();
           
            for(int index=0;index<dataName.length;index++) {
                data = intent.getParcelableArrayListExtra(dataName[index]);
                map.put(dataName[index],data);
            }
            map.put("XRPageID", TAG);
            map.put("result", intent.getStringExtra("result"));
            map.put("error-msg", intent.getStringExtra("error-msg"));
  
            temporary.add(map);
            // Only the last name, "data", or an error reply ("NO") decides whether to return. The
            // other four lists may be null.
            if(data != null || "NO".equals(intent.getStringExtra("result"))) {
                for(Object obj:temporary) {
                    // The one map becomes one string in which each '=' is turned into ':'.
                    jsonArray.put(obj.toString().replace("=", ":"));
                }
                ReturnDataAboveActivity(jsonArray.toString());
            } 
        }
        
    }
    
    public void ReturnDataAboveActivity(String result) {
        /*处理结果返回到上一个界面*/
        Intent mIntent = new Intent();
        mIntent.putExtra("ReturnResultData", result);
        // The same RESULT_OK is set whether "result" reported success or "NO".
        setResult(RESULT_OK,mIntent);
        finish();   //finish()之后该活动会被销毁，保存状态应该在onPause()中处理                         
    }
}

/*
 * Performs the request and reply for the "XRTPowerDetail" page as an activity without a layout.
 * onCreate first registers a local receiver, then reads the caller's "InputDownStr" and sends its
 * pairs, tagged with the page id, through XLModelDataInterface.commonRequest. Replies on
 * "XLViewCommonNotification" are kept only when their parameter map names this page. Eight named
 * lists plus result and error text are then collected into one map. It goes back as a one-string
 * JSON array under "ReturnResultData", after which the activity finishes.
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

public class XrTwoTPowerDetailActivity extends Activity{
    /**
     * Stamped on the request and used to pick this page's reply from the shared broadcast action.
     */
    private static final String TAG = "XRTPowerDetail";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The caller's text. It stays "" without extras, in which case the request holds only the page
     * id.
     */
    String AboveActStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The receiver must exist before the request is made, or a prompt reply would find no
        // listener.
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
        // Undoes the registration made in onCreate; mLocalBroadcastManager is null unless
        // RegisterBroadcast ran.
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
                // May be null; handleReply then returns without acting.
                HashMap<String, Object> parameter = (HashMap<String, Object>)intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };
    public void GetAboveActivityData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle!= null) {
            // Empty if "InputDownStr" is missing.
            AboveActStr = bundle.getString("InputDownStr", "");
        }
    }
    
    /**
     * Entries are "k=v" joined by ','. For example, "p=1,q=2" sends {p=1, q=2,
     * XRPageID=XRTPowerDetail}. A bare key or empty input is skipped, "k=" gives an empty value,
     * and text after a second '=' is lost.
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
            // Later duplicates replace earlier ones: "p=1,p=2" sends p=2.
            map.put(arr[0].toString(),arr[1].toString());
        }
        // Written after the loop, so the page id cannot be overridden from the input.
        map.put("XRPageID", TAG);
        XLModelDataInterface.getInstance().commonRequest(map);
    }
    
    @SuppressWarnings("unchecked")
    void handleReply(Intent intent,HashMap<String, Object> parameter) {
        if(parameter!= null && TAG.equals(parameter.get("XRPageID"))) {
            String[] dataName ={"data","Dailymaximumpower","Dailyaveragepower","XRSData","XRAAData","XRABData","XRACData","Dailyminimumpower"};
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
            // Only "Dailyminimumpower", the last name, is tested, besides an error reply ("NO"). The
            // other seven lists may be null and are returned as such.
            if(data != null || "NO".equals(intent.getStringExtra("result"))) {
                for(Object obj:temporary) {
                    // The map's string form has each '=' replaced by ':', which also touches any
                    // '=' inside values.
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
        // The result code is RESULT_OK even for a "NO" reply.
        setResult(RESULT_OK,mIntent);
        finish();   //finish()之后该活动会被销毁，保存状态应该在onPause()中处理                         
    }
}

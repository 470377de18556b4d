/*
 * Runs one request and reply for the "XRPowerFactor" page without a screen of its own. onCreate
 * registers a local receiver, reads the caller's "InputDownStr" text, turns its pairs into a map
 * and hands it to XLModelDataInterface.commonRequest. Replies arrive as "XLViewCommonNotification"
 * broadcasts, and only those whose parameter map carries this page id are handled. Their four
 * lists are packed into a JSON array holding one string. That string goes back to the caller as
 * the "ReturnResultData" extra, and then the activity finishes, which unregisters the receiver in
 * onDestroy.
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

public class XrTwoPowerFactorActivity extends Activity{
    /**
     * Page id sent with the request and matched against each reply's "XRPageID", so replies for
     * other pages on the same action are ignored.
     */
    private static final String TAG = "XRPowerFactor";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Raw caller input. It stays "" when the intent has no extras, and the request then holds only
     * the page id.
     */
    String AboveActStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // The receiver is registered before the request goes out, so a reply broadcast during or
        // after commonRequest finds it in place.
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
        // mLocalBroadcastManager is set only in RegisterBroadcast, so this step relies on onCreate
        // having run it.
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
                // parameter may be null when the extra is absent; handleReply then does nothing.
                HashMap<String, Object> parameter = (HashMap<String, Object>)intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };
    public void GetAboveActivityData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle!= null) {
            // An absent "InputDownStr" reads as empty input.
            AboveActStr = bundle.getString("InputDownStr", "");
        }
    }
    
    /**
     * Input is comma-separated pairs: "a=1,b=2" gives {a=1, b=2, XRPageID=XRPowerFactor}. "a="
     * gives an empty value, empty input or a bare key is skipped, and text after a second '=' is
     * dropped.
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
            map.put(arr[0].toString(),arr[1].toString());
        }
        // This is put after the loop, so an "XRPageID=x" pair in the input is overwritten with
        // this page's id.
        map.put("XRPageID", TAG);
        XLModelDataInterface.getInstance().commonRequest(map);
    }
    
    @SuppressWarnings("unchecked")
    void handleReply(Intent intent,HashMap<String, Object> parameter) {
        if(parameter!= null && TAG.equals(parameter.get("XRPageID"))) {
            String[] dataName ={"XRAAData","XRABData","XRACData","XRADData"};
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
            // data holds only the last list read, "XRADData". The other three may be null and are
            // still returned. An error reply ("NO") is returned without lists.
            if(data != null || "NO".equals(intent.getStringExtra("result"))) {
                for(Object obj:temporary) {
                    // Every '=' in the map's string form becomes ':', including any that appear
                    // inside values.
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
        // Error replies also return RESULT_OK, so the result code alone does not tell success from
        // failure.
        setResult(RESULT_OK,mIntent);
        finish();   //finish()之后该活动会被销毁，保存状态应该在onPause()中处理                         
    }
}

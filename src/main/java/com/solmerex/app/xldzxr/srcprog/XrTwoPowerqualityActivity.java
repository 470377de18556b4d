/*
 * Bridges the "XRPowerquality" page to the data model for one round trip, without showing any
 * layout. onCreate registers a local receiver for "XLViewCommonNotification", reads "InputDownStr"
 * from the starting intent, splits it into pairs and sends them with the page id through
 * XLModelDataInterface.commonRequest. When a reply tagged with this page id arrives, its "data"
 * list, result and error text go into one map. The map is turned into a one-element JSON array
 * string, returned to the caller under "ReturnResultData", and the activity finishes.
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

public class XrTwoPowerqualityActivity extends Activity{
    /**
     * Tags the outgoing request and filters incoming replies by their "XRPageID".
     */
    private static final String TAG = "XRPowerquality";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Caller input; left as "" when the intent carries no extras, so only the page id is sent.
     */
    String AboveActStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Registration comes before SendDataDownActivity so the reply to that request cannot be
        // missed.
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
        // Relies on RegisterBroadcast having set mLocalBroadcastManager during onCreate.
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
                // Null when the reply has no "parameter" extra; handleReply checks for that.
                HashMap<String, Object> parameter = (HashMap<String, Object>)intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };
    public void GetAboveActivityData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle!= null) {
            // A missing "InputDownStr" reads as empty input.
            AboveActStr = bundle.getString("InputDownStr", "");
        }
    }
    
    /**
     * Comma-separated "k=v" entries. For example, "m=5,n=6" becomes {m=5, n=6,
     * XRPageID=XRPowerquality}. An entry without '=' is skipped, and "k=" gives an empty value. A
     * second '=' cuts off the rest of the value.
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
            // A repeated key keeps its last value, because HashMap.put replaces the earlier one.
            map.put(arr[0].toString(),arr[1].toString());
        }
        // Added after parsing, so it overrides any "XRPageID" that came in the input.
        map.put("XRPageID", TAG);
        XLModelDataInterface.getInstance().commonRequest(map);
    }
    
    @SuppressWarnings("unchecked")
    void handleReply(Intent intent,HashMap<String, Object> parameter) {
        if(parameter!= null && TAG.equals(parameter.get("XRPageID"))) {
            String[] dataName ={"data"};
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
            // With a single name, the page returns when the "data" list is present or the reply is
            // an error ("NO"). Otherwise the page stays open.
            if(data != null || "NO".equals(intent.getStringExtra("result"))) {
                for(Object obj:temporary) {
                    // Each '=' in the map's text becomes ':', and this includes any '=' inside the
                    // values.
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
        // An error reply ("NO") also comes back as RESULT_OK; only the JSON text tells the two
        // apart.
        setResult(RESULT_OK,mIntent);
        finish();   //finish()之后该活动会被销毁，保存状态应该在onPause()中处理                         
    }
}

/*
 * Serves several pages through one activity, taking the page id from the caller's input instead of
 * fixing it in code. onCreate registers a local receiver for "XLViewCommonNotification", reads
 * "InputDownStr" and splits it into '&'-joined pairs. It reshapes the fields for two page ids and
 * sends the map through XLModelDataInterface.commonRequest. The TAG set while parsing then filters
 * replies in handleReply, which chooses a reply shape per page id: some branches return a
 * one-string JSON array and others the raw "result" string. Each returning branch ends in
 * ReturnDataAboveActivity, and a page id without a branch leaves the activity open.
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
import java.util.Map;

import org.json.JSONArray;

public class XrTwoUtilsActivity extends Activity{
    /**
     * Each instance keeps its own page id. Input without XRPageID leaves it empty, which no page
     * answers.
     */
    private String TAG = "";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Caller input; "" when the intent has no extras, which also leaves TAG empty.
     */
    String AboveActStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The receiver is registered before the request, so the reply cannot arrive unheard.
        RegisterBroadcast();
        GetAboveActivityData() ;
        SendDataDownActivity();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mLocalBroadcastManager is assigned only in RegisterBroadcast, which onCreate runs first.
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
                // Null when the reply has no "parameter" extra, and handleReply then ignores it.
                HashMap<String, Object> parameter = (HashMap<String, Object>)intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };
    public void GetAboveActivityData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle!= null) {
            AboveActStr = bundle.getString("InputDownStr", "");
        }
    }
    
    public void SendDataDownActivity() {
        // Pairs here are joined with '&', not ',', so values may contain commas. For example,
        // "XRPageID=XRTAbnormalnum&id=7". An entry without '=' is skipped, and "id=" gives an empty
        // value.
        String[] mArray = AboveActStr.split("\\&");
        HashMap<String,Object> map = new HashMap<String,Object>();
        for(String str :mArray) {
            String[] arr = str.split("=", -1);
            if (arr.length < 2) {
                continue;
            }
            // Only the key is logged here, not its value.
            Log.d("two----1",arr[0].toString());
            map.put(arr[0].toString(),arr[1].toString());
            // The last "XRPageID" pair wins: "XRPageID=a&XRPageID=b" leaves TAG as "b". The value
            // is also kept in the map, but it is put again after the loop.
            if(arr[0].toString().equals("XRPageID")) {
                TAG = arr[1].toString();
            }
        }
        if(TAG.equals("XRTSelectMyattention")) {
            // The raw string is taken out here and later put back under the same key as a list of
            // maps.
            String Myattentionchange =  (String) map.get("Myattentionchange");
            map.remove("Myattentionchange");
            
            Log.e("zy_0100", Myattentionchange.toString());
            // Records are separated by "$$". Each record loses one character at both ends, and its
            // "key:value" fields are split on ','. For example, "{a:1,b:2}$${a:3}" becomes [{a=1,
            // b=2}, {a=3}]. A record shorter than two characters, as in an empty value, is skipped.
            String[] records = Myattentionchange.split("\\$\\$");
            Log.e("zy_0100", ""+records.length);
            ArrayList<Map<String, Object>> Myattentionchange_list = new ArrayList<Map<String,Object>>();
            for(String str:records) {
                if (str.length() < 2) {
                    continue;
                }
                String recordBody =str.substring(1, str.length()-1);
                String[] recordFields = recordBody.split(",");
                Map<String,Object> recordMap = new HashMap<String,Object>();
                for(String field:recordFields) {
                    // A field "a:b:c" is stored as a=b, and the text after the second ':' is
                    // dropped.
                    String[] keyValue = field.split(":");
                    recordMap.put(keyValue[0].toString(),keyValue[1].toString());
                }
                Myattentionchange_list.add(recordMap);
           }
            map.put("Myattentionchange", Myattentionchange_list);
           Log.e("zy_0101", map.toString()); 
        }
        
        // The "selected_data" value moves to one of two keys. For example,
        // "XRPageID=XRTSystemsettings_select&autodata=1&selected_data=5" sends {synhistorydata=5,
        // XRPageID=XRTSystemsettings_select}, and any "autodata" other than "1" sends synnowdata
        // instead.
        if(TAG.equals("XRTSystemsettings_select")) {
            if(map.get("autodata").equals("1")) {
                map.put("synhistorydata", map.get("selected_data"));
            }else {
                map.put("synnowdata", map.get("selected_data"));
            }
            map.remove("autodata");
            map.remove("selected_data");
        }
    
        
        // TAG is "" when the input named no page, so the request then carries an empty page id.
        map.put("XRPageID", TAG);
        XLModelDataInterface.getInstance().commonRequest(map);
    }
    
    @SuppressWarnings("unchecked")
    void handleReply(Intent intent,HashMap<String, Object> parameter) {
        // Replies are matched by the id parsed from the input, so two instances with different ids
        // each answer only their own.
        if(parameter!= null && TAG.equals(parameter.get("XRPageID"))) {
            // This branch returns on the first matching reply whatever "result" says, with only
            // the result and error text.
            if(TAG.equals("XRTPasswordchange")) {
                JSONArray jsonArray = new JSONArray();
                ArrayList<Object> temporary =  new ArrayList<Object>();
                MyMap map = new MyMap();
                map.put("XRPageID", TAG);
                map.put("result", intent.getStringExtra("result"));
                map.put("error-msg", intent.getStringExtra("error-msg"));
                temporary.add(map);
                if(map != null) {
                    for(Object obj:temporary) {
                        jsonArray.put(obj.toString().replace("=", ":"));
                    }
                    ReturnDataAboveActivity(jsonArray.toString());
                } 
                
            }else if(TAG.equals("XRLogin_phone")){
                // The bare "result" string is returned with no JSON wrapping; an empty string
                // keeps the page open.
                String phoneNum =  intent.getStringExtra("result");
                if(phoneNum.length()!= 0) {
                    ReturnDataAboveActivity(phoneNum);
                }
                
            }else if(TAG.equals("XRTAbnormalelectricity")){
                JSONArray jsonArray = new JSONArray();
                ArrayList data = null;
                ArrayList<Object> temporary =  new ArrayList<Object>();
                MyMap map = new MyMap();
                data = intent.getParcelableArrayListExtra("XRTException");
                map.put("XRTException", data);
                map.put("XRPageID", TAG);
                map.put("result", intent.getStringExtra("result"));
                map.put("error-msg", intent.getStringExtra("error-msg"));
               
                temporary.add(map);
                // Returns only when the XRTException list is present or the reply is an error ("NO").
                if(data != null || "NO".equals(intent.getStringExtra("result"))) {
                    for(Object obj:temporary) {
                        jsonArray.put(obj.toString().replace("=", ":"));
                    }
                    Log.i("zy_Exe",jsonArray.toString());
                    ReturnDataAboveActivity(jsonArray.toString());
                } 
            }else if(TAG.equals("XRTSortingmethod")) {
                JSONArray jsonArray = new JSONArray();
                ArrayList data = null;
                ArrayList<Object> temporary =  new ArrayList<Object>();
                // The list is read from the "map" extra but stored under "XRHPower"; the page
                // returns when it is present or the reply is "NO".
                data = intent.getParcelableArrayListExtra("map");
                MyMap map = new MyMap();
                map.put("XRHPower", data);
                map.put("XRPageID", TAG);
                map.put("result", intent.getStringExtra("result"));
                map.put("error-msg", intent.getStringExtra("error-msg"));
               
                temporary.add(map);
                if(data != null || "NO".equals(intent.getStringExtra("result"))) {
                    for(Object obj:temporary) {
                        jsonArray.put(obj.toString().replace("=", ":"));
                    }
                    ReturnDataAboveActivity(jsonArray.toString());
                } 
                
            }else if(TAG.equals("XRTSelectMyattention")) {
                // As with the password page, the first matching reply returns the result and error
                // text alone.
                JSONArray jsonArray = new JSONArray();
                ArrayList<Object> temporary =  new ArrayList<Object>();
                MyMap map = new MyMap();
                map.put("XRPageID", TAG);
                map.put("result", intent.getStringExtra("result"));
                map.put("error-msg", intent.getStringExtra("error-msg"));
                temporary.add(map);
                if(map != null) {
                    for(Object obj:temporary) {
                        jsonArray.put(obj.toString().replace("=", ":"));
                    }
                    ReturnDataAboveActivity(jsonArray.toString());
                } 
           }else if(TAG.equals("XRTAbnormalelectricity_select")) {
                // The raw result is returned when present, even if empty, unlike the login-phone
                // branch, which skips an empty one.
                String result =  intent.getStringExtra("result");
                if(result != null) {
                    ReturnDataAboveActivity(result);
                }
           }else if(TAG.equals("XRTAbnormalnum")) {
               JSONArray jsonArray = new JSONArray();
               ArrayList<Object> temporary =  new ArrayList<Object>();
               // A plain string extra here, not a list.
               String Abnormalnum =  intent.getStringExtra("Abnormalnum");
               MyMap map = new MyMap();
               map.put("Abnormalnum", Abnormalnum);
               map.put("XRPageID", TAG);
               map.put("result", intent.getStringExtra("result"));
               map.put("error-msg", intent.getStringExtra("error-msg"));
               temporary.add(map);
               // Returns only when the Abnormalnum extra is present or the reply is an error ("NO").
               if(Abnormalnum != null || "NO".equals(intent.getStringExtra("result"))) {
                   for(Object obj:temporary) {
                       jsonArray.put(obj.toString().replace("=", ":"));
                   }
                   ReturnDataAboveActivity(jsonArray.toString());
               } 
               
          }else if(TAG.equals("XRTSystemsettings")) {
                JSONArray jsonArray = new JSONArray();
                ArrayList<Object> temporary =  new ArrayList<Object>();
                // Either value may be null; the page still returns on the first matching reply.
                String synnowdata = intent.getStringExtra("synnowdata");
                String synhistordata = intent.getStringExtra("synhistordata");
                MyMap map = new MyMap();
                map.put("synnowdata", synnowdata);
                map.put("synhistordata", synhistordata);
                map.put("XRPageID", TAG);
                map.put("result", intent.getStringExtra("result"));
                map.put("error-msg", intent.getStringExtra("error-msg"));
                temporary.add(map);
                if(map != null) {
                    for(Object obj:temporary) {
                        jsonArray.put(obj.toString().replace("=", ":"));
                    }
                    ReturnDataAboveActivity(jsonArray.toString());
                } 
           }else if(TAG.equals("XRTSystemsettings_select")) {
               // Returns the bare "result" text, without JSON, as soon as it is non-null.
               String result =  intent.getStringExtra("result");
               if(result != null) {
                   ReturnDataAboveActivity(result);
               }
          }
        }
    }
    
    /**
     * Every caller-facing branch ends here, with RESULT_OK and the text under "ReturnResultData",
     * even for error replies.
     */
    public void ReturnDataAboveActivity(String result) {
        /*处理结果返回到上一个界面*/
        Intent mIntent = new Intent();
        mIntent.putExtra("ReturnResultData", result);
        setResult(RESULT_OK,mIntent);
        finish();   //finish()之后该活动会被销毁，保存状态应该在onPause()中处理                         
    }

}

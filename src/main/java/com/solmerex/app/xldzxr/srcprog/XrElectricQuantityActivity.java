/*
 * Requests the "XRElectricQuantity" page. The comma-separated "key=value" input from the launching
 * intent becomes a tagged request map, which goes to XLModelDataInterface, and the activity then
 * waits for a reply on the shared local broadcast action. A reply is used only when its
 * "parameter" map carries the same page ID. Its "map" list, the "tXRMElectric" value, the result
 * and the error text are packed into one map, serialized into a JSON array, and returned as the
 * activity result.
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

public class XrElectricQuantityActivity extends Activity {
    private static final String TAG = "XRElectricQuantity";
    /**
     * Read from the InputDownStr extra in onCreate, and kept empty when the launching intent has
     * no extras.
     */
    String AboveActStr = "";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * RegisterBroadcast comes first so the receiver exists before the request is sent in
     * SendDataDownActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegisterBroadcast();//====注册广播
        GetAboveActivityData();//==获取上一个Activity传入数据
        SendDataDownActivity();//==组合数据进行业务处理
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removes the receiver registered in onCreate, so replies no longer reach a destroyed
        // activity.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /***
     * 注册广播
     */
    public void RegisterBroadcast(){
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("XLViewCommonNotification");
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("XLViewCommonNotification")){
                @SuppressWarnings("unchecked")
                HashMap<String, Object> parameter = (HashMap<String, Object>) intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };

    /***
     * 获取上一个Activity传入数据
     */
    public void GetAboveActivityData(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            AboveActStr = bundle.getString("InputDownStr", "");
        }
    }

    /**
     * 组合数据进行业务处理
     */
    public void SendDataDownActivity(){
        // Each comma-separated item is key=value. "a=1,b=2" gives {a=1, b=2}, "a=" gives an empty
        // value, and a bare "a" is skipped.
        String[] mArray = AboveActStr.split(",");
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        for (String temp : mArray){
            String[] arr1 = temp.split("=", -1);
            if(arr1.length < 2) {
                continue;
            }
            Log.d("----1", arr1[0].toString()+arr1[1].toString());
            parameter.put(arr1[0].toString(), arr1[1].toString());
        }
        // Added last, so it wins over any parsed input key also named XRPageID.
        parameter.put("XRPageID", "XRElectricQuantity");
        XLModelDataInterface.getInstance().commonRequest(parameter);
    }

    /***
     * 业务处理
     * */
    void handleReply(Intent intent, HashMap<String, Object> parameter){
        // A broadcast for another page, or one without a parameter map, is skipped, and this
        // activity keeps waiting.
        if(parameter!=null && "XRElectricQuantity".equals(parameter.get("XRPageID"))) {
            JSONArray jsonArray=new JSONArray();
            ArrayList<MyMap> hashlist=new ArrayList<MyMap>();
            ArrayList mArrayList = null;
            MyMap dataMap=new MyMap();
            // The reply's "map" list is stored under the new key XRMElectric. tXRMElectric, result
            // and error-msg keep their own names and are null when the reply lacks them.
            mArrayList= intent.getParcelableArrayListExtra("map");
            dataMap.put("XRMElectric",mArrayList);
            dataMap.put("XRPageID","XRElectricQuantity");
            dataMap.put("tXRMElectric",intent.getStringExtra("tXRMElectric"));
            dataMap.put("result", intent.getStringExtra("result"));
            dataMap.put("error-msg", intent.getStringExtra("error-msg"));
            // This is the only map in hashlist, so the JSON array returned has a single element.
            hashlist.add(dataMap);
            // Without a "map" list nothing is returned unless the reply is an error ("NO"), and the
            // activity stays open for another reply.
            if(mArrayList!=null || "NO".equals(intent.getStringExtra("result"))) {
                for(Object o:hashlist){
                    // The map's string form goes in as one JSON string, with every '=' replaced by
                    // ':', including any inside values.
                    jsonArray.put(o.toString().replace("=",":"));
                }
                //返回给上一个Activity
                ReturnDataAboveActivity(jsonArray.toString());
            }
        }
    }


    /**
     * 返回给上一个Activity
     */
    public void ReturnDataAboveActivity(String mResultData){
        Intent mIntent = new Intent();
        mIntent.putExtra("ReturnResultData", mResultData);
        // The result code is RESULT_OK even for error replies, so only the ReturnResultData text
        // shows the outcome.
        setResult(Activity.RESULT_OK,mIntent);
        finish();
    }
}

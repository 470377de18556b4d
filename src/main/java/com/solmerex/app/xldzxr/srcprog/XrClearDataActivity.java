/*
 * Takes a comma-separated "key=value" string from the launching activity, turns it into a request
 * map tagged with page ID "XREmpty", hands it to the shared XLModelDataInterface, and then waits
 * for a local broadcast with the reply. A reply is accepted only when its "parameter" map carries
 * that same page ID. Its "XRAccomplish" text is then set as the activity's result, and the
 * activity finishes.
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

public class XrClearDataActivity extends Activity {
    private static final String TAG = "XREmpty";
    /**
     * Holds the InputDownStr extra. It stays empty when the intent has no extras, and then the
     * request carries only the page ID.
     */
    String AboveActStr = "";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The receiver is registered before SendDataDownActivity sends the request, so it is already
     * listening when any reply is broadcast.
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
        // mLocalBroadcastManager is set by RegisterBroadcast during onCreate, so it is non-null
        // here. Unregistering stops the manager from keeping this finished activity's receiver.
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
            // Several page activities listen on this one action, so this check does not pick the
            // page. handleReply does that by looking at the page ID in the parameter map.
            if(intent.getAction().equals("XLViewCommonNotification")){
                // The cast is unchecked. A reply without a "parameter" extra gives null here, and
                // handleReply rejects it.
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
        // Each comma-separated item is key=value. "a=1,b=2" gives {a=1, b=2}. In "a=1=2" only "1" is
        // kept, "a=" gives an empty value, and a bare "a" or an empty input is skipped.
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
        // This is put after the parsed items, so an input item named XRPageID cannot replace the
        // tag that handleReply matches on.
        parameter.put("XRPageID", "XREmpty");
        XLModelDataInterface.getInstance().commonRequest(parameter);
    }

    /***
     * 业务处理
     * */
    void handleReply(Intent intent, HashMap<String, Object> parameter){
        // A reply for another page, or one with no parameter map, is ignored and the activity
        // stays open. XRAccomplish is passed on as it is, and is null when the reply lacks it.
        if(parameter!=null && "XREmpty".equals(parameter.get("XRPageID"))) {
            //业务处理完成,mReturnResultStrData表示业务处理的结果信息 返回给上一个Activity
            String mReturnResultStrData = intent.getStringExtra("XRAccomplish");
            //返回给上一个Activity
            ReturnDataAboveActivity(mReturnResultStrData);
        }
    }

    /**
     * 返回给上一个Activity
     */
    public void ReturnDataAboveActivity(String mResultData){
        Intent mIntent = new Intent();
        mIntent.putExtra("ReturnResultData", mResultData);
        // The code is RESULT_OK for every reply, so the caller can only tell outcomes apart
        // through the ReturnResultData text.
        setResult(Activity.RESULT_OK,mIntent);
        finish();
    }
}

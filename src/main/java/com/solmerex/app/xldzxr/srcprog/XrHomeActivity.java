/*
 * Builds the "XRHome" request from the comma-separated "key=value" input and a first-login flag
 * derived from the login state that SharedPreferencesUtil stores. The request goes to
 * XLModelDataInterface, and a timestamp is logged. A matching local broadcast reply has its "map"
 * list, result, sort method and error text packed into one map, together with the same first-login
 * flag. That map becomes a one-element JSON array, which is returned to the caller. A second
 * timestamp, logged just before returning, closes the timed span.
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
import com.solmerex.app.util.SharedPreferencesUtil;
import com.solmerex.app.xldzxr.service.XrBaseFunction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class XrHomeActivity extends Activity {
    /**
     * Set while the request is built and read again in handleReply, so the reply carries the same
     * first-login flag the request was sent with.
     */
    String isFirstLogin;
    private static final String TAG = "XRHome";
    /**
     * Holds the InputDownStr extra. It stays empty when the launching intent has no extras, and
     * then only the first-login flag and page ID are sent.
     */
    String AboveActStr = "";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The receiver is registered before the request is sent, so any reply to it can be caught.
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
        // mLocalBroadcastManager is always set in onCreate, so this unregister call has a manager
        // to work on.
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
        for (String part : mArray){
            String[] arr = part.split("=", -1);
            if (arr.length < 2) {
                continue;
            }
            Log.d("two----1", arr[0].toString()+"="+arr[1].toString());
            parameter.put(arr[0].toString(), arr[1].toString());
        }

        // A stored state that is null, empty or "YES" counts as a first login: the flag becomes
        // "YES" and "AAA" is saved as the new state. Any other stored value is sent unchanged; for
        // example, a stored "AAA" sends XRFirstLogin=AAA.
        try {
            isFirstLogin= SharedPreferencesUtil.getLoginState(this);
            if ((isFirstLogin != null) && !(isFirstLogin.length() == 0) && !isFirstLogin.equals("YES")) {
                Log.d("isFirstLogin",isFirstLogin);
            } else {
                // 首次登录：标记为 YES 并保存登录状态
                isFirstLogin = "YES";
                Log.d("isFirstLogin",isFirstLogin);
                SharedPreferencesUtil.saveLoginState("AAA",this);
            }
        }catch (Exception e){

        }
        // If reading or saving the state throws, the exception is dropped. isFirstLogin then keeps
        // what it already held: null on a fresh activity if the read failed, or "YES" if only the
        // save failed.
        Log.d("isFirstLogin",isFirstLogin);
        parameter.put("XRFirstLogin",isFirstLogin);
        // The page ID is put last, so it overrides an input item of the same name. XRFirstLogin
        // likewise replaces any parsed key called XRFirstLogin.
        parameter.put("XRPageID", "XRHome");
        XLModelDataInterface.getInstance().commonRequest(parameter);
        // This start timestamp is paired with the one logged in handleReply just before the result
        // is returned, so the two log lines bracket the request-to-reply time.
        final String checkspeedtime=XrBaseFunction.GetSysTimeToyyyymmddhhmissmill();

        Log.e("checkspeedtime:主界面示例公司的代码开始运行", checkspeedtime);
    }

    /***
     * 业务处理
     * */
    void handleReply(Intent intent, HashMap<String, Object> parameter){
        // A reply without a parameter map, or tagged for another page, is ignored, and the
        // activity keeps waiting.
        if(parameter!=null && "XRHome".equals(parameter.get("XRPageID"))) {
            JSONArray jsonArray=new JSONArray();
            ArrayList<MyMap> hashlist=new ArrayList<MyMap>();
            ArrayList mArrayList = null;
            MyMap dataMap=new MyMap();
            // The reply's "map" list is stored under XRHPower. Sortingmethod, result and error-msg
            // keep their names and are null when the reply lacks them.
            mArrayList= intent.getParcelableArrayListExtra("map");
            dataMap.put("XRHPower",mArrayList);
            dataMap.put("XRPageID","XRHome");
            dataMap.put("result", intent.getStringExtra("result"));
            dataMap.put("Sortingmethod", intent.getStringExtra("Sortingmethod"));
            // This comes from the field set while the request was built, not from the reply.
            dataMap.put("XRFirstLogin", isFirstLogin);
            dataMap.put("error-msg", intent.getStringExtra("error-msg"));
            // hashlist holds only this map, so the returned array has one element.
            hashlist.add(dataMap);
            // Without a "map" list nothing is returned unless the reply is an error ("NO"), and the
            // activity stays open for another reply.
            if(mArrayList!=null || "NO".equals(intent.getStringExtra("result"))) {

                for(Object o:hashlist){
                    // The map's string form is stored as one JSON string, with every '=' changed
                    // to ':', including any '=' inside a value.
                    jsonArray.put(o.toString().replace("=",":"));
                }
                Log.i("zy_home",jsonArray.toString());
                // The end timestamp is logged only when a result is actually returned, so waiting
                // replies do not close the timed span.
                final String checkspeedtime=XrBaseFunction.GetSysTimeToyyyymmddhhmissmill();

                Log.e("checkspeedtime:主界面示例公司的代码运行结束", checkspeedtime);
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
        // Error replies also end with RESULT_OK, so the caller must inspect the returned text.
        setResult(Activity.RESULT_OK,mIntent);
        finish();
    }

}

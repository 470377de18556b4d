/*
 * Reads a "::"-separated account and password from the launching activity and hands them to
 * XLModelDataInterface as a "login" request tagged with xl-name "XrLoginActivity". A reply arrives
 * as a local broadcast on the shared action and is handled only if its parameter map has that
 * xl-name. Code "1" returns "1" to the caller; any other code returns the reply's error message.
 * The activity finishes either way.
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

public class XrLoginActivity extends Activity {

    private static final String TAG = "XrLoginActivity";
    /**
     * Set from the InputDownStr extra in onCreate, and left empty only when the intent has no
     * extras at all.
     */
    String AboveActStr = "";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Registering the receiver first means it is ready before the login request goes out in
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
        // Pairs with the registration in onCreate, so no reply is delivered to this activity once
        // it is destroyed.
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
                // A reply lacking the "parameter" extra casts to null here, and handleLoginResult
                // drops it.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> parameter = (HashMap<String, Object>) intent.getSerializableExtra("parameter");
                handleLoginResult(intent,parameter);
            }
        }
    };

    /***
     * 获取上一个Activity传入数据
     */
    public void GetAboveActivityData(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            AboveActStr = bundle.getString("InputDownStr");
        }
    }

    /**
     * 组合数据进行业务处理
     */
    public void SendDataDownActivity(){
        // 输入格式：账号::密码
        String[] mArray = AboveActStr.split("::");
        String username,psw;
        // Only an input that splits into exactly two parts is used. "joe::pw" sends joe and pw,
        // while "joe::" (one part after split drops the trailing empty string) or "a::b::c" (three
        // parts) sends the placeholder pair below.
        if (mArray.length==2){
            username= mArray[0];
            psw=mArray[1];
        }else {
            username = "errorusername";
            psw = "errorpassword";
        }
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        // handleLoginResult matches replies on this xl-name, so it must stay the same in both
        // places.
        parameter.put("xl-name", "XrLoginActivity");
        parameter.put("request-type", "login");
        parameter.put("account", username);
        parameter.put("password", psw);
        XLModelDataInterface.getInstance().commonRequest(parameter);
    }

    /***
     * 业务处理
     * */
    void handleLoginResult(Intent intent, HashMap<String, Object> parameter){
        if(parameter!=null && "XrLoginActivity".equals(parameter.get("xl-name"))) {
            // result is only logged; the reply is judged by resulCodeStr.
            boolean result= intent.getBooleanExtra("result",false);
            Log.e("testtestupdata",result+";");
            String resulCodeStr = intent.getStringExtra("resulCodeStr");
            Log.e("testtestupdata",resulCodeStr+";;;");
            //返回给上一个Activity
            if (resulCodeStr!=null){

                // A null resulCodeStr returns nothing and leaves the activity open. "1" returns
                // "1"; any other code returns the error-msg extra, which is null when the reply
                // has none.
                if (resulCodeStr.equals("1")){
                    Log.e("testtestupdata","vaild");
                    ReturnDataAboveActivity("1");
                }else {
                    String mString= intent.getStringExtra("error-msg");
                    Log.e("returnerrormsg","error");
                    ReturnDataAboveActivity(mString);
                }
            }
        }
    }

    /**
     * 返回给上一个Activity
     */
    public void ReturnDataAboveActivity(String mResultData){
        Intent mIntent = new Intent();
        mIntent.putExtra("ReturnResultData", mResultData);
        // Both success and failure are sent back as RESULT_OK, so the caller must read
        // ReturnResultData to tell them apart.
        setResult(Activity.RESULT_OK,mIntent);
        finish();
    }
}

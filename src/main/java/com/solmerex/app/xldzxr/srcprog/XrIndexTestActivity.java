/*
 * Reads a "::"-separated name and password from the launching activity and sends them to
 * XLModelDataInterface as a "test" request with xl-name "XrIndexTestActivity". Replies come in as
 * local broadcasts on the shared action. One is acted on only when its parameter map carries that
 * same xl-name, and its resulCodeStr decides what text is returned as ReturnResultData before the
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

public class XrIndexTestActivity extends Activity {

    private static final String TAG = "XrIndexTestActivity";
    /**
     * Filled from the InputDownStr extra in onCreate, and left empty when the intent has no
     * extras.
     */
    String AboveActStr = "";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The receiver must be registered before SendDataDownActivity sends the request, so a reply
     * cannot arrive with nothing listening.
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
        // Undoes the registration made in onCreate, so the manager stops delivering replies to
        // this destroyed activity.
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
                // The unchecked cast yields null when the reply has no "parameter" extra, and
                // handleLoginResult then ignores the reply.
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
        // 输入格式：用户名::密码
        String[] mArray = AboveActStr.split("::");
        String username,psw;
        // Only exactly two parts are used. "bob::pw" gives bob and pw. "bob::" splits to one part,
        // because split drops trailing empty strings, and "a::b::c" splits to three, so both fall
        // back to the placeholder pair.
        if (mArray.length==2){
            username= mArray[0];
            psw=mArray[1];
        }else {
            username = "errorusername";
            psw = "errorpassword";
        }
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        // Replies are matched on this xl-name value, not on an XRPageID.
        parameter.put("xl-name", "XrIndexTestActivity");
        parameter.put("request-type", "test");
        parameter.put("testname", username);
        parameter.put("testpsw", psw);
        XLModelDataInterface.getInstance().commonRequest(parameter);
    }

    /***
     * 业务处理
     * */
    void handleLoginResult(Intent intent, HashMap<String, Object> parameter){
        if(parameter!=null && "XrIndexTestActivity".equals(parameter.get("xl-name"))) {
            // result is only logged here; what is returned depends on resulCodeStr alone.
            boolean result= intent.getBooleanExtra("result",false);
            Log.e("testtestupdata",result+";");
            String resulCodeStr = intent.getStringExtra("resulCodeStr");
            Log.e("testtestupdata",resulCodeStr+";;;");
            //返回给上一个Activity
            if (resulCodeStr!=null){

                // With no resulCodeStr nothing is returned, and the activity keeps waiting. Code
                // "22" returns the reply's "f" extra, which is null if absent; any other code
                // returns "0".
                if (resulCodeStr.equals("22")){
                    Log.e("testtestupdata","vaild");
                    ReturnDataAboveActivity(intent.getStringExtra("f"));
                }else {
                    Log.e("returnerrormsg","error");
                    ReturnDataAboveActivity("0");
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
        // Every outcome, including the "0" failure value, is reported with RESULT_OK.
        setResult(Activity.RESULT_OK,mIntent);
        finish();
    }
}

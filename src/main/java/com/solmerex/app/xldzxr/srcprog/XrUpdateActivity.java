/*
 * Relays an update request for its caller without a screen. The comma-separated key=value string
 * from the launching intent becomes a map tagged with page ID "XRUpdate" and goes to
 * XLModelDataInterface. The first local "XLViewCommonNotification" broadcast whose parameter map
 * carries that page ID ends the activity and passes its "XRUNetwork" extra back as the result. The
 * receiver lives from onCreate to onDestroy.
 */
package com.solmerex.app.xldzxr.srcprog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.app.model.XLModelDataInterface;

import java.util.HashMap;

public class XrUpdateActivity extends Activity{
	
	private static final String TAG = "XRUpdate";
	LocalBroadcastManager  mLocalBroadcastManager;
	
	String AboveActStr="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		RegisterBroadcast();
		GetAboveActivityData();
		SendDataDownActivity();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy(){
		Log.d(TAG, "onDestroy");
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	public  void RegisterBroadcast(){
		 mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("XLViewCommonNotification");
		  
		    mLocalBroadcastManager.registerReceiver(mReceiver, filter);	
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("XLViewCommonNotification")){
                HashMap<String,Object> parameter = (HashMap<String, Object>) intent.getSerializableExtra("parameter");
                handleReply(intent,parameter);
            }
        }
    };
	
    public void GetAboveActivityData(){
	  	 //获取上一个Act传过来的数据
	  	     Intent intent=getIntent();
	  	     Bundle bundleget = intent.getExtras();
	  	     
	  	     if (bundleget != null) {
	  	    	AboveActStr=bundleget.getString("InputDownStr", "");
	  	     }
	   }
	   public void SendDataDownActivity()
	   {
		    // Same parsing as the sibling activities: "k=v" pairs split on ',', entries without
		    // '=' skipped, and an empty string giving only the XRPageID entry.
		    String  mArray[]=AboveActStr.split(",");
	        HashMap<String,Object> map = new HashMap<String, Object>();
	        
	        for (String string : mArray) {
				String arr1[]= string.split("=", -1);
				if (arr1.length < 2) {
					continue;
				}
				Log.d("----1",arr1[0].toString()+arr1[1].toString());
				map.put(arr1[0].toString(), arr1[1].toString());
			}
	        
			map.put("XRPageID", TAG);
			
	        XLModelDataInterface.getInstance().commonRequest(map);
	   }
	   
	   void handleReply(Intent intent,HashMap<String, Object> map) {
	    	
			// Replies for other pages share the broadcast action and are ignored here.
			if(map != null && (TAG.equals(map.get("XRPageID")))){
				
				// If the extra is absent, null is passed back as ReturnResultData.
				ReturnDataAboveActivity(intent.getStringExtra("XRUNetwork"));
			}
		}
	   public void ReturnDataAboveActivity(String mResult)

		{

			Intent mIntent = new Intent();

			// The caller reads this extra together with RESULT_OK once the activity finishes.
			mIntent.putExtra("ReturnResultData", mResult);

			//设置返回

			XrUpdateActivity.this.setResult(RESULT_OK, mIntent);

			finish();

		}
	   public void setProcessBar()
		{
			// Counts a horizontal progress dialog from 0 to 100, one step per 50 ms, so about five
			// seconds, then dismisses it and finishes the activity.
			final ProgressDialog proDia = new ProgressDialog(XrUpdateActivity.this); 
			proDia.setTitle("数据更新"); 
			proDia.setMessage("请耐心等待"); 
			proDia.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
			proDia.setMax(100); 
			proDia.setProgress(0); 
			proDia.onStart(); 
			 
			new Thread(){ 
			    public void run(){ 
			        for(int i=0;i<100;i++){ 
			            try { 
			               //开始线程首先休眠
			            	Thread.sleep(50); 
			                
			            } catch (Exception e) {} 
			            // An interrupted sleep is swallowed above, and the step still counts.
			            proDia.incrementProgressBy(1); 
			        } 
			        proDia.dismiss(); //进度达到100之后，消失对话框
					
			        finish();
				  } 
			}.start(); 
			// The dialog is shown after the counting thread has already started.
			proDia.show();
		}
}

/*
 * A Cordova plugin that starts the activity class named by the first JS argument, handing it the
 * action as "InputDownStr", and waits for that activity's result. The callback is kept in
 * McallbackContext between execute and onActivityResult. RESULT_OK returns the "ReturnResultData"
 * string to JavaScript, and every other result code is reported as an error.
 */
package com.solmerex.app.xldzxr.service;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 调用电压电流原生插件类
 * 
 * 
 */
public class XrCallVoltageCurrentPlugin extends CordovaPlugin {
	
	/** 定义一个变量 等到直接调用调用原生态窗口的时候返回值 到调用处  Executor **/ 
	CallbackContext McallbackContext =null;
	public static final String ACTION = "VoltageCurrent";
	
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// js的参数
		
			if ( !action.equals("" )&& action != null) {	
				
							try{							
								Intent intent =  new Intent().setClass(cordova.getActivity(), Class.forName(args.getString(0)));     /** 可以打开任何view**/								
								// The launched activity reads this extra to learn which action was
								// requested; for example, "VoltageCurrent" arrives under the key
								// "InputDownStr".
								intent.putExtra("InputDownStr",action);   //传递入口参数
								
								cordova.startActivityForResult(this, intent,1);   /**  执行插件结束后把当前类作为onActivityResult的第一个参数 **/ 
								McallbackContext = callbackContext;
							}catch (Exception e) {
								e.printStackTrace();
								return false;
							} 
					} else {
						return false;
					}
			return true;
	}
	/** onActivityResult返回到cordova的callbackContext上 **/  
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// With RESULT_OK, the returned Intent must have extras, since getExtras() is used
		// directly. Example: a finish without setResult gives RESULT_CANCELED (0) and sends
		// error(0).
		switch(resultCode){
	        case Activity.RESULT_OK:
	        	String returnData = intent.getExtras().getString("ReturnResultData");
	        	PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT); /** 首先返回一个成功的空值类型  PluginResult.Status.NO_RESULT **/ 
	        	pluginResult.setKeepCallback(true);/** 对于返回值之后的内容  因为要保存一份  所以也有返回值 setKeepCallback(true)**/  
	        	McallbackContext.sendPluginResult(pluginResult);
	        	McallbackContext.success(returnData);
				break;
			default:McallbackContext.error(resultCode);break;
		}
		
	}
	

}

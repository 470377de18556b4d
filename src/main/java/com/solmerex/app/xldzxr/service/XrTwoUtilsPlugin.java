/*
 * Sends the caller to a native activity and back. execute starts the activity class named in
 * args[0], passing the action as InputDownStr, and saves the callback. onActivityResult resolves
 * that callback with the ReturnResultData extra on RESULT_OK, or rejects it with the result code.
 */
package com.solmerex.app.xldzxr.service;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class XrTwoUtilsPlugin extends CordovaPlugin{
	public static final String ACTION="XRTwoUtils";

    /**
     * Each execute overwrites this, so an earlier pending call gets no answer once a new one
     * starts.
     */
    CallbackContext McallbackContext=null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)throws JSONException {
		boolean result=true;
		if(action.equals("") || action==null){
			result=false;
			return result;
		}
			try{

				// If args[0] is absent or names no loadable class, the exception is caught and
				// execute returns false.
				Intent intent=new Intent().setClass(cordova.getActivity(), Class.forName(args.getString(0)));
				intent.putExtra("InputDownStr", action);
				this.cordova.startActivityForResult(this, intent, 1);
                McallbackContext=callbackContext;
				} catch(Exception ex) {
				    ex.printStackTrace();
				    result=false;
				}
            return result;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(resultCode) {

                case Activity.RESULT_OK:
                         String returnData = intent.getExtras()
           					.getString("ReturnResultData");
                         PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                         pluginResult.setKeepCallback(true);
                         McallbackContext.sendPluginResult(pluginResult);
                         McallbackContext.success(returnData);
                        break;

                default: // other result codes, as when the user goes back
                         // Error carries the numeric code, such as 0 for Activity.RESULT_CANCELED.
                         McallbackContext.error(resultCode);
        }
    }

}

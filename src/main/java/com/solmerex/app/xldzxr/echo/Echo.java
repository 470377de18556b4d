/*
 * A Cordova plugin whose execute hands each call to a new background thread and returns true at
 * once. On that thread, executeFunc answers "echo" and "other" with values from EchoReplies and
 * sends an error for any other action. An exception thrown on the thread is reported to the
 * callback as its toString text.
 */
package com.solmerex.app.xldzxr.echo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Echo extends CordovaPlugin {

	public boolean executeFunc(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		boolean pass = true;
		System.out.println("111111111111111111111111");
		if (action.equals("echo")) {
			String answer = EchoReplies.getString("Test")[0];
			callbackContext.success(answer);
		} else if (action.equals("other")) {
			String answer = EchoReplies.getMap("Test");
			callbackContext.success(answer);
		} else {
			callbackContext.error("BBB");
			pass = false;
		}

		return pass;
	}

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		System.out.println("2222222222222222222222");
		// Running off the calling thread means execute never waits for the reply; results reach
		// JavaScript only through callbackContext.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					executeFunc(action, args, callbackContext);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(e.toString());
				}
			}
		}).start();

		return true;
	}

}

/*
 * Checks local login credentials and reports the outcome as a "XLViewCommonNotification" local
 * broadcast that carries the original parameters. Input is rejected in order: empty, outside the
 * length range, then failing PublicDefine.testInputString. A valid login is then compared with the
 * first AccountInfo row. If the table is empty, the credentials are saved as that row and
 * accepted, and follow-up data loading starts on a background thread. init must be called before
 * processForLogin, because every path broadcasts through mLocalBroadcastManager.
 */
package com.solmerex.business.manager.loginmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.InitBusiness;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.HashMap;

public class LoginManager {

	private static LoginManager instance = null;

	private LocalBroadcastManager mLocalBroadcastManager;
	public void init(Context context) {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
	}
	public static synchronized LoginManager getInstance() {

		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}
	
	public void processForLogin(HashMap<String, Object> paramDict) {

		Intent intent = new Intent("XLViewCommonNotification");

		intent.putExtra("parameter", paramDict);
		intent.putExtra("result", true);
		// The login page reads its verdict from resulCodeStr: "1" is success.
		intent.putExtra("resulCodeStr", "0");
		// Both values are cast from the map and their length is read, so the caller must supply
		// non-null strings under "account" and "password".
		String account = (String) paramDict.get("account");
		String password = (String) paramDict.get("password");
		Log.v("account", account);
		if (account.length() == 0 || password.length() == 0) {
			intent.putExtra("result", false);
			intent.putExtra("error-msg", "用户名或密码为空");
			mLocalBroadcastManager.sendBroadcast(intent);
			return;
		}
		// Bounds are inclusive: a 3-character account passes, while "ab" or a 21-character value
		// is rejected.
		if ((account.length() < 3) || (account.length() > 20) || (password.length() < 3) || (password.length() > 20)) {
			intent.putExtra("result", false);
			intent.putExtra("error-msg", "用户名和密码需在3-20个字符之间");	
			mLocalBroadcastManager.sendBroadcast(intent);
			return;
		}
		if (!PublicDefine.testInputString(account) || !PublicDefine.testInputString(password)) {
			// This path sets "result" to the string "NO", while the other failures use the boolean
			// false, so readers of the intent must accept both types.
			intent.putExtra("result", "NO");
			intent.putExtra("error-msg", "用户名和密码只能是字母和数字-20个字符之间");
			mLocalBroadcastManager.sendBroadcast(intent);
			return;
		}

		DBManager dbManager = DBManager.getInstance();
		try
		{
			dbManager.openDatabase();
			
			// Every row is fetched, but only the first is compared, so the table acts as a single
			// stored account.
			Cursor cursor = dbManager.query("AccountInfo", null, null, null, null , null, null,null);
			// exist?
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// compare with password
				if (account.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name"))) && 
				    password.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("password")))) {
				    	// Name and password both match case-insensitively, so "Admin"/"Pass" is
				    	// accepted for a stored "admin"/"pass".
				    	Log.v("login", "account and password is right");
						LoginAccountInfo.getInstance().currentAccount = account;
						
						intent.putExtra("result", true);
						intent.putExtra("resulCodeStr", "1");
						mLocalBroadcastManager.sendBroadcast(intent);
						cursor.close();
						return;

				} else {
					Log.v("right account", cursor.getString(cursor.getColumnIndex("name")));
					cursor.close();
					intent.putExtra("result", false);
					intent.putExtra("error-msg", "用户名或密码错误");
					mLocalBroadcastManager.sendBroadcast(intent);
					return;
				}
			} else {
				// No stored account yet: the first credentials that pass validation are registered
				// and treated as a successful login.
				cursor.close();
				
				ContentValues accountinfo = new ContentValues();
				accountinfo.put("name",account);
				accountinfo.put("password",password);
	
				dbManager.insert("AccountInfo", accountinfo);
				LoginAccountInfo.getInstance().currentAccount = account;

				intent.putExtra("result", true);
				intent.putExtra("resulCodeStr", "1");
				mLocalBroadcastManager.sendBroadcast(intent);
				Log.v("login", "account and password is right");
						LoginAccountInfo.getInstance().currentAccount = account;
						
						// Runs getDataAfterLogin off the calling thread, so the broadcast above
						// goes out before that work starts.
						new Thread(new Runnable() {
							@Override
							public void run() {
								InitBusiness.getInstance().getDataAfterLogin();
							}
						}).start();
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path after openDatabase, including the early returns inside the try,
			// so the database is always closed.
			dbManager.closeDatabase();
		}
	}

}

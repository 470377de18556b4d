/*
 * Tracks whether a first login has happened, using one string flag in the "isFirstLogin"
 * preferences file. The getter returns "YES" until the saver has run once, and "NO" after that.
 */
package com.solmerex.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 共享偏好类 的管理类 用来保存和获取需要本地储存的数据
 * 
 */
public class SharedPreferencesUtil {

	/**
	 * 保存登录状态
	 * 
	 * @throws Exception
	 */
	public static void saveLoginState(String state, Context context)
			throws Exception {

		SharedPreferences userinfo = context.getSharedPreferences(
				"isFirstLogin", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = userinfo.edit();
		ed.putString("XRFirstLogin", "NO");
		ed.commit();
	}

	public static String getLoginState(Context context) throws Exception {
		SharedPreferences userinfo = context.getSharedPreferences(
				"isFirstLogin", Context.MODE_PRIVATE);
		// Falls back to "YES" when the key has never been written, e.g. on a fresh install.
		return userinfo.getString("XRFirstLogin", "YES");
	}

}

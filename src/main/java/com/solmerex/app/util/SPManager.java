/*
 * Reads and writes boolean settings in one private SharedPreferences file named by SP_NAME. Each
 * call reopens that file by name, so the getter and the setter always work on the same store.
 */
package com.solmerex.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全局通用的SharedPreferences
 * 
 */
public class SPManager {

	/**
	 * 保存在手机里面的文件名
	 */
	private static final String SP_NAME = "xldz";

	/**
	 * 取得Boolean类型的值
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		SharedPreferences settings = context.getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}

	/**
	 * 存储Boolean类型的值
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		// commit() writes to storage synchronously before returning, so the value is already
		// persisted when setBoolean returns.
		sp.edit().putBoolean(key, value).commit();
	}

}

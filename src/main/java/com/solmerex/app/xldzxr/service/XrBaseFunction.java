/*
 * Formats the current local time as a Chinese-style date and time string with zero-padded fields.
 */
package com.solmerex.app.xldzxr.service;

import java.util.Calendar;

public class XrBaseFunction{

	/**
	 * 获取系统时间并转换为 yyyy年MM月dd日  HH:mm:ss:毫秒
	 * @return
	 */
	public static  String GetSysTimeToyyyymmddhhmissmill() { 
		Calendar calendar = Calendar.getInstance(); 
		// Adding 100 and keeping characters 1 to 2 pads each field to two digits. Example:
		// Calendar's zero-based March index 2 becomes 2+100+1=103, which gives "03". Milliseconds
		// stay unpadded, so 7 prints as "7".
		return String.valueOf(calendar.get(Calendar.YEAR))+"年"+String.valueOf(calendar.get(Calendar.MONTH)+100+1).substring(1, 3)+"月" 
		         +String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)+100).substring(1, 3)+"日  " 
		         +String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)+100).substring(1, 3)+":" 
		         +String.valueOf(calendar.get(Calendar.MINUTE)+100).substring(1, 3)+":" 
		         +String.valueOf(calendar.get(Calendar.SECOND)+100).substring(1, 3)+":" 
		         +String.valueOf(calendar.get(Calendar.MILLISECOND))+"";
	} 
	
}

/*
 * Reads the current account's recent alarm events from the local EventDataNew table and broadcasts
 * them as display maps. It also marks single events as read and counts the unread ones. loadData
 * and getUnreadCount use the same window, starting at nsdateAddDayWithDate(now, -7, 7) and
 * compared with evTime as yyyy-MM-dd HH:mm:ss text, so setReadFlag's updates lower the count that
 * getUnreadCount returns. Each method opens and closes the database itself.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 报警管理以及通知对象
 * 
 */
public class XLEventManager extends BaseSyncManager {

	private static XLEventManager instance;
	
	public static final String TAG = XLEventManager.class.getSimpleName();
	

	public static synchronized XLEventManager getInstance() {
		if (instance == null) {
			instance = new XLEventManager();
		}
		return instance;
	}
	
	
	
	public void loadData(HashMap paramMap) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date old = PublicDefine.nsdateAddDayWithDate(new Date(System.currentTimeMillis()), -7, 7); // 获取一周以前的时间
		// start is compared with evTime as text, so the filter is chronological only while evTime
		// is stored in this same zero-padded pattern.
		String start = sdf.format(old);
		
		DBManager.getInstance().openDatabase();
		
		// 查本地历史数据
		Cursor cursorPower = DBManager.getInstance().query("EventDataNew", null, "evTime >= ? and accountid = ?", new String[]{start, LoginAccountInfo.getInstance().currentMainAccount}, null, null, "evTime desc", null);// 对时间进行降序排列

		ArrayList<Object> eventValueArray = PublicDefine.readAllValue(cursorPower);// 保存的是报警列表0-n的结果值
		cursorPower.close();
		ArrayList resultArr = new ArrayList();
		for (Object event : eventValueArray) {
			ContentValues eventRow = (ContentValues) event;
			MyMap myMap = new MyMap();
			
			myMap.put("isready", PublicDefine.nullStringReturnZero(eventRow.getAsString("evReadFlag")));
			myMap.put("eventid", PublicDefine.nullStringReturn(eventRow.getAsString("evNo")));
			myMap.put("mpointname", PublicDefine.nullStringReturn(eventRow.getAsString("epname")));
			myMap.put("Exceptionname", PublicDefine.nullStringReturn(eventRow.getAsString("evName")));
			myMap.put("Exception_time", PublicDefine.getMilisecondStr(eventRow.getAsString("evTime")));
			myMap.put("Exceptiondetails", PublicDefine.nullStringReturn(eventRow.getAsString("evDetail")));
			resultArr.add(myMap);
			
			// Rows arrive newest first, so stopping after the row at index 200 keeps at most 201
			// of the most recent events.
			if (eventValueArray.indexOf(event) == 200) {
				break;// 到下标200为止，不再继续添加
			}	
		}
		DBManager.getInstance().closeDatabase();
		sendNoti(paramMap, "YES", null, resultArr);
		
	}


	private void sendNoti(HashMap paramMap,String result,String errormsg,ArrayList responseArr){
		//发送通知
		Intent intent = new Intent("XLViewCommonNotification");
		intent.putExtra("parameter", paramMap);
		// The rows go under "XRTException", not "data", although the action string is the one
		// XLEnergyQualityManager uses.
		intent.putExtra("XRTException", responseArr);
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);
		mLocalBroadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * Marks every row whose evNo equals paramMap's eventid as read, with no account filter. The
	 * stored "1" no longer passes the evReadFlag = '0' test in getUnreadCount.
	 */
	public void setReadFlag(HashMap paramMap) {
		
			DBManager db = DBManager.getInstance();
			db.openDatabase();
			
			ContentValues insertValues = new ContentValues();
			insertValues.put("evReadFlag", "1");
			
			db.update("EventDataNew", insertValues, "evNo = ?", new String[]{(String) paramMap.get("eventid")});
			
			db.closeDatabase();
	}
	
	/**
	 * Counts by fetching only the evNo column of matching rows and returning the list size; only
	 * flags stored exactly as '0' are counted.
	 */
	public int getUnreadCount(HashMap paramMap) {
		DBManager.getInstance().openDatabase();
		// 最近7天的时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date old = PublicDefine.nsdateAddDayWithDate(new Date(System.currentTimeMillis()), -7, 7); // 获取一周以前的时间
		String old_str = sdf.format(old);
		
		Cursor cursorPower = DBManager.getInstance().query("EventDataNew", new String[]{"evNo"}, "evReadFlag = '0' and accountid = ? and evTime >= ?", new String[]{LoginAccountInfo.getInstance().currentMainAccount, old_str}, null, null, null, null);
		ArrayList<Object> eventValueArray = PublicDefine.readAllValue(cursorPower);
		cursorPower.close();
		DBManager.getInstance().closeDatabase();
		return eventValueArray.size();
	}

}

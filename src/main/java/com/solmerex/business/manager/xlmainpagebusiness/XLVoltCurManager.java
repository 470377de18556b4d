/*
 * Builds six aligned 15-minute series, three from curve types 89–91 and three from 92–94, for one
 * device and measure point, starting at a given epoch-millisecond time. It reads matching
 * CurveData rows, indexes them by day and curve type, and picks each interval's value from the
 * row's cvPoint column. If the second-to-last interval has no curve-90 value, it waits for
 * SyncVoltCurManager to finish loading and reads the rows again. The finished lists go out in one
 * local broadcast.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.SyncVoltCurManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Shared as a lazily created singleton reached through getInstance.
 */
public class XLVoltCurManager extends BaseSyncManager {
	
	private static XLVoltCurManager instance = null;
	public static final String TAG = XLVoltCurManager.class.getSimpleName();

	/**
	 * Being synchronized keeps two threads that call it together from each creating an instance.
	 */
	public static synchronized XLVoltCurManager getInstance() {
		if (instance == null) {
			instance = new XLVoltCurManager();
		}
		return instance;
	}
	
	/**
	 * All map values are Strings; XRMEDay is parsed as epoch milliseconds and numberofrecords as
	 * an int, so a missing or non-numeric value throws before any broadcast.
	 */
	public void loadData(HashMap paramMap){
		String userId = (String) paramMap.get("userid");
		String mpointid = (String) paramMap.get("mpointid");
		String deviceid = (String) paramMap.get("deviceid");
		String XRMEDay = (String) paramMap.get("XRMEDay");
		String timeinterval = (String) paramMap.get("timeinterval");
		String numberofrecords = (String) paramMap.get("numberofrecords");
		
		DBManager.getInstance().openDatabase();
		ArrayList characteristicValueArray = new ArrayList();
		characteristicValueArray.add("89");
		characteristicValueArray.add("90");
		characteristicValueArray.add("91");
		characteristicValueArray.add("92");
		characteristicValueArray.add("93");
		characteristicValueArray.add("94");
		ArrayList<Object> dateTimeArray = getDiffFormatDateSetWithType(XRMEDay, timeinterval, numberofrecords);
		// Only deviceid and mpointid are bound as arguments; the curve types and date set are
		// joined straight into the IN clauses. Rows come back ordered by cvDataTime.
		Cursor cursor = DBManager.getInstance().query("CurveData", null, "cvCurveType in (" + PublicDefine.stringArrayListToString(characteristicValueArray) + ")and cvDataTime in ("
						+ PublicDefine.stringArrayListToString(dateTimeArray) + ") and epid = ? and cvMeasureNo = ?", new String[] { deviceid, mpointid }, null, null, "cvDataTime", null);
		ArrayList<Object> CurveDataArray = PublicDefine.readAllValue(cursor);
		cursor.close();

		HashMap<String, Object> powerValueDic = new HashMap<String, Object>();
		int count = CurveDataArray.size();
		for (int idx = 0; idx < count; idx++) {
			ContentValues tmpDict = (ContentValues) CurveDataArray.get(idx);
			// The key is cvDataTime followed by the curve type, such as a "yyyy-MM-dd" day then
			// "90". A later row with the same key replaces the earlier one.
			String key = String.format("%s", tmpDict.getAsString("cvDataTime") + tmpDict.get("cvCurveType") + "");
			powerValueDic.put(key, tmpDict);
		}

		boolean isNeedWait = true;
		int num = Integer.parseInt(numberofrecords);
		
		// The probe interval is the second-to-last one: with numberofrecords 96 it starts 94 × 15
		// minutes after XRMEDay.
		Date refDate1 = new Date(Long.parseLong(XRMEDay) + (num-2) * 15 * 60 * 1000);
		String dateStr1 = String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(refDate1),
			PublicDefine.getMonthWithDate(refDate1), PublicDefine.getDayWithDate(refDate1));
		// Maps a time of day to a slot from 1 to 96: 13:30 gives 13×4 + 30/15 + 1 = 55, and 00:00
		// gives 1.
		int cvPoint1 = PublicDefine.getHourWithDate(refDate1) * 4 + (PublicDefine.getMinuteWithDate(refDate1)/15 + 1);
		ContentValues info1B = (ContentValues) powerValueDic.get(dateStr1 + "90" + "");
		// If no curve-90 row exists for that day, isNeedWait keeps its initial true.
		if (info1B != null) {
			if (PublicDefine.isStringLengthMoreThanZero((String)info1B.get(String.format("cvPoint%d", cvPoint1)))) {
				isNeedWait = false;
			} else {
				isNeedWait = true;
			}
		}
		
		if (isNeedWait) {
			try {
				// Polls every 20 ms with no time limit, so the calling thread blocks for as long
				// as the sync manager reports loading.
				while (true) // 同步逻辑
				{
					if (SyncVoltCurManager.getInstance().getIsloading()) {
						Thread.sleep(20);
					} else {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 加载 从异步下载线程 进来的信息
			cursor = DBManager.getInstance().query("CurveData", null, "cvCurveType in (" + PublicDefine.stringArrayListToString(characteristicValueArray) + ")and cvDataTime in ("
							+ PublicDefine.stringArrayListToString(dateTimeArray) 
							+ ") and epid = ? and cvMeasureNo = ?", new String[] { deviceid, mpointid }, null, null, "cvDataTime", null);
			CurveDataArray = PublicDefine.readAllValue(cursor);
			cursor.close();

			// Replaced rather than cleared, so no entries from the first read remain.
			powerValueDic = new HashMap<String, Object>();
			count = CurveDataArray.size();
			for (int idx = 0; idx < count; idx++) {
				ContentValues tmpDict = (ContentValues) CurveDataArray.get(idx);
				String key = String.format("%s", tmpDict.getAsString("cvDataTime") + tmpDict.get("cvCurveType") + "");
				powerValueDic.put(key, tmpDict);
			}
		}
		
		ArrayList curArrA = new ArrayList();
		ArrayList curArrB = new ArrayList();
		ArrayList curArrC = new ArrayList();
		ArrayList voltArrA = new ArrayList();
		ArrayList voltArrB = new ArrayList();
		ArrayList voltArrC = new ArrayList();
		
		// Each pass adds exactly one map to each of the six lists, so every list ends with
		// numberofrecords entries and index i in every list refers to the same interval.
		for (int startIndex=0;startIndex<num;startIndex++) {
			Date refDate = new Date(Long.parseLong(XRMEDay) + startIndex * 15 * 60 * 1000);
			String dateStr = String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(refDate),
					PublicDefine.getMonthWithDate(refDate), PublicDefine.getDayWithDate(refDate));
			int cvPoint = PublicDefine.getHourWithDate(refDate) * 4 + (PublicDefine.getMinuteWithDate(refDate)/15 + 1);
			
			// "Time" starts as an empty string and is overwritten only when a row for that day and
			// curve type exists.
			MyMap info1 = new MyMap();
			info1.put("Time", "");
			ContentValues valueA = (ContentValues) powerValueDic.get(dateStr + "89" + "");
			if ((valueA != null)) {
				String PointString = (String) valueA.get(String.format("cvPoint%d", cvPoint));
				info1.put("Time", PublicDefine.stringForSomePointWithMultiple(PointString, 1, 1.0));
			}
			voltArrA.add(info1);
			
			MyMap info2 = new MyMap();
			info2.put("Time", "");
			ContentValues valueB = (ContentValues) powerValueDic.get(dateStr + "90" + "");
			if ((valueB != null)) {
				String PointString = (String) valueB.get(String.format("cvPoint%d", cvPoint));
				info2.put("Time", PublicDefine.stringForSomePointWithMultiple(PointString, 1, 1.0));
			}
			voltArrB.add(info2);
			
			MyMap info3 = new MyMap();
			info3.put("Time", "");
			ContentValues valueC = (ContentValues) powerValueDic.get(dateStr + "91" + "");
			if ((valueC != null)) {
				String PointString = (String) valueC.get(String.format("cvPoint%d", cvPoint));
				info3.put("Time", PublicDefine.stringForSomePointWithMultiple(PointString, 1, 1.0));
			}
			voltArrC.add(info3);
			
			
			// The maps for curve types 92–94 pass 3 instead of 1 to
			// stringForSomePointWithMultiple.
			info1 = new MyMap();
			info1.put("Time", "");
			valueA = (ContentValues) powerValueDic.get(dateStr + "92" + "");
			if ((valueA != null)) {
				String PointString = (String) valueA.get(String.format("cvPoint%d", cvPoint));
				info1.put("Time", PublicDefine.stringForSomePointWithMultiple(PointString, 3, 1.0));
			}
			curArrA.add(info1);
			
			info2 = new MyMap();
			info2.put("Time", "");
			valueB = (ContentValues) powerValueDic.get(dateStr + "93" + "");
			if ((valueB != null)) {
				String PointString = (String) valueB.get(String.format("cvPoint%d", cvPoint));
				info2.put("Time", PublicDefine.stringForSomePointWithMultiple(PointString, 3, 1.0));
			}
			curArrB.add(info2);
			
			info3 = new MyMap();
			info3.put("Time", "");
			valueC = (ContentValues) powerValueDic.get(dateStr + "94" + "");
			if ((valueC != null)) {
				String PointString = (String) valueC.get(String.format("cvPoint%d", cvPoint));
				info3.put("Time", PublicDefine.stringForSomePointWithMultiple(PointString, 3, 1.0));
			}
			curArrC.add(info3);
		}
		
		// Closes the database opened at the start before the results are broadcast.
		DBManager.getInstance().closeDatabase();
		// This path always reports "YES" with a null error message.
		sendNoti(paramMap,"YES",null, curArrA, curArrB, curArrC, voltArrA, voltArrB, voltArrC);
	}
	
	/**
	 * Puts the request map and the six lists into a "XLViewCommonNotification" intent, so
	 * receivers can match a reply to its request through "parameter".
	 */
	private void sendNoti(HashMap paramMap,String result,String errormsg,ArrayList curArrA,ArrayList curArrB,ArrayList curArrC,ArrayList voltArrA,ArrayList voltArrB,ArrayList voltArrC){
		Intent intent = new Intent("XLViewCommonNotification");
		intent.putExtra("parameter", paramMap);
		intent.putExtra("XRAAData", curArrA);
		intent.putExtra("XRBAData", curArrB);
		intent.putExtra("XRCAData", curArrC);
		intent.putExtra("XRAVData", voltArrA);
		intent.putExtra("XRBVData", voltArrB);
		intent.putExtra("XRCVData", voltArrC);
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);
		// mLocalBroadcastManager comes from BaseSyncManager, so the intent is delivered through
		// that local broadcast manager.
		mLocalBroadcastManager.sendBroadcast(intent);
	}
}

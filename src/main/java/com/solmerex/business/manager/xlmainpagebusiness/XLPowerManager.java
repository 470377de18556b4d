/*
 * Builds one day's series of 15-minute power readings for a device and measuring point from the
 * local CurveData table, then broadcasts it with the current active power. loadData opens the
 * shared DBManager database and reads curve type 81 rows for the dates returned by the inherited
 * getDiffFormatDateSetWithType. It then checks whether the slot before the last requested one
 * already holds a value. If it does not, it blocks until SyncPowerWithPointManager stops loading
 * and reads the rows again. Each requested slot is then mapped to a day row and a cvPoint column,
 * rtNowActivePower is read, the database is closed and sendNoti broadcasts the result.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.SyncPowerWithPointManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class XLPowerManager extends BaseSyncManager{

	private static XLPowerManager instance = null;
	public static final String TAG = XLPowerManager.class.getSimpleName();

	/**
	 * Creates the single instance on first use; synchronized so that two threads calling at once
	 * cannot each create one.
	 */
	public synchronized static XLPowerManager getInstance() {

		if (instance == null) {
			instance = new XLPowerManager();
		}
		return instance;
	}

	/**
	 * Expects string values; XRMEDay is epoch milliseconds and numberofrecords a decimal count,
	 * parsed below with Long.parseLong and Integer.parseInt, which throw on null or non-numeric
	 * text.
	 */
	public void loadData(HashMap paramMap) {

		String userid = (String) paramMap.get("userid");
		String mpointid = (String) paramMap.get("mpointid");// 测点编号
		String deviceid = (String) paramMap.get("deviceid");// 设备id
		String XRMEDay = (String) paramMap.get("XRMEDay");
		String timeinterval = (String) paramMap.get("timeinterval");
		String numberofrecords = (String) paramMap.get("numberofrecords");

		// Every query below runs between this open and the closeDatabase call near the end.
		DBManager.getInstance().openDatabase();

		ArrayList typeList = new ArrayList();
		typeList.add("81");
		boolean isNeedWait = true;

		ArrayList<Object> dataTimeScale = getDiffFormatDateSetWithType(
				XRMEDay, timeinterval, numberofrecords);

		// The type and date lists are spliced into the SQL text, while deviceid binds to epid and
		// mpointid to cvMeasureNo in placeholder order.
		Cursor cursor1 = DBManager.getInstance().query(
				"CurveData",
				null,
				"cvCurveType in ("
						+ PublicDefine.stringArrayListToString(typeList)
						+ ")and cvDataTime in ("
						+ PublicDefine.stringArrayListToString(dataTimeScale)
						+ ") and epid = ? and cvMeasureNo = ?",
				new String[] { deviceid, mpointid }, null, null, "cvDataTime",
				null);

		ArrayList<Object> requestCurveResult = PublicDefine
				.readAllValue(cursor1);
		cursor1.close();

		// Keyed by cvDataTime, and later looked up with yyyy-MM-dd strings, so only rows whose
		// cvDataTime has that form are found; a repeated day keeps the last row read.
		HashMap<String, Object> powerValueDic = new HashMap<String, Object>();

		for (int loopIndex = 0, loopCount = requestCurveResult.size(); loopIndex < loopCount; ++loopIndex) {

			ContentValues temp = (ContentValues) requestCurveResult
					.get(loopIndex);

			powerValueDic.put(String.format("%s", temp.get("cvDataTime")), temp);
		}

		// 检测最后的点是否存在值，如果没有则等待同步结束后重新查询
		int num = Integer.parseInt(numberofrecords);
		// Probes slot num - 2 in 15-minute steps from XRMEDay: with XRMEDay at local midnight and
		// num 96, the offset is 94 × 15 = 1410 minutes, which is 23:30 on the same day.
		Date refDate1 = new Date(Long.parseLong(XRMEDay)
				+ ((num - 2) * 15 * 60 * 1000));
		String dateStr1 = String.format("%04d-%02d-%02d",
				PublicDefine.getYearWithDate(refDate1),
				PublicDefine.getMonthWithDate(refDate1),
				PublicDefine.getDayWithDate(refDate1));

		ContentValues temp1 = (ContentValues) powerValueDic.get(dateStr1);
		// Turns a time of day into a 1-based column index, four per hour: 23:30 gives 23*4 + 30/15
		// + 1 = 95, 00:00 gives 1 and 23:45 gives 96.
		int cvPoint1 = PublicDefine.getHourWithDate(refDate1) * 4
				+ (PublicDefine.getMinuteWithDate(refDate1) / 15 + 1);
		if (temp1 != null) {
			String tempId1 = (String) temp1.get(String.format("cvPoint%d",
					cvPoint1));
			// A missing row, a missing cell or an empty cell all leave isNeedWait true.
			if (PublicDefine.isStringLengthMoreThanZero(tempId1)) {
				isNeedWait = false;
			}
		}

		if (isNeedWait == true) {
			try {

				// Polls every 20 ms with no time limit; an interrupt ends the wait through the
				// catch, and the re-query still runs.
				while (SyncPowerWithPointManager.getInstance().getIsloading() == true) {
					Thread.sleep(20);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			cursor1 = DBManager.getInstance().query(
					"CurveData",
					null,
					"cvCurveType in ("
							+ PublicDefine.stringArrayListToString(typeList)
							+ ")and cvDataTime in ("
							+ PublicDefine
									.stringArrayListToString(dataTimeScale)
							+ ") and epid = ? and cvMeasureNo = ?",
					new String[] { deviceid, mpointid }, null, null,
					"cvDataTime", null);

			requestCurveResult = PublicDefine.readAllValue(cursor1);
			cursor1.close();

			powerValueDic = new HashMap<String, Object>();

			for (int loopIndex = 0, loopCount = requestCurveResult.size(); loopIndex < loopCount; ++loopIndex) {

				ContentValues temp = (ContentValues) requestCurveResult
						.get(loopIndex);

				powerValueDic.put(String.format("%s", temp.get("cvDataTime")),
						temp);
			}
		}

		ArrayList resultArr = new ArrayList();
		for (int i = 0; i < num; ++i) {
			MyMap myMap = new MyMap();
			myMap.put("Time", ""); // 时刻
			Date refDate = new Date(Long.parseLong(XRMEDay) + (i * 15 * 60
					* 1000));

			// Each slot resolves its own day, so a series that runs past midnight continues in the
			// next day's row at cvPoint1.
			String dateStr = String.format("%04d-%02d-%02d",
					PublicDefine.getYearWithDate(refDate),
					PublicDefine.getMonthWithDate(refDate),
					PublicDefine.getDayWithDate(refDate));

			ContentValues temp = (ContentValues) powerValueDic.get(dateStr);

			int cvPoint = PublicDefine.getHourWithDate(refDate) * 4
					+ (PublicDefine.getMinuteWithDate(refDate) / 15 + 1);
			if (temp != null) {
				String tempId = (String) temp.get(String.format("cvPoint%d",
						cvPoint));
				myMap.put("Time",
						PublicDefine.stringForSomePointWithMultiple(tempId, 2,
								1.0));
			}
			resultArr.add(myMap);
		}

		// Here mpointid binds first, to rtMeasureNo, and deviceid second, to epid, matching this
		// clause's placeholder order.
		Cursor cursor3 = DBManager.getInstance().query(
				"RealTimeData_WebService", new String[] { "rtNowActivePower" },
				"rtMeasureNo = ? and epid = ?", new String[] { mpointid,
						deviceid }, null, null, null, null);

		ArrayList<Object> arrayList3 = PublicDefine.readAllValue(cursor3);
		cursor3.close();

		// Stays empty when no real-time row exists; if there are several rows, the last one read
		// wins.
		String mElectric = "";
		for (Object realTimeRow : arrayList3) {
			ContentValues hashMap = (ContentValues) realTimeRow;
			mElectric = PublicDefine.stringForSomePoint(
					(String) hashMap.get("rtNowActivePower"), 2);
		}

		DBManager.getInstance().closeDatabase();

		sendNoti(paramMap, "YES", null, resultArr, mElectric);
	}

	/**
	 * The current power goes under the extra tXREquipmentPower, while XLQualityElecManager uses
	 * tXRMElectric, so a receiver must read the key of the manager that sent the broadcast.
	 */
	private void sendNoti(HashMap paramMap, String result, String errormsg,
			ArrayList responseArr, String tXRMElectric) {

		Intent intent = new Intent("XLViewCommonNotification");
		intent.putExtra("parameter", paramMap);
		intent.putExtra("map", responseArr);
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);
		intent.putExtra("tXREquipmentPower", tXRMElectric);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

}

/*
 * Builds a per-day series of hdPowerValuePosAEZ values for one device and measuring point and
 * broadcasts it together with the current rtMPosAEPowerValue. The overridden
 * getDiffFormatDateSetWithType turns XRMEDay into numberofrecords yyyy-MM-dd strings, starting at
 * that day's local midnight. loadData reads the hdDataType 1 rows of HistoryData_PowerValue for
 * those strings. When the last day has no row, it waits until SyncEQulityWithPointManager stops
 * loading and queries again. Each day string then becomes one result entry, and the real-time
 * value is read last and sent alongside through sendNoti.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.SyncEQulityWithPointManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class XLQualityElecManager extends BaseSyncManager {

	private static XLQualityElecManager instance = null;
	public static final String TAG = XLQualityElecManager.class.getSimpleName();

	/**
	 * Creates the single instance on first use; synchronized so that concurrent first calls cannot
	 * create two.
	 */
	public synchronized static XLQualityElecManager getInstance() {

		if (instance == null) {
			instance = new XLQualityElecManager();
		}
		return instance;
	}

	/**
	 * Unlike XLPowerManager, a non-numeric XRMEDay or numberofrecords does not throw here, because
	 * only the overridden date builder parses them.
	 */
	public void loadData(HashMap paramMap) {

		String userid = (String) paramMap.get("userid");
		String mpointid = (String) paramMap.get("mpointid");// 测点编号
		String deviceid = (String) paramMap.get("deviceid");// 设备id
		String XRMEDay = (String) paramMap.get("XRMEDay");
		String timeinterval = (String) paramMap.get("timeinterval");
		String numberofrecords = (String) paramMap.get("numberofrecords");

		DBManager.getInstance().openDatabase();

		ArrayList<Object> dateArr = getDiffFormatDateSetWithType(XRMEDay,
				timeinterval, numberofrecords);

		// Reads only hdDataType = 1 rows. Null device and point ids pass through nullStringReturn
		// before they are bound, here and in the queries below.
		Cursor cursorPower = DBManager.getInstance().query(
				"HistoryData_PowerValue",
				new String[] { "hdDataTime", "hdPowerValuePosAEZ" },
				"hdDataType = 1 and hdDataTime in ("
						+ PublicDefine.stringArrayListToString(dateArr)
						+ ") and epid = ? and hdMeasureNo = ?",
				new String[] { PublicDefine.nullStringReturn(deviceid),
						PublicDefine.nullStringReturn(mpointid) }, null, null,
				null, null);

		ArrayList<Object> powerValueArray = PublicDefine
				.readAllValue(cursorPower);
		cursorPower.close();

		// Keyed by hdDataTime in the same yyyy-MM-dd form as dateArr; a repeated day keeps the
		// last row read.
		HashMap<String, Object> powerValueDic = new HashMap<String, Object>();

		for (int loopIndex = 0, loopCount = powerValueArray.size(); loopIndex < loopCount; ++loopIndex) {

			ContentValues temp = (ContentValues) powerValueArray
					.get(loopIndex);

			powerValueDic.put(String.format("%s", temp.get("hdDataTime")), temp);
		}

		// 检测最后的点是否存在值，如果没有则等待同步结束后重新查询
		String key = "";
		// Only the last requested day is checked, so gaps on earlier days never trigger the wait;
		// with an empty dateArr the key is left empty.
		if (PublicDefine.isArrListLengthMoreThanZero(dateArr)) {
			key = (String) dateArr.get(dateArr.size() - 1);
		}
		if (powerValueDic.containsKey(key) == false) {
			try {
				// Polls every 20 ms with no time limit; an interrupt ends the wait through the
				// catch, and the re-query still runs.
				while (SyncEQulityWithPointManager.getInstance().getIsloading() == true) {
					Thread.sleep(20);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Same query as above, now reading whatever the sync has written in the meantime.
			cursorPower = DBManager.getInstance().query(
					"HistoryData_PowerValue",
					new String[] { "hdDataTime", "hdPowerValuePosAEZ" },
					"hdDataType = 1 and hdDataTime in ("
							+ PublicDefine.stringArrayListToString(dateArr)
							+ ") and epid = ? and hdMeasureNo = ?",
					new String[] { PublicDefine.nullStringReturn(deviceid),
							PublicDefine.nullStringReturn(mpointid) }, null,
					null, null, null);

			powerValueArray = PublicDefine.readAllValue(cursorPower);
			cursorPower.close();

			powerValueDic = new HashMap<String, Object>();

			for (int loopIndex = 0, loopCount = powerValueArray.size(); loopIndex < loopCount; ++loopIndex) {

				ContentValues temp = (ContentValues) powerValueArray
						.get(loopIndex);

				powerValueDic.put(String.format("%s", temp.get("hdDataTime")),
						temp);
			}
		}

		ArrayList resultArr = new ArrayList();
		int num = dateArr.size();
		for (int i = 0; i < num; ++i) {
			MyMap myMap = new MyMap();
			myMap.put("Time", ""); // 时刻

			// One entry per day of dateArr: numberofrecords of them, or none when XRMEDay or
			// numberofrecords cannot be read.
			String dateStr = (String) dateArr.get(i);
			ContentValues temp = (ContentValues) powerValueDic.get(dateStr);
			if (temp != null) {
				String tempId = (String) temp.get("hdPowerValuePosAEZ");
				// hdPowerValuePosAEZ is formatted with 0 and 1.0, where XLPowerManager passes 2
				// and 1.0 for its curve cells.
				myMap.put("Time",
						PublicDefine.stringForSomePointWithMultiple(tempId, 0,
								1.0));
			}
			resultArr.add(myMap);
		}

		// mpointid binds first, to rtMeasureNo, and deviceid second, to epid, in this clause's
		// placeholder order.
		Cursor cursor3 = DBManager.getInstance().query(
				"RealTimeData_WebService",
				new String[] { "rtMPosAEPowerValue" },
				"rtMeasureNo = ? and epid = ?",
				new String[] { PublicDefine.nullStringReturn(mpointid),
						PublicDefine.nullStringReturn(deviceid) }, null, null, null, null);

		ArrayList<Object> arrayList3 = PublicDefine.readAllValue(cursor3);
		cursor3.close();

		// Stays empty when no real-time row exists; if there are several rows, the last one read
		// wins.
		String mElectric = "";
		for (Object realTimeRow : arrayList3) {
			ContentValues hashMap = (ContentValues) realTimeRow;
			mElectric = PublicDefine.stringForSomePoint(
					(String) hashMap.get("rtMPosAEPowerValue"), 0);
		}

		DBManager.getInstance().closeDatabase();

		sendNoti(paramMap, "YES", null, resultArr, mElectric);
	}

	/**
	 * Parses XRMEDay as epoch milliseconds and rebuilds that day's midnight by formatting it as
	 * yyyy-MM-dd 00:00:00 and parsing it back with SimpleDateFormat's default time zone. It then
	 * formats each PublicDefine.nsdateAddDayWithDate(refDate, i, 7) result, for i from 0 below
	 * numberofrecords, as yyyy-MM-dd.
	 */
	@Override
	protected ArrayList<Object> getDiffFormatDateSetWithType(String XRMEDay,
			String timeinterval, String numberofrecords) {
		ArrayList<Object> resultArray = new ArrayList<Object>();

		try {

			Date refDate = new Date(Long.parseLong(XRMEDay));

			String startDateString = String.format("%04d-%02d-%02d 00:00:00",
					PublicDefine.getYearWithDate(refDate),
					PublicDefine.getMonthWithDate(refDate),
					PublicDefine.getDayWithDate(refDate));

			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			refDate = format.parse(startDateString);

			int num = Integer.parseInt(numberofrecords);

			for (int i = 0; i < num; ++i) {

				Date tempDate = PublicDefine.nsdateAddDayWithDate(refDate, i,
						7);
				resultArray.add(String.format("%04d-%02d-%02d",
						PublicDefine.getYearWithDate(tempDate),
						PublicDefine.getMonthWithDate(tempDate),
						PublicDefine.getDayWithDate(tempDate)));
			}
		} catch (Exception e) {
			// No exception leaves this method; whatever was added before the failure is returned.
			e.printStackTrace();
		}

		return resultArray;
	}

	/**
	 * The real-time value goes under tXRMElectric, which differs from the tXREquipmentPower key in
	 * XLPowerManager.
	 */
	private void sendNoti(HashMap paramMap, String result, String errormsg,
			ArrayList responseArr, String tXRMElectric) {

		Intent intent = new Intent("XLViewCommonNotification");
		intent.putExtra("parameter", paramMap);
		intent.putExtra("map", responseArr);
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);
		intent.putExtra("tXRMElectric", tXRMElectric);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

}

/*
 * Collects, for every measuring point in the user's group, the hdPosADMaxZ value and its time for
 * the month containing XRCLICK, and broadcasts them as three parallel lists. loadData first waits,
 * without any prior check, until SyncThreeMaxNeedsForEveryManager stops loading. It then reads the
 * user's points from GroupInfo and their hdDataType 2 rows from HistoryData_PowerNeeds, for the
 * single yyyy-MM string built by getDiffFormatDateSetWithType. The three lists share one index per
 * GroupInfo row, and sendNoti puts each list into the intent under its own key.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.SyncThreeMaxNeedsForEveryManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XLSyncThreeMaxNeedsForEveryManager extends BaseSyncManager {

	private static XLSyncThreeMaxNeedsForEveryManager instance = null;
	public static final String TAG = XLSyncThreeMaxNeedsForEveryManager.class
			.getSimpleName();

	public synchronized static XLSyncThreeMaxNeedsForEveryManager getInstance() {

		if (instance == null) {
			instance = new XLSyncThreeMaxNeedsForEveryManager();
		}
		return instance;
	}

	/**
	 * XRCLICK must be epoch milliseconds as text; Long.parseLong throws on anything else, and
	 * nothing here catches it.
	 */
	public void loadData(HashMap paramMap) {

		String userid = (String) paramMap.get("userid");
		String mpointid = (String) paramMap.get("mpointid");// 测点编号
		String deviceid = (String) paramMap.get("deviceid");// 设备id
		String XRCLICK = (String) paramMap.get("XRCLICK");

		DBManager.getInstance().openDatabase();
		HashMap dateMap = getDiffFormatDateSetWithType(XRCLICK);

		// Only the month list is read; it always holds exactly one yyyy-MM string.
		ArrayList monthArr = (ArrayList) dateMap.get("month");

		// This wait runs before every query, so a sync in progress always delays the result, even
		// when the rows are already present.
		try {
			while (SyncThreeMaxNeedsForEveryManager.getInstance()
					.getIsloading() == true) {
				Thread.sleep(20);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// GroupInfo's row order becomes the order of all three broadcast lists.
		Cursor cursor1 = DBManager.getInstance().query("GroupInfo",
				new String[] { "mpointid", "mpointname" }, "userid = ?",
				new String[] { userid }, null, null, null, null);
		ArrayList<Object> arrayListZong = PublicDefine.readAllValue(cursor1);
		cursor1.close();

		ArrayList pointZong = new ArrayList();

		for (Object groupPoint : arrayListZong) {
			pointZong.add(PublicDefine.nullStringReturn((String) ((ContentValues) groupPoint).get("mpointid")));
		}

		 String zuida = "hdPosADMaxZ";
		 String zuidaTm = "hdPosADMaxZTm";

		// deviceid is the only bound value; the month and point lists are spliced into the SQL
		// text.
		Cursor cursorPower = DBManager
				.getInstance()
				.query("HistoryData_PowerNeeds",
						new String[] { zuida, zuidaTm, "hdMeasureNo" },
						"hdDataType = 2 and hdDataTime in ("
								+ PublicDefine.stringArrayListToString(monthArr)
								+ ") and epid = ? and hdMeasureNo in ("
								+ PublicDefine
										.stringArrayListToString(pointZong)
								+ ")",
						new String[] { PublicDefine.nullStringReturn(deviceid) },
						null, null, null, null);

		ArrayList<Object> powerValueArray = PublicDefine
				.readAllValue(cursorPower);
		cursorPower.close();

		// Keyed by hdMeasureNo; a point with several rows for the month keeps the last one read.
		HashMap<String, Object> powerValueDic = new HashMap<String, Object>();

		for (int loopIndex = 0, loopCount = powerValueArray.size(); loopIndex < loopCount; ++loopIndex) {

			ContentValues temp = (ContentValues) powerValueArray
					.get(loopIndex);

			powerValueDic.put((String) temp.get("hdMeasureNo"), temp);
		}

		HashMap<String, ArrayList> resultMap = new HashMap<String, ArrayList>();
		ArrayList DetectPoints = new ArrayList();
		ArrayList MaxSupply = new ArrayList();
		ArrayList TimeArr = new ArrayList();

		// pointZong gets one entry per arrayListZong row, so i indexes both; the lookup below uses
		// the raw mpointid, not its nullStringReturn form.
		for (int i = 0; i < pointZong.size(); ++i) {
			ContentValues value = (ContentValues) arrayListZong
					.get(i);

			ContentValues temp = (ContentValues) powerValueDic.get(value
					.getAsString("mpointid"));

			MyMap DetectPointsMap = new MyMap();
			MyMap MaxSupplyMap = new MyMap();
			MyMap TimeMap = new MyMap();

			DetectPointsMap.put("DetectPoints",
					value.getAsString("mpointname"));
			MaxSupplyMap.put("MaxSupply", "");
			TimeMap.put("Time", "");

			// A point with no row keeps its name plus empty MaxSupply and Time, so the three lists
			// stay the same length.
			if (temp != null) {
				String tempId = (String) temp.get(zuida);

				MaxSupplyMap.put("MaxSupply",
						PublicDefine.stringForSomePointWithMultiple(tempId, 2,
								1.0));

				TimeMap.put("Time",
						PublicDefine.getMilisecondStr((String) temp
								.get(zuidaTm)));
			}

			DetectPoints.add(DetectPointsMap);
			MaxSupply.add(MaxSupplyMap);
			TimeArr.add(TimeMap);
		}

		resultMap.put("DetectPoints", DetectPoints);
		resultMap.put("MaxSupply", MaxSupply);
		resultMap.put("Time", TimeArr);

		DBManager.getInstance().closeDatabase();

		sendNoti(paramMap, "YES", null, resultMap);
	}

	/**
	 * Formats XRCLICK's month as yyyy-MM in the default time zone; the day and clickDay lists are
	 * returned empty.
	 */
	protected HashMap getDiffFormatDateSetWithType(String XRCLICK) {

		HashMap hashMap = new HashMap();

		ArrayList<Object> monthArray = new ArrayList<Object>();
		ArrayList<Object> dayArray = new ArrayList<Object>();
		ArrayList<Object> clickDayArray = new ArrayList<Object>();

		Date refDate = new Date(Long.parseLong(XRCLICK));

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
		String dateStr = dateFormat.format(refDate);
		monthArray.add(dateStr);

		hashMap.put("month", monthArray);
		hashMap.put("day", dayArray);
		hashMap.put("clickDay", clickDayArray);

		return hashMap;
	}

	/**
	 * Each resultMap entry becomes its own extra (DetectPoints, MaxSupply and Time) instead of the
	 * single map extra used by the other two managers.
	 */
	private void sendNoti(HashMap paramMap, String result, String errormsg,
			HashMap<String, ArrayList> responseDic) {

		Intent intent = new Intent("XLViewCommonNotification");
		intent.putExtra("parameter", paramMap);
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);

		for (Map.Entry<String, ArrayList> entry : responseDic.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}

		mLocalBroadcastManager.sendBroadcast(intent);
	}
}

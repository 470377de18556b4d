/*
 * Downloads each measure point's maximum demand for one month from the web service and saves it
 * into HistoryData_PowerNeeds. downloadGetConsDemand builds a request from the user id and the
 * month of XRCLICK, parses the reply and passes the rows to saveData. saveData updates the monthly
 * row (data type 2) when one exists and inserts it otherwise. isloading is raised when the
 * download starts and cleared after saving.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * 三相各测点最大需量manager
 */

public class SyncThreeMaxNeedsForEveryManager extends BaseSyncManager {

	public static SyncThreeMaxNeedsForEveryManager instance;

	public synchronized static SyncThreeMaxNeedsForEveryManager getInstance() {
		if (instance == null) {
			instance = new SyncThreeMaxNeedsForEveryManager();
		}
		return instance;
	}

	/**
	 * 执行webservice方法
	 * */
	public void downloadGetConsDemand(HashMap paramMap) {
		// There is no already-downloaded check here, so every call sends a request.
		isloading = true;
		HashMap<String, String> dicHeader = new HashMap<String, String>();
		dicHeader.put("method_name", "getConsDemand");

		String deviceId = (String) paramMap.get("deviceid");
		String mpointId = (String) paramMap.get("mpointid");
		String userid = (String) paramMap.get("userid");
		String XRCLICK = (String) paramMap.get("XRCLICK");
		Date refDate = new Date(Long.parseLong(XRCLICK));
		// Formats the reference time as yyyyMM in the default time zone, so the whole month is
		// requested.
		SimpleDateFormat dfs = new SimpleDateFormat("yyyyMM");
		String dateStr = dfs.format(refDate);

		HashMap<String, String> paraDic = new HashMap<String, String>();
		paraDic.put("arg1", userid);
		paraDic.put("arg2", dateStr);

		String xmlPara = generateXmlStringWithDictionary(paraDic,
				dicHeader.get("method_name"));
		HashMap<String, Object> nodeMap = new HashMap<String, Object>();
		nodeMap.put("parentNode", "mped");
		// Each parsed row carries the measure point id and the asset number; saveData uses them as
		// hdMeasureNo and epid.
		nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id",
				"assetNo")));

		String returnStr = sendRequestWithXmlString(xmlPara, dicHeader);
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
		// An empty reply leaves the list empty; saveData still opens and closes the database and
		// clears isloading.
		if (PublicDefine.isStringLengthMoreThanZero(returnStr)) {

			arrayList = XMLDocumentAnalysis.analysisXML(returnStr, nodeMap);
		}
		saveData(arrayList);
	}

	/**
	 * Writes each row with its own update or insert; no transaction is opened here. The month is
	 * reformatted by barsTimeFormatForYearAndMonth before it is used as the key.
	 */
	private ArrayList saveData(ArrayList<HashMap<String, String>> arrayList) {

		DBManager dbManager = DBManager.getInstance();
		dbManager.openDatabase();
		ArrayList resultList = new ArrayList();

		for (HashMap<String, String> maxObj : arrayList) {
			ContentValues contentValues;
			boolean isHas;

			String mpointid = maxObj.get("id");
			String epid = maxObj.get("assetNo");
			isHas = false;

			String month = PublicDefine.barsTimeFormatForYearAndMonth(maxObj
					.get("month"));

			// The lookup, the update and the insert all pass epid and mpointid through
			// nullStringReturn, so they match the same rows.
			Cursor cursorPower = DBManager.getInstance().query(
					"HistoryData_PowerNeeds",
					new String[] { "hdDataTime", "hdPosADMaxZTm",
							"hdPosADMaxZ" },
					"hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
					new String[] { month, PublicDefine.nullStringReturn(epid),
							PublicDefine.nullStringReturn(mpointid) }, null,
					null, null, null);

			ArrayList<Object> powerValueArray = PublicDefine
					.readAllValue(cursorPower);
			cursorPower.close();
			// Any match, even several rows, switches to an update, which changes only the demand
			// value and its time.
			if (PublicDefine.isArrListLengthMoreThanZero(powerValueArray)) {
				isHas = true;
			}

			contentValues = new ContentValues();

			contentValues.put("hdPosADMaxZTm", maxObj.get("demand_max_time"));
			contentValues.put("hdPosADMaxZ", maxObj.get("demand_max"));
			if (isHas) {
				dbManager.update("HistoryData_PowerNeeds", contentValues,
						"hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
						new String[] { month,
								PublicDefine.nullStringReturn(epid),
								PublicDefine.nullStringReturn(mpointid) });
			} else {
				// A new row also needs its key columns: data type 2 marks monthly data, with the
				// same formatted month, epid and measure number that the lookup used.
				contentValues.put("hdDataType", "2");
				contentValues.put("hdDataTime", month);
				contentValues.put("epid", PublicDefine.nullStringReturn(epid));
				contentValues.put("hdMeasureNo", PublicDefine.nullStringReturn(mpointid));
				dbManager.insert("HistoryData_PowerNeeds", contentValues);
			}

		}

		DBManager.getInstance().closeDatabase();
		isloading = false;

		return resultList;
	}
}

/*
 * Downloads one measure point's energy readings for one device and upserts them into
 * HistoryData_PowerValue. getReadDataForEveryPMpedId builds the date range, sends the request,
 * parses each "mped" element, and hands the rows to saveData, which turns each row's time into a
 * day or month key and inserts or updates one row per key. Both methods are synchronized on the
 * singleton, so only one download and save runs at a time. The inherited isloading flag is set at
 * the start and cleared after saving.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.app.model.XLViewDataDevice;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class SyncEQulityWithPointManager extends BaseSyncManager {
	public static SyncEQulityWithPointManager instance;

	public static synchronized SyncEQulityWithPointManager getInstance() {

		if (instance == null) {

			instance = new SyncEQulityWithPointManager();

		}

		return instance;
	}

	/**
	 * paramMap must hold "deviceid" (the device's asset number) and "mpointid"; both are required
	 * for the request and become the epid and point id of the stored rows.
	 */
	public synchronized void getReadDataForEveryPMpedId(HashMap paramMap) {
		isloading = true;

		String assNo = (String) paramMap.get("deviceid");
		String mpedIndex = (String) paramMap.get("mpointid");

		Date endDate = new Date(System.currentTimeMillis());
		// The start date comes from PublicDefine.nsdateAddDayWithDate applied to today; both dates
		// are then formatted as yyyyMMdd.
		Date startDate = PublicDefine.nsdateAddDayWithDate(endDate, -61, 7);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String nSBeginDate = formatter.format(startDate);
		String nSEndDate = formatter.format(endDate);

		HashMap<String, String> eachServerInfo = new HashMap<String, String>();

		eachServerInfo.put("method_name", "getReadDataForEveryPMpedId");

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("arg1", assNo);
		parameter.put("arg2", String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));

		// When checkIfNeedMoreDataForDeviceAndMpoint allows it, the full range is requested and
		// paramMap is stored in currentParamap; otherwise arg3 is today, so the range is today
		// only.
		if (checkIfNeedMoreDataForDeviceAndMpoint(paramMap)) {
			parameter.put("arg3", nSBeginDate);
			currentParamap = paramMap;
		} else {
			parameter.put("arg3", nSEndDate);
		}

		parameter.put("arg4", nSEndDate);
		parameter.put("arg5", "1");
		parameter.put("arg6", mpedIndex);

		String xmlRequestStr = generateXmlStringWithDictionary(parameter, eachServerInfo.get("method_name"));

		HashMap<String, Object> parseInfo = new HashMap<String, Object>();
		parseInfo.put("parentNode", "mped");
		ArrayList<String> itemsInParent = new ArrayList<String>(Arrays.asList(new String[] { "id" }));
		parseInfo.put("attributes", itemsInParent);
		String xmlResultStr = sendRequestWithXmlString(xmlRequestStr, eachServerInfo);
		ArrayList<HashMap<String, String>> resultArray = new ArrayList<HashMap<String, String>>();

		if (PublicDefine.isStringLengthMoreThanZero(xmlResultStr)) {
			resultArray = XMLDocumentAnalysis.analysisXML(xmlResultStr, parseInfo);
		}

		// An empty or missing reply gives an empty list, and saveData then only opens and closes
		// the database.
		saveData(resultArray, assNo, mpedIndex);
	}

	private synchronized void saveData(ArrayList<HashMap<String, String>> resultArray, String epid,
			String mpointid) {
		HashMap<String, Object> keepValue = new HashMap<String, Object>();

		// Maps table column to reply field; each row copies only e_cycle into hdPowerValuePosAEZ.
		HashMap<String, String> fieldByColumn = new HashMap<String, String>() {
			{
				put("hdPowerValuePosAEZ", "e_cycle");
			}
		};
		DBManager dbManager = DBManager.getInstance();
		try {
			dbManager.openDatabase();

			for (HashMap<String, String> info : resultArray) {
				int measureNo;
				// measureNo comes from the first row's id for every row, and is 0 when that id is
				// missing or empty; a non-numeric id throws NumberFormatException, which ends the
				// loop.
				if (resultArray.get(0).get("id") == null || resultArray.get(0).get("id").length() <= 0) {
					measureNo = 0;
				} else {
					measureNo = Integer.parseInt(resultArray.get(0).get("id"));
				}
				int hdDataTypeValue;
				String nStimeStr;

				// The time must have at least eight characters. A day part of "00" marks a monthly
				// total: yyyyMM00 becomes type 2 with key yyyy-MM, and any other day becomes type
				// 1 with key yyyy-MM-dd.
				if (info.get("time").substring(6, 8).equalsIgnoreCase("00")) {
					// month
					hdDataTypeValue = 2;
					nStimeStr = info.get("time").substring(0, 4) + "-" + info.get("time").substring(4, 6);
				} else {
					// day
					hdDataTypeValue = 1;
					nStimeStr = info.get("time").substring(0, 4) + "-" + info.get("time").substring(4, 6) + "-"
							+ info.get("time").substring(6, 8);
				}

				// keepValue structure:
				// key==0##hdDataTime##hdMeasureNo,
				// value== ContentValues for insert or update;
				String keyWithId = "0##" + nStimeStr + "##" + measureNo;

				ContentValues updateData = (ContentValues) keepValue.get(keyWithId);
				boolean isInsert = true;
				// Only the first row for a key queries the database; later rows with the same key
				// reuse the cached map and keep isInsert true.
				if (null == updateData) {
					updateData = new ContentValues();
					Cursor cursor = dbManager
							.query("HistoryData_PowerValue",
									null,
									"hdDataTime = ? and hdMeasureNo = ? and epid = ?",
									new String[] { nStimeStr, String.valueOf(measureNo), epid }, null,
									null, null, null);

					if (cursor == null || cursor.getCount() == 0) {
						updateData.put("hdDataType", String.valueOf(hdDataTypeValue));
						updateData.put("hdDataTime", nStimeStr);
						updateData.put("epid", epid);
						updateData.put("hdMeasureNo", String.valueOf(measureNo));
					} else {
						// An existing row is copied into the map without keyId, so the update
						// rewrites every other column with its current value plus the new reading.
						if (cursor.moveToFirst()) {
							int columnCount = cursor.getColumnCount();
							for (int i = 0; i < columnCount; i++) {
								if (!cursor.getColumnName(i).equals("keyId")) {
									updateData.put(cursor.getColumnName(i), cursor.getString(i));
								}

							}
						}
						isInsert = false;
					}
					cursor.close();
					keepValue.put(keyWithId, updateData);
				}

				for (String key : fieldByColumn.keySet()) {
					updateData.put(key, info.get(fieldByColumn.get(key)));
				}

				if (isInsert) {

					dbManager.insert("HistoryData_PowerValue", updateData);

				} else {

					// The update matches on the same time, measure number and epid used for the
					// lookup.
					dbManager.update("HistoryData_PowerValue", updateData,
							"hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[] {
									nStimeStr, String.valueOf(measureNo), epid });

				}
			}

		} catch (NumberFormatException e) {

			e.printStackTrace();
		} finally {
			dbManager.closeDatabase();
		}
		// This runs only when no exception other than NumberFormatException escapes.
		isloading = false;
	}
}

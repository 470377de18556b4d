/*
 * Downloads one day of harmonic data for a device and measure point from the web service and
 * stores it in local tables. getHarmonicDataNew builds the request from the parameter map and
 * skips the call when NewDownloadDataManager already records that day. Otherwise it parses the XML
 * reply and passes the rows to saveData. saveData works inside one transaction: for each parsed
 * element it writes per-phase over-limit times through saveLimitData, merges voltage and current
 * harmonic maxima into HistoryData_VHarmonic and HistoryData_CHarmonic, and marks the period
 * downloaded. isloading is raised when a download starts and cleared when saving ends or the
 * download is skipped.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class SyncThreeEnergeQualityManager extends BaseSyncManager {

	public static SyncThreeEnergeQualityManager instance;

	/**
	 * Lazily creates the single shared manager; being static synchronized, two threads cannot both
	 * create an instance.
	 */
	public synchronized static SyncThreeEnergeQualityManager getInstance() {
		if (instance == null) {
			instance = new SyncThreeEnergeQualityManager();
		}
		return instance;
	}

	/**
	 * Synchronized on the singleton, so downloads made through getInstance run one at a time.
	 * XRCLICK must hold epoch milliseconds as a decimal string, or Long.parseLong throws
	 * NumberFormatException.
	 */
	public synchronized void getHarmonicDataNew(HashMap paramMap) {

		isloading = true;
		HashMap<String, String> dicHeader = new HashMap<String, String>();

		String assNo = (String) paramMap.get("deviceid");
		String mpedIndex = (String) paramMap.get("mpointid");
		String XRCLICK = (String) paramMap.get("XRCLICK");
		Date refDate = new Date(Long.parseLong(XRCLICK));
		SimpleDateFormat dfs = new SimpleDateFormat("yyyyMMdd");
		String start = dfs.format(refDate);

		// The check is keyed on method name, yyyyMMdd day, device and measure point; a hit returns
		// without any request or database work.
		if (NewDownloadDataManager.getInstance().isSomeHasDownload(
				"getHarmonicDataNew", start, assNo, mpedIndex)) {
			Log.d("needdownload", "getHarmonicDataNew---" + start
					+ "----has downloaded");
			setIsloading(false);
			return;
		}

		dicHeader.put("method_name", "getHarmonicDataNew");

		HashMap<String, String> paraDic = new HashMap<String, String>();

		paraDic.put("arg1", assNo);
		// arg2 and arg3 get the same day, so the request covers a single day.
		paraDic.put("arg2", start);
		paraDic.put("arg3", start);
		paraDic.put("arg4", mpedIndex);
		paraDic.put("arg5", "1");

		String xmlPara = generateXmlStringWithDictionary(paraDic,
				dicHeader.get("method_name"));
		HashMap<String, Object> nodeMap = new HashMap<String, Object>();
		// nodeMap names the element that groups result rows and the attributes to take from it;
		// the id attribute is what saveData later reads as each row's measure number.
		nodeMap.put("parentNode", "mped");
		nodeMap.put("attributes", new ArrayList<String>(Arrays.asList(("id"))));

		String returnStr = sendRequestWithXmlString(xmlPara, dicHeader);
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

		// A null or empty reply leaves the list empty; saveData is still called, so the database
		// is opened and closed and isloading is cleared.
		if (PublicDefine.isStringLengthMoreThanZero(returnStr)) {
			arrayList = XMLDocumentAnalysis.analysisXML(returnStr, nodeMap);
		}

		saveData(arrayList, assNo, mpedIndex);

	}

	/**
	 * Each element needs a time of at least eight characters in yyyyMMdd form. The harmonic tables
	 * take the measure number from each element's id, while saveLimitData and the download marker
	 * use the request's mpointid.
	 */
	public void saveData(ArrayList<HashMap<String, String>> resultArray,
			String epid, String mpointid) {
		ContentValues row;
		int dataType;
		String time;
		int mpoint;
		String entityName;
		boolean isHas;
		HashMap<String, Object> cachedObject = new HashMap<String, Object>();
		DBManager dbManager = DBManager.getInstance();
		dbManager.openDatabase();

		dbManager.mDatabase.beginTransaction();
		try {

			for (HashMap<String, String> element : resultArray) {

				// A missing or empty id is stored as measure number 0; a non-numeric id throws and
				// ends the loop.
				if (element.get("id") != null && element.get("id").length() > 0) {
					mpoint = Integer.parseInt(element.get("id"));
				} else {
					mpoint = 0;
				}
				// A day part of 00 marks monthly data: yyyyMM00 becomes type 2 with time yyyy-MM,
				// while a real day gives type 1 with time yyyy-MM-dd.
				if (element.get("time").substring(6, 8)
						.equalsIgnoreCase("00")) {
					dataType = 2;
					time = element.get("time").substring(0, 4) + "-"
							+ element.get("time").substring(4, 6);
				} else {
					dataType = 1;
					time = element.get("time").substring(0, 4) + "-"
							+ element.get("time").substring(4, 6) + "-"
							+ element.get("time").substring(6, 8);
				}

				saveLimitData(dbManager, element, epid, mpointid, time);

				isHas = false;
				entityName = "HistoryData_VHarmonic";

				// Rows are cached per time, measure point and table, so repeated keys in one
				// response do not query the database again and update the row written first.
				row = (ContentValues) cachedObject.get("0##" + time + "##"
						+ mpoint + entityName);

				if (row == null) {

					row = new ContentValues();

					Cursor cursor = dbManager
							.query(entityName,
									null,
									"hdDataTime = ? and hdMeasureNo = ? and epid = ?",
									new String[] { time,
											String.valueOf(mpoint), epid },
									null, null, null, null);

					// No stored row: only the key columns and the data type are set, and the row
					// is inserted below.
					if (cursor == null || cursor.getCount() == 0) {

						// 数据库中不存在该条记录，填入基础字段以便插入
						row.put("hdDataType", String.valueOf(dataType));
						row.put("hdDataTime", time);
						row.put("epid", epid);
						row.put("hdMeasureNo", String.valueOf(mpoint));

					} else {

						// The stored row is copied column by column as strings, so the later
						// update writes its current values back together with the new ones; keyId
						// is skipped so that column is never written.
						if (cursor.moveToFirst()) {

							int columnCount = cursor.getColumnCount();

							for (int i = 0; i < columnCount; i++) {

								if (!cursor.getColumnName(i).equals("keyId")) {
									row.put(cursor.getColumnName(i),
											cursor.getString(i));
								}

							}
						}

						isHas = true;

					}
					cursor.close();
					cachedObject.put("0##" + time + "##" + mpoint + entityName,
							row);
				} else {
					// An earlier element of this response has already written the row.
					isHas = true;
				}

				row.put("hdHarmoAVoltMaxZ", element.get("volt_max_a"));
				row.put("hdHarmoAVoltMaxZTm",
						element.get("volt_max_a_time"));
				row.put("hdHarmoBVoltMaxZ", element.get("volt_max_b"));
				row.put("hdHarmoBVoltMaxZTm",
						element.get("volt_max_b_time"));
				row.put("hdHarmoCVoltMaxZ", element.get("volt_max_c"));
				row.put("hdHarmoCVoltMaxZTm",
						element.get("volt_max_c_time"));

				// Orders 2 to 19 for each phase: 18 orders times three phases times value and time
				// gives 108 columns, besides the six total columns above. Values come from keys
				// like volt_maxN_a, times from volt_max_a_timeN.
				for (int i = 2; i < 20; i++) {
					row.put("hdHarmoAVoltMax" + i,
							element.get("volt_max" + i + "_a"));
					row.put("hdHarmoAVoltMax" + i + "Tm",
							element.get("volt_max_a_time" + i));
					row.put("hdHarmoBVoltMax" + i,
							element.get("volt_max" + i + "_b"));
					row.put("hdHarmoBVoltMax" + i + "Tm",
							element.get("volt_max_b_time" + i));
					row.put("hdHarmoCVoltMax" + i,
							element.get("volt_max" + i + "_c"));
					row.put("hdHarmoCVoltMax" + i + "Tm",
							element.get("volt_max_c_time" + i));
				}

				// The update matches the same time, measure number and epid as the lookup, so it
				// hits the row read or inserted earlier in this call.
				if (isHas) {

					dbManager.update(entityName, row,
							"hdDataTime = ? and hdMeasureNo = ? and epid = ?",
							new String[] { time, String.valueOf(mpoint), epid });

				} else {

					dbManager.insert(entityName, row);
				}

				isHas = false;
				// The current table repeats the voltage steps with curt_ keys; it shares the time
				// and measure number but has its own cache entry and existence check.
				entityName = "HistoryData_CHarmonic";

				row = (ContentValues) cachedObject.get("0##" + time + "##"
						+ mpoint + entityName);

				if (row == null) {

					row = new ContentValues();

					Cursor cursor = dbManager
							.query(entityName,
									null,
									"hdDataTime = ? and hdMeasureNo = ? and epid = ?",
									new String[] { time,
											String.valueOf(mpoint), epid },
									null, null, null, null);

					if (cursor == null || cursor.getCount() == 0) {
						// 数据库中不存在该条记录，填入基础字段以便插入
						row.put("hdDataType", String.valueOf(dataType));
						row.put("hdDataTime", time);
						row.put("epid", epid);
						row.put("hdMeasureNo", String.valueOf(mpoint));

					} else {

						if (cursor.moveToFirst()) {

							int columnCount = cursor.getColumnCount();

							for (int i = 0; i < columnCount; i++) {

								if (!cursor.getColumnName(i).equals("keyId")) {
									row.put(cursor.getColumnName(i),
											cursor.getString(i));
								}
							}
						}
						isHas = true;

					}
					cursor.close();
					cachedObject.put("0##" + time + "##" + mpoint + entityName,
							row);
				} else {
					// An earlier element of this response has already written the row.
					isHas = true;
				}

				row.put("hdHarmoACurMaxZ", element.get("curt_max_a"));
				row.put("hdHarmoACurMaxZTm",
						element.get("curt_max_a_time"));
				row.put("hdHarmoBCurMaxZ", element.get("curt_max_b"));
				row.put("hdHarmoBCurMaxZTm",
						element.get("curt_max_b_time"));
				row.put("hdHarmoCCurMaxZ", element.get("curt_max_c"));
				row.put("hdHarmoCCurMaxZTm",
						element.get("curt_max_c_time"));

				for (int i = 2; i < 20; i++) {
					row.put("hdHarmoACurMax" + i,
							element.get("curt_max" + i + "_a"));
					row.put("hdHarmoACurMax" + i + "Tm",
							element.get("curt_max_a_time" + i));
					row.put("hdHarmoBCurMax" + i,
							element.get("curt_max" + i + "_b"));
					row.put("hdHarmoBCurMax" + i + "Tm",
							element.get("curt_max_b_time" + i));
					row.put("hdHarmoCCurMax" + i,
							element.get("curt_max" + i + "_c"));
					row.put("hdHarmoCCurMax" + i + "Tm",
							element.get("curt_max_c_time" + i));
				}

				if (isHas) {

					dbManager.update(entityName, row,
							"hdDataTime = ? and hdMeasureNo = ? and epid = ?",
							new String[] { time, String.valueOf(mpoint), epid });

				} else {

					dbManager.insert(entityName, row);
				}

				// The period is marked once per element, using the reformatted time and the
				// request's mpointid.
				NewDownloadDataManager.getInstance().setSomeHasDownload(
						"getHarmonicDataNew", time, epid, mpointid);
			}
			dbManager.mDatabase.setTransactionSuccessful();

		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} finally {
			// The transaction is always ended, the database closed and the flag cleared, even if
			// the loop throws; only a loop that ran through is committed.
			dbManager.mDatabase.endTransaction();
			dbManager.closeDatabase();
			isloading = false;

		}

	}

	/**
	 * Writes one row per phase A, B and C to HistoryData_MeasurePoint_Sta_Harmonic, holding the
	 * voltage and current over-limit times of one element. It first reads which phases already
	 * exist for the day, measure point and epid, then updates those and inserts the rest. Data
	 * type is always 1 here, even when the harmonic rows use monthly type 2.
	 */
	public void saveLimitData(DBManager dbManager,
			HashMap<String, String> element, String epid, String mpointid,
			String dateStr) {

		ContentValues contentValues;
		boolean isHasA = false, isHasB = false, isHasC = false;

		ArrayList<String> typeList = new ArrayList<String>();
		typeList.add("A");
		typeList.add("B");
		typeList.add("C");

		// The phase list is turned into the IN clause by stringArrayListToString, and only
		// hdPhaseType is read back.
		Cursor cursor = DBManager.getInstance().query(
				"HistoryData_MeasurePoint_Sta_Harmonic",
				new String[] { "hdPhaseType" },
				"hdDataTime = ? and hdMeasureNo = ? and epid = ?"
						+ "and hdPhaseType in ("
						+ PublicDefine.stringArrayListToString(typeList) + ")",
				new String[] { dateStr, mpointid, epid }, null, null, null,
				null);

		ArrayList<Object> limitTimeResult = PublicDefine.readAllValue(cursor);

		cursor.close();

		int limitTimeloopCount = limitTimeResult.size();
		ContentValues phaseRow;
		String value;
		// Any phase value other than A or B counts as C.
		for (int loopIndex = 0; loopIndex < limitTimeloopCount; loopIndex++) {

			phaseRow = (ContentValues) limitTimeResult.get(loopIndex);

			value = (String) phaseRow.get("hdPhaseType");

			if (value.equals("A")) {
				isHasA = true;
			} else if (value.equals("B")) {
				isHasB = true;
			} else {
				isHasC = true;
			}

		}

		// Each phase row is built fresh so no values carry over between phases; the update fixes
		// the phase as a literal in its WHERE clause.
		contentValues = new ContentValues();
		contentValues.put("hdDataType", "1");
		contentValues.put("hdDataTime", dateStr);
		contentValues.put("epid", epid);
		contentValues.put("hdMeasureNo", String.valueOf(mpointid));
		contentValues.put("hdPhaseType", "A");
		contentValues.put("hdHarmoVoltOverLimitZTm", element.get(
				"volt_over_a_time"));
		contentValues.put("hdHarmoCurOverLimitZTm", element.get(
				"curt_over_a_time"));

		if (isHasA) {

			dbManager
					.update("HistoryData_MeasurePoint_Sta_Harmonic",
							contentValues,
							"hdDataTime = ? and hdMeasureNo = ? and epid = ? and hdPhaseType = 'A'",
							new String[] { dateStr, mpointid, epid });
		} else {
			dbManager
					.insert("HistoryData_MeasurePoint_Sta_Harmonic",
							contentValues);
		}

		contentValues = new ContentValues();
		contentValues.put("hdDataType", "1");
		contentValues.put("hdDataTime", dateStr);
		contentValues.put("epid", epid);
		contentValues.put("hdMeasureNo", String.valueOf(mpointid));
		contentValues.put("hdPhaseType", "B");
		contentValues.put("hdHarmoVoltOverLimitZTm", element.get(
				"volt_over_b_time"));
		contentValues.put("hdHarmoCurOverLimitZTm", element.get(
				"curt_over_b_time"));

		if (isHasB) {

			dbManager
					.update("HistoryData_MeasurePoint_Sta_Harmonic",
							contentValues,
							"hdDataTime = ? and hdMeasureNo = ? and epid = ? and hdPhaseType = 'B'",
							new String[] { dateStr, mpointid, epid });
		} else {
			dbManager
					.insert("HistoryData_MeasurePoint_Sta_Harmonic",
							contentValues);
		}

		contentValues = new ContentValues();
		contentValues.put("hdDataType", "1");
		contentValues.put("hdDataTime", dateStr);
		contentValues.put("epid", epid);
		contentValues.put("hdMeasureNo", String.valueOf(mpointid));
		contentValues.put("hdPhaseType", "C");
		contentValues.put("hdHarmoVoltOverLimitZTm", element.get(
				"volt_over_c_time"));
		contentValues.put("hdHarmoCurOverLimitZTm", element.get(
				"curt_over_c_time"));

		if (isHasC) {
			dbManager
					.update("HistoryData_MeasurePoint_Sta_Harmonic",
							contentValues,
							"hdDataTime = ? and hdMeasureNo = ? and epid = ? and hdPhaseType = 'C'",
							new String[] { dateStr, mpointid, epid });
		} else {
			dbManager
					.insert("HistoryData_MeasurePoint_Sta_Harmonic",
							contentValues);
		}

	}

}

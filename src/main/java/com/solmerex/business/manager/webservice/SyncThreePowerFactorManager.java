/*
 * Downloads one day of power-factor readings for a device and measurement point from the web
 * service and stores them in the local database. getPFData turns the XRCLICK millisecond timestamp
 * into a yyyyMMdd day. It skips the request when NewDownloadDataManager already records that day
 * as fetched; otherwise it posts an XML request, parses the reply's mped nodes and hands the rows
 * to saveData. saveData writes one sector statistics row and folds each 15-minute reading into
 * four curve rows, one per curve type, before upserting them. The loading flag set at the start is
 * cleared on the skip branch, or by saveData's finally block on the download branch.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.solmerex.app.model.XLViewDataDevice;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * 获取功率因数
 */
public class SyncThreePowerFactorManager extends BaseSyncManager{

	public SyncThreePowerFactorManager() {

	}

	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls
	 * through it create only one object.
	 */
	public static SyncThreePowerFactorManager instance;

	public static synchronized SyncThreePowerFactorManager getInstance() {
		if (instance == null) {
			instance = new SyncThreePowerFactorManager();
		}
		return instance;
	}
	/**
	 * 从服务器获取功率因数数据
	 */
	public synchronized void getPFData(HashMap paramMap){
		// Marks the manager busy before any work; the skip branch below clears it directly, the
		// download branch through saveData's finally block.
		setIsloading(true);
		String assNo = (String) paramMap.get("deviceid");
		String mpedIndex = (String) paramMap.get("mpointid");
		//读取XRCLICK的日期信息
		Date refDate = new Date(Long.parseLong((String)paramMap.get("XRCLICK")));
		// XRCLICK holds epoch milliseconds as a string; formatting in the device's default time
		// zone gives the single yyyyMMdd day that is both requested and checked against the
		// download record.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String start = dateFormat.format(refDate);
		// The download record is keyed by method name, day, device and point; a hit skips the
		// network request entirely.
		if (NewDownloadDataManager.getInstance().isSomeHasDownload("getPFData",start,assNo,mpedIndex)) {
			Log.d("needdownload", "getPFData---"+start+"----has downloaded");
			setIsloading(false);
		}else {
			HashMap<String,String> hashMap = new HashMap<String,String>();
			hashMap.put("method_name","getPFData");
			HashMap<String,String> paraDic = new HashMap<String,String>();
			// arg2 is the numeric value of the DeviceTypeJP device type, and the same day is
			// passed in both arg3 and arg4.
			paraDic.put("arg1",assNo);
			paraDic.put("arg2",String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));
			paraDic.put("arg3",start);
			paraDic.put("arg4",start);
			paraDic.put("arg5", "1");
			paraDic.put("arg6",mpedIndex);
			paraDic.put("arg7", "1");
			String xmlPara = generateXmlStringWithDictionary(paraDic,hashMap.get("method_name"));
			//set analysisXML options
			HashMap<String,Object> nodeMap = new HashMap<String,Object>();
			// Parse options: rows are collected under mped elements together with their id
			// attribute, which saveData reads back under the id key as the measurement point
			// number.
			nodeMap.put("parentNode","mped");
			nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));
			String returnStr = sendRequestWithXmlString(xmlPara,hashMap);
			//进行解析
			ArrayList<HashMap<String,String>> arrayList = new ArrayList<HashMap<String,String>>();
			// An empty reply leaves the list empty, so saveData writes nothing and does not mark
			// the day downloaded, letting a later call retry.
			if (PublicDefine.isStringLengthMoreThanZero(returnStr)) {
				arrayList = XMLDocumentAnalysis.analysisXML(returnStr,nodeMap);
			}	
			//存储数据
			saveData(arrayList, assNo, mpedIndex);
		}
	}
	
	/**
	 * 存储数据
	 * @param resultArray
	 *            请求数据字典数组
	 */
	public void saveData(ArrayList<HashMap<String, String>> resultArray,
			String epid, String mpointid) {
		// Curve rows under construction, keyed by day##curveType##point, so readings from many
		// elements accumulate in the same row for one day.
		HashMap<String, Object> cachedObject = new HashMap<String, Object>();
		String cvCurveType = new String();
		// Maps each reply field to its curve type code; every element contributes one point to
		// each of the four curves.
		final HashMap<String, String> keyMap = new HashMap<String, String>() {
			{
				put("pf_t", "105");
				put("pf_a", "106");
				put("pf_b", "107");
				put("pf_c", "108");
			}
		};

		int mpoint = 0;
		int pointNumber = 0;
		String hdDataTime = new String();
		DBManager dbManager = DBManager.getInstance();
		try {
			dbManager.openDatabase();
			boolean hasSave = false;
			// mpoint is re-read from the first element on every pass, so all curves use that
			// element's id; a missing or empty id leaves it 0.
			for (HashMap<String, String> element : resultArray) {
				// 关联测量点
				if (resultArray.get(0).get("id") != null
						&& resultArray.get(0).get("id").length() > 0) {
					mpoint = Integer.parseInt(resultArray.get(0).get("id"));
				}
				// The element's yyyyMMddHHmmss time picks the column: a time ending in 093000
				// gives 570 minutes, 570 / 15 + 1 = slot 39.
				pointNumber = getPointNumberByTime(element.get("time"));
				// A day part of 00 marks a month-level record, keyed as yyyy-MM; otherwise the key
				// is yyyy-MM-dd.
				if (element.get("time").substring(6, 8).equalsIgnoreCase("00")) {
					hdDataTime = element.get("time").substring(0, 4) + "-"
							+ element.get("time").substring(4, 6);
				} else {
					hdDataTime = element.get("time").substring(0, 4) + "-"
							+ element.get("time").substring(4, 6) + "-"
							+ element.get("time").substring(6, 8);
				}

				// Only the first element writes the sector statistics row; its pfsector values
				// stand for the whole reply.
				if (!hasSave) {
					boolean isHas = false;

					Cursor cursor=DBManager.getInstance().
							query("HistoryData_MeasurePoint_Sta", new String[] { "hdDataTime" }, "hdDataTime = ? and hdMeasureNo = ? and epid = ?",
									new String[] { hdDataTime,
											mpointid, epid }, null, null, null, null);

					ArrayList<Object> staArr = PublicDefine.readAllValue(cursor);
					cursor.close();

					// A matching row for the same day, point and device is updated in place;
					// otherwise a new row is inserted.
					if (PublicDefine.isArrListLengthMoreThanZero(staArr)) {
						isHas = true;
					}
					ContentValues contentValues = new ContentValues();
					contentValues.put("hdDataType", "1");
					contentValues.put("hdDataTime", hdDataTime);
					contentValues.put("epid", epid);
					contentValues.put("hdMeasureNo", mpointid);
					contentValues.put("hdPfSector1AccTm",
							element.get("pfsector1"));
					contentValues.put("hdPfSector2AccTm",
							element.get("pfsector2"));
					contentValues.put("hdPfSector3AccTm",
							element.get("pfsector3"));
					if (isHas) {
						dbManager.update("HistoryData_MeasurePoint_Sta",
								contentValues,
								"hdDataTime = ? and hdMeasureNo = ? and epid = ?",
								new String[] { hdDataTime,
										mpointid, epid });
					} else {
						dbManager.insert("HistoryData_MeasurePoint_Sta",
								contentValues);
					}
					hasSave = true;
				}

			
				for (String field : keyMap.keySet()) {
					cvCurveType = keyMap.get(field);
					ContentValues curve = (ContentValues) cachedObject
							.get(hdDataTime + "##" + cvCurveType + "##"
									+ mpoint);
					// 如果没有建立对应数据，在该处装配关键数据
					if (curve == null) {
						curve = new ContentValues();
						curve.put("cvCurveType", cvCurveType);
						curve.put("cvDataTime", hdDataTime);
						curve.put("epid", epid);
						curve.put("cvMeasureNo", String.valueOf(mpoint));

						cachedObject.put(hdDataTime + "##" + cvCurveType + "##"
								+ mpoint, curve);
					}

					// 取出对应值，装配
					String strValue = element.get(field);

					// A later element falling in the same slot overwrites the earlier value in
					// that column.
					curve.put("cvPoint" + pointNumber, strValue);
				}
			}

			// 存储数据
			for (String cacheKey : cachedObject.keySet()) {
				// Each curve is upserted by type, day, device and point, then its day is recorded
				// as downloaded with dashes stripped, so a daily key matches the yyyyMMdd form
				// getPFData checks.
				ContentValues curve = (ContentValues) cachedObject.get(cacheKey);

				Cursor cursor = dbManager.query(
						"CurveData", 
						new String[] { "cvCurveType" },
						"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
								new String[] { (String) curve.get("cvCurveType"),
										(String) curve.get("cvDataTime"), epid,
										(String) curve.get("cvMeasureNo") }, null, null,
										null, null);
				if (PublicDefine.isArrListLengthMoreThanZero(PublicDefine.readAllValue(cursor))) {
					dbManager.update(
							"CurveData",
							curve,
							"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
							new String[] { (String) curve.get("cvCurveType"), (String) curve.get("cvDataTime"),
							epid, (String) curve.get("cvMeasureNo") });
				} else {
					dbManager.insert("CurveData", curve);
				}

				cursor.close();
				NewDownloadDataManager.getInstance().setSomeHasDownload("getPFData",((String) curve.get("cvDataTime")).replace("-", ""),epid,mpointid);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		finally {
			dbManager.closeDatabase();
			setIsloading(false);
		}
	}
	
	/**
	 * 通过请求时间计算时间片点
	 * 
	 * @param time
	 *            请求时间
	 * @return 返回计算出来的时间片点
	 */
	private int getPointNumberByTime(String time) {
		// Rebuilds the first 14 characters as a full timestamp and the same day at midnight,
		// counts whole minutes between them, and maps each quarter hour to a slot: 00:00 to 00:14
		// gives 1, 23:45 to 23:59 gives 96.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
    	Date dateA = null;
    	Date dateB = null;
    	try {
			dateA = dateFormatter.parse(time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14));
			dateB = dateFormatter.parse(time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + "00:00:00");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	long minutes = (dateA.getTime() - dateB.getTime()) / (60 * 1000);
    	
    	
    	return (int)minutes / 15 + 1;
	}
	
}

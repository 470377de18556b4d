/*
 * Downloads one day of power data for a device and measurement point and writes it into several
 * local tables inside a single database transaction. getEinstDataThirdPage derives the yyyyMMdd
 * day from the XRCLICK timestamp and skips the work if NewDownloadDataManager already records that
 * day. Otherwise it sends the XML request and passes the parsed mped rows, with the day, to
 * saveData. For each row saveData upserts monthly maximum demand and maximum power into
 * HistoryData_PowerNeeds, daily average, maximum and minimum into CurveData type 81 rows up to
 * today, and four 96-point curves of types 81 to 84 for the requested day. It then marks the day
 * downloaded and clears the loading flag set at the start.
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

/**
 * 获取点功率因数客户端管理类
 */
public class SyncThreePowerWithPointManager extends BaseSyncManager{
	public SyncThreePowerWithPointManager(){
        
    }
	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls
	 * through it create only one object.
	 */
	public static SyncThreePowerWithPointManager instance;	
	public static synchronized SyncThreePowerWithPointManager getInstance(){
    	if (instance == null) {
			instance=new SyncThreePowerWithPointManager();
		}
    	return instance;
    }

	/**
	 * 从服务器获取第三页的数据
	 */
	public synchronized void getEinstDataThirdPage(HashMap paramMap){
		// Marks the manager busy; the skip branch clears it here, the download branch through
		// saveData's finally block.
		setIsloading(true);
		String  assNo = (String) paramMap.get("deviceid");
		String mpedIndex = (String) paramMap.get("mpointid");
		//读取XRCLICK的日期信息
		Date refDate = new Date(Long.parseLong((String)paramMap.get("XRCLICK")));
		// XRCLICK holds epoch milliseconds as a string; formatted in the default time zone it
		// gives the yyyyMMdd day used for the request, the download record and saveData's keys.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String start = dateFormat.format(refDate);
		// The download record is keyed by method name, day, device and point; a hit skips the
		// network request.
		if (NewDownloadDataManager.getInstance().isSomeHasDownload("getEinstDataThirdPage",start,assNo,mpedIndex)) {
			Log.d("needdownload", "getEinstDataThirdPage---"+start+"----has downloaded");
			setIsloading(false);
		}else{
			HashMap<String,String> hashMap = new HashMap<String,String>();
			hashMap.put("method_name","getEinstDataThirdPage");
			HashMap<String,String> paraDic = new HashMap<String,String>();
			paraDic.put("arg1",assNo);
			paraDic.put("arg2",start);
			paraDic.put("arg3",mpedIndex);
			String xmlPara = generateXmlStringWithDictionary(paraDic,hashMap.get("method_name"));
			//set analysisXML options
			HashMap<String,Object> nodeMap = new HashMap<String,Object>();
			// Rows are collected under mped elements with their id attribute.
			nodeMap.put("parentNode","mped");
			nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));
			String returnStr = sendRequestWithXmlString(xmlPara,hashMap);
			//进行解析
			ArrayList<HashMap<String,String>> arrayList = new ArrayList<HashMap<String,String>>();
			// An empty reply gives an empty list, so saveData writes nothing and does not mark the
			// day, letting a later call retry.
			if (PublicDefine.isStringLengthMoreThanZero(returnStr)) {
				arrayList = XMLDocumentAnalysis.analysisXML(returnStr,nodeMap);
			}	
			//存储数据
			saveData(arrayList, assNo, mpedIndex, start);
		}
	}
	
	/**
	 * 存储数据
	 * @param resultArray
	 *            请求数据字典数组
	 */
	public void saveData(ArrayList<HashMap<String, String>> resultArray,
			String epid, String mpointid, String dateStr) {
		DBManager dbManager = DBManager.getInstance();
		dbManager.openDatabase();
		// One transaction wraps every write of this call; it commits only if
		// setTransactionSuccessful below is reached.
		dbManager.mDatabase.beginTransaction();
		try {
			
			for (HashMap<String, String> element : resultArray) {
				// 关联测量点
				if (resultArray.get(0).get("id") != null
						&& resultArray.get(0).get("id").length() > 0) {
					Integer.parseInt(resultArray.get(0).get("id"));
				}
				
				//写入需量
				String powerDate = dateStr.substring(0, 4) + "-";
                int i = 1;
                // Months are read from 1 upward and the loop stops at the first month without
                // demand_max_time_<n>, so a gap hides all later months.
                for (i = 1; i < 13; i++) {
                    if (element.containsKey("demand_max_time_" + i)) {
                    	String tempPowerDate = powerDate + String.format("%02d",i);
                    	boolean isHas = false;
                        Cursor cursorPower = DBManager.getInstance().
    					query("HistoryData_PowerNeeds", new String[] { "hdDataTime","hdPosADMaxZTm","hdPosADMaxZ" }, 
    							"hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
    							new String[] { tempPowerDate,PublicDefine.nullStringReturn(epid), PublicDefine.nullStringReturn(mpointid) },
    							null, null, null, null);
    					
    					ArrayList<Object> powerValueArray = PublicDefine.readAllValue(cursorPower);
    					cursorPower.close();
    					if (PublicDefine.isArrListLengthMoreThanZero(powerValueArray)) {
    						isHas = true;
    					}
                    	
                    	ContentValues contentValues = new ContentValues();
                    	contentValues.put("hdPosADMaxZTm", element.get("demand_max_time_" + i));
                    	contentValues.put("hdPosADMaxZ", element.get("demand_max_" + i));
                    	
                    	// An update rewrites only the two demand columns, leaving key columns and
                    	// the maximum-power columns untouched; an insert also adds the keys with
                    	// hdDataType 2 so the query above finds the row next time.
                    	if (isHas) {
							dbManager.update(
									"HistoryData_PowerNeeds",
									contentValues,
									"hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
									new String[] {
											tempPowerDate,
											PublicDefine.nullStringReturn(epid),
											PublicDefine.nullStringReturn(mpointid) });
						} else {
							contentValues.put("hdDataType", "2");
							contentValues.put("hdDataTime", tempPowerDate);
							contentValues.put("epid", epid);
							contentValues.put("hdMeasureNo", mpointid);
							dbManager.insert("HistoryData_PowerNeeds", contentValues);
						}
                        
                    }else{
                    	break;
                    }
                }
                
                // Same month walk for maximum power, stopping at the first missing
                // apw_t_max_time_<n>; it targets the same hdDataType 2 row per month, so a row
                // inserted by the demand loop is found here and updated.
                for (i = 1; i < 13; i++) {
                    if (element.containsKey("apw_t_max_time_" + i)) {
                    	String tempPowerDate = powerDate + String.format("%02d",i);
                    	boolean isHas = false;
                        Cursor cursorPower = DBManager.getInstance().
    					query("HistoryData_PowerNeeds", new String[] { "hdDataTime" }, 
    							"hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
    							new String[] { tempPowerDate,PublicDefine.nullStringReturn(epid), PublicDefine.nullStringReturn(mpointid) },
    							null, null, null, null);
    					ArrayList<Object> powerValueArray = PublicDefine.readAllValue(cursorPower);
    					cursorPower.close();
    					if (PublicDefine.isArrListLengthMoreThanZero(powerValueArray)) {
    						isHas = true;
    					}
                    	// Only the maximum-power value and time are written on update, so the
                    	// demand values stored by the previous loop survive.
                    	ContentValues contentValues = new ContentValues();
                    	contentValues.put("hdZuiDaGonglvTime", element.get("apw_t_max_time_" + i));
                    	contentValues.put("hdZuiDaGonglv", element.get("apw_t_max_" + i));
                    	
                    	if (isHas) {
							dbManager.update(
									"HistoryData_PowerNeeds",
									contentValues,
									"hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
									new String[] {
											tempPowerDate,
											PublicDefine.nullStringReturn(epid),
											PublicDefine.nullStringReturn(mpointid) });
						} else {
							contentValues.put("hdDataType", "2");
							contentValues.put("hdDataTime",tempPowerDate);
							contentValues.put("epid", epid);
							contentValues.put("hdMeasureNo", mpointid);
							dbManager.insert("HistoryData_PowerNeeds", contentValues);
						}
                        
                    }else{
                    	break;
                    }
                }
                
                
                
                
                //不能超过今天
                powerDate = dateStr.substring(0, 4) + "-"
    					+ dateStr.substring(4, 6) + "-";
                Date now=new Date(System.currentTimeMillis());
                // realday is an exclusive bound: past months run through day 31, while the current
                // or any later month stops at today's day number, e.g. if today is day 10 the loop
                // covers days 1 to 10.
                int realday=32;
                if ((Integer.parseInt(dateStr.substring(0, 4)) > PublicDefine.getYearWithDate(now)) 
    				|| (Integer.parseInt(dateStr.substring(0, 4)) == PublicDefine.getYearWithDate(now) 
    				&& Integer.parseInt(dateStr.substring(4, 6)) >= PublicDefine.getMonthWithDate(now)))
                {
                	realday=PublicDefine.getDayWithDate(now)+1;
                }
                
                
                // Stops at the first day without apw_t_d_avg_<n>, so days after a gap are not
                // stored.
                for (i = 1; i < realday; i++) {
                    if (element.containsKey("apw_t_d_avg_" + i)) {
                        String dataTime = powerDate + String.format("%02d",i);
                        boolean isHas=false;

						// Daily summaries go into CurveData type 81, the same type used below for
						// the total 96-point curve, so for the requested day both sets of columns
						// share one row.
						ArrayList<String> typeList = new ArrayList<String>();
						typeList.add(
            					"81");
						

                        Cursor cursor1 = DBManager.getInstance().query(
        						"CurveData", 
        						new String[] { "cvDataTime","cvAvg","cvMax" },
        						"cvCurveType in ("
        								+ PublicDefine
        										.stringArrayListToString(typeList)
        								+ ")"

        								+ "and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
								new String[] { dataTime, epid, mpointid }, null, null,
								"cvDataTime", null);

						ArrayList<Object> requestDaysCurveResult = PublicDefine
								.readAllValue(cursor1);
						cursor1.close();

                        
                        if (PublicDefine.isArrListLengthMoreThanZero(requestDaysCurveResult)) {
    						isHas = true;
    					}
                        
                        
                        ContentValues contentValues = new ContentValues();
                    	contentValues.put("cvAvg", element.get("apw_t_d_avg_" + i));
                    	contentValues.put("cvMax", element.get("apw_t_d_max_" + i));
                    	contentValues.put("cvMin", element.get("apw_t_d_min_" + i));
                    	
                    	if (isHas) {
							// An update writes only cvAvg, cvMax and cvMin, keeping any cvPoint
							// columns already stored for that day.
							dbManager.update(
									"CurveData",
									contentValues,
									"cvCurveType in ("
            								+ PublicDefine
            										.stringArrayListToString(typeList)
            								+ ")"

            								+ "and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
									new String[] {
											dataTime,
											epid,
											mpointid });
						} else {
							// Key columns are added only on insert, since on update they already
							// match the filter.
							contentValues.put("cvCurveType", "81");
							contentValues.put("cvDataTime", dataTime);
							contentValues.put("epid", epid);
							contentValues.put("cvMeasureNo", mpointid);
							dbManager.insert("CurveData", contentValues);
						}
                        
                    }else{
                    	break;
                    }
                }
				
				// Key of the requested day, shared by the four 96-point curve rows below.
				String dStr = dateStr.substring(0, 4) + "-"
						+ dateStr.substring(4, 6) + "-"
						+ dateStr.substring(6, 8);
				boolean isHasz = false;
				boolean isHasa = false;
				boolean isHasb = false;
				boolean isHasc = false;
				ArrayList<String> typeListDay = new ArrayList<String>();
				typeListDay.add("81");
				typeListDay.add("82");
				typeListDay.add("83");
				typeListDay.add("84");
				// Finds which of the four curve types already have a row for the requested day;
				// the IN filter limits results to 81 to 84, so the final else branch can only mean
				// type 84.
				Cursor cursor2 = DBManager.getInstance().query("CurveData",
						new String[] { "cvCurveType" }, "cvCurveType in ("
								+ PublicDefine
										.stringArrayListToString(typeListDay)
								+ ")"

								+ "and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
						new String[] { dStr, epid, mpointid }, null, null,
						"cvDataTime", null);

				ArrayList<Object> requestCurveResult = PublicDefine
						.readAllValue(cursor2);
				for (ContentValues curveRow : (ArrayList<ContentValues>) (ArrayList) requestCurveResult) {
					String type = curveRow.getAsString("cvCurveType");
					if (type.compareTo("81") == 0) {
						isHasz = true;
					} else if (type.compareTo("82") == 0) {
						isHasa = true;
					} else if (type.compareTo("83") == 0) {
						isHasb = true;
					} else {
						isHasc = true;
					}
				}
				cursor2.close();
				ContentValues contentValuesz = new ContentValues();
				ContentValues contentValuesa = new ContentValues();
				ContentValues contentValuesb = new ContentValues();
				ContentValues contentValuesc = new ContentValues();

				contentValuesz.put("cvCurveType", "81");
				contentValuesz.put("cvDataTime", dStr);
				contentValuesz.put("epid", epid);
				contentValuesz.put("cvMeasureNo", mpointid);

				contentValuesa.put("cvCurveType", "82");
				contentValuesa.put("cvDataTime", dStr);
				contentValuesa.put("epid", epid);
				contentValuesa.put("cvMeasureNo", mpointid);

				contentValuesb.put("cvCurveType", "83");
				contentValuesb.put("cvDataTime", dStr);
				contentValuesb.put("epid", epid);
				contentValuesb.put("cvMeasureNo", mpointid);

				contentValuesc.put("cvCurveType", "84");
				contentValuesc.put("cvDataTime", dStr);
				contentValuesc.put("epid", epid);
				contentValuesc.put("cvMeasureNo", mpointid);

				// Slots 1 to 96 are the 15-minute periods of the day; a missing field puts null,
				// so an update clears that column rather than keeping an older value.
				for (i = 1; i < 97; i++) {
					String postStr = String.format("cvPoint%d", i);

					// 需要存储
					contentValuesz.put(postStr,
							element.get("apw_t_d_m_" + i));

					contentValuesa.put(postStr,
							element.get("apw_a_d_m_" + i));
					contentValuesb.put(postStr,
							element.get("apw_b_d_m_" + i));
					contentValuesc.put(postStr,
							element.get("apw_c_d_m_" + i));
				}
				// If the daily loop above inserted the type 81 row for the requested day, the
				// query found it and this branch adds the points to it by update.
				if (isHasz) {
					dbManager.update(
							"CurveData",
							contentValuesz,
							"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
							new String[] { (String) contentValuesz
									.get("cvCurveType"), (String) contentValuesz
									.get("cvDataTime"), epid,
									(String) contentValuesz.get("cvMeasureNo") });
				} else {
					dbManager.insert("CurveData", contentValuesz);
				}

				if (isHasa) {
					dbManager.update(
							"CurveData",
							contentValuesa,
							"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
							new String[] { (String) contentValuesa
									.get("cvCurveType"), (String) contentValuesa
									.get("cvDataTime"), epid,
									(String) contentValuesa.get("cvMeasureNo") });
				} else {
					dbManager.insert("CurveData", contentValuesa);
				}

				if (isHasb) {
					dbManager.update(
							"CurveData",
							contentValuesb,
							"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
							new String[] { (String) contentValuesb
									.get("cvCurveType"), (String) contentValuesb
									.get("cvDataTime"), epid,
									(String) contentValuesb.get("cvMeasureNo") });
				} else {
					dbManager.insert("CurveData", contentValuesb);
				}

				if (isHasc) {
					dbManager.update(
							"CurveData",
							contentValuesc,
							"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
							new String[] { (String) contentValuesc
									.get("cvCurveType"), (String) contentValuesc
									.get("cvDataTime"), epid,
									(String) contentValuesc.get("cvMeasureNo") });
				} else {
					dbManager.insert("CurveData", contentValuesc);
				}
				// Recorded with the same yyyyMMdd day string that getEinstDataThirdPage checks
				// before downloading.
				NewDownloadDataManager.getInstance().setSomeHasDownload("getEinstDataThirdPage",dateStr,epid,mpointid);

			}
			// Reached only when no NumberFormatException was thrown; without it, endTransaction in
			// the finally block discards every write of this call.
			dbManager.mDatabase.setTransactionSuccessful();

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		finally {
			// The transaction is ended before the database is closed; the loading flag is cleared
			// on success and on a caught failure alike.
			dbManager.mDatabase.endTransaction();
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
		// counts whole minutes between them, and maps each quarter hour to a slot from 1 to 96,
		// e.g. 09:30 gives 570 / 15 + 1 = 39.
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

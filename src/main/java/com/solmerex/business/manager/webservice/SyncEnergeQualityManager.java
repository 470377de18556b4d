/*
 * Fetches harmonic history for one device and measure point from the web service and stores it in
 * two local tables. getHarmonicDataNew builds a day window from a reference instant and a day
 * count, then sends the request. It parses the mped records and passes them to saveData. saveData
 * converts each record's time into a monthly or daily key and merges the voltage and current
 * maxima into the matching rows, reading any stored row first. The isloading flag inherited from
 * BaseSyncManager is set when a fetch starts and cleared at the end of saveData.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * 能源质量管理类
 *
 */
public class SyncEnergeQualityManager  extends BaseSyncManager {

	public static SyncEnergeQualityManager instance = null;
	
	/**
	 * Lazily creates the single shared manager; synchronized so two threads calling at once cannot
	 * build two instances.
	 */
	public static synchronized SyncEnergeQualityManager getInstance() 
	{
		if (SyncEnergeQualityManager.instance == null)
		{
			SyncEnergeQualityManager.instance = new SyncEnergeQualityManager();
		}
		return SyncEnergeQualityManager.instance;
	}
	
	/**
	 * 从服务器同步历史数据
	 * @param paramMap 传入的参数
	 */
	public synchronized void getHarmonicDataNew(HashMap paramMap )
	{
		
		// Marks a load in progress; the flag is only cleared at the end of saveData, which runs
		// even when the response is empty.
		this.isloading = true;
		
		
		String assNo = (String) paramMap.get("deviceid");
		String mpedIndex = (String) paramMap.get("mpointid");
		String numberofrecords = (String) paramMap.get("numberofrecords");
		// Integer.parseInt throws NumberFormatException if numberofrecords is missing or not
		// digits; the value sets how many days the window spans.
		int num = Integer.parseInt(numberofrecords);//从startDate开始向下取n条-numberofrecords numberofrecords
		String XRMEDay = (String) paramMap.get("XRMEDay");
		// XRMEDay carries epoch milliseconds as text; the start day is that instant formatted as
		// yyyyMMdd.
		Date refDate = new Date(Long.parseLong(XRMEDay));
		String startDay = String.format("%04d%02d%02d",PublicDefine.getYearWithDate(refDate),PublicDefine.getMonthWithDate(refDate),PublicDefine.getDayWithDate(refDate));
		// Passes num-1 as the day offset, so with numberofrecords "3" the offset is 2 and the
		// start and end days are both inside the window.
		Date endDate = PublicDefine.nsdateAddDayWithDate(refDate,num-1,7);
		String endDay = String.format("%04d%02d%02d",PublicDefine.getYearWithDate(endDate),PublicDefine.getMonthWithDate(endDate),PublicDefine.getDayWithDate(endDate));
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("method_name", "getHarmonicDataNew");
		HashMap<String, String> paraDic = new HashMap<String, String>();
		paraDic.put("arg1", assNo);
		paraDic.put("arg2", startDay);
		//如果是继续加载数据 则将本次查询的的起始时间赋上
		if(checkIfNeedMoreDataForDeviceAndMpoint(paramMap))
		{
			paraDic.put("arg2", startDay);
			this.currentParamap = paramMap;
		}
		else 
		{
			//正常的起始时间
			paraDic.put("arg2", startDay);
		}	
		paraDic.put("arg3", endDay);
		paraDic.put("arg4", mpedIndex);
		paraDic.put("arg5", "0");
		String xmlPara = generateXmlStringWithDictionary(paraDic,hashMap.get("method_name"));
		HashMap<String, Object> analysisDictionary = new HashMap<String, Object>();
		// The parser collects mped elements and keeps their id attribute, which saveData reads as
		// the measure number.
		analysisDictionary.put("parentNode", "mped");
		analysisDictionary.put("attributes",new ArrayList(Arrays.asList("id"))); 
		
		String returnStr = sendRequestWithXmlString(xmlPara, hashMap);
		
		ArrayList<HashMap<String,String>> datas = new ArrayList<HashMap<String,String>>();
		if (PublicDefine.isStringLengthMoreThanZero(returnStr))
		{			
			datas =  XMLDocumentAnalysis.analysisXML(returnStr,analysisDictionary);
		}		
		
		// Runs even on an empty response, so the database is still opened and closed and isloading
		// is reset.
		saveData(datas,assNo,mpedIndex);
	}


	/* 保存服务器返回的历史数据到数据库
	 * @param resultArray 服务器返回的结果数组
	 * @param epid         设备EPID
	 * @param mpointid     测点号
	 */
	public void saveData(ArrayList<HashMap<String,String>> resultArray,String epid, String mpointid)
	{
		
		//已处理记录的缓存
		HashMap<String ,Object> cachedObject = new HashMap<String ,Object>();
		
    	// hdDataType and dataTime are reassigned for every record; the cache merges records that
    	// share table, time and measure number into one ContentValues.
    	int hdDataType = 1 ;
    	String dataTime = null;
		String openTablename = null;
		
		DBManager dbManager = DBManager.getInstance();


		try {
            // No transaction wraps the writes, so rows saved before a NumberFormatException stay
            // in the database; the finally block still closes it.
            dbManager.openDatabase();
			for (HashMap<String,String> dict : resultArray) {
				
				int hdMeasureNo = 0;
				// A missing or empty id falls back to measure number 0.
				if (dict.get("id") != null && dict.get("id").length() > 0)
				{
					
					hdMeasureNo = Integer.parseInt( dict.get("id"));
				}
				
				// The time is read as yyyyMMdd. A day part of "00", as in YYYYMM00, marks a
				// monthly value: type 2, stored as YYYY-MM. Any other day is a daily value: type
				// 1, stored as YYYY-MM-DD.
				if (dict.get("time").substring(6, 8).equalsIgnoreCase("00"))
				{//月数据
					hdDataType = 2;
					dataTime = dict.get("time").substring(0, 4) + "-"+dict.get("time").substring(4, 6);
				}
				else
				{//日数据
					hdDataType = 1;
					dataTime = dict.get("time").substring(0,4) + "-"+dict.get("time").substring(4, 6) + "-"+dict.get("time").substring(6, 8);
				}
		            
				{//增量存储电压谐波表
					openTablename = "HistoryData_VHarmonic";
					boolean isUpdate = false; 
					// 在一个循环中判断是否存在这个key ,不存在就创建一个
					ContentValues cv = (ContentValues) cachedObject.get("0##" + dataTime + "##" + hdMeasureNo + openTablename);
					if (cv == null) {
						cv = new ContentValues();
						
						// On a cache miss, looks up the row for this time, measure point and
						// device. An existing row is copied into cv without keyId, so the update
						// keeps the columns this sync does not set.
						Cursor cursor = dbManager.query(openTablename, null, "hdDataTime = ? and hdMeasureNo = ? and epid = ?" , new String[]{dataTime, String.valueOf(hdMeasureNo),epid}, null, null, null, null);
						if ((cursor == null) || cursor.getCount() == 0) {    					
							cv.put("hdDataType", String.valueOf(hdDataType));
							cv.put("hdDataTime", dataTime);
							cv.put("epid", epid);
							cv.put("hdMeasureNo", String.valueOf(hdMeasureNo));
						} 
						else 
						{
							if (cursor.moveToFirst()) {
								int columnCount = cursor.getColumnCount();						
								for (int i = 0; i < columnCount; i++) {
									if (!cursor.getColumnName(i).equals("keyId")) //不从数据库取ID
									{
										cv.put(cursor.getColumnName(i), cursor.getString(i));
									}
								}
							}
							isUpdate = true;
						}
						cursor.close();
						
						cachedObject.put("0##" + dataTime + "##" + hdMeasureNo + openTablename, cv);
					}
					
					// Only the three per-phase voltage maxima and their times come from the
					// response; other columns keep their stored values or stay unset on insert.
					cv.put("hdHarmoAVoltMaxZ", dict.get("volt_max_a"));
					cv.put("hdHarmoAVoltMaxZTm", dict.get("volt_max_a_time"));
					
					cv.put("hdHarmoBVoltMaxZ", dict.get("volt_max_b"));
					cv.put("hdHarmoBVoltMaxZTm", dict.get("volt_max_b_time"));
			
					cv.put("hdHarmoCVoltMaxZ", dict.get("volt_max_c"));
					cv.put("hdHarmoCVoltMaxZTm", dict.get("volt_max_c_time"));
					
					// isUpdate is true only when the database already held the row at the cache
					// miss above.
					if (isUpdate) {
						dbManager.update(openTablename, cv, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dataTime, String.valueOf(hdMeasureNo),epid});
					} 
					else 
					{
						dbManager.insert(openTablename, cv);
					}
				}
				
				
				{//增量存储电流谐波
					// Same pattern for current harmonics, writing the curt_* fields into the
					// current table.
					openTablename = "HistoryData_CHarmonic";
		            boolean isUpdate = false;
		            // 在一个循环中判断是否存在这个key ,不存在就创建一个
					ContentValues cv = (ContentValues) cachedObject.get("0##" + dataTime + "##" + hdMeasureNo + openTablename);
					if (cv == null) {
						cv = new ContentValues();
						
						Cursor cursor = dbManager.query(openTablename, null, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dataTime,String.valueOf(hdMeasureNo),epid}, null, null, null, null);
						if ((cursor == null) || cursor.getCount() == 0) {
							cv.put("hdDataType", String.valueOf(hdDataType));
							cv.put("hdDataTime", dataTime);
							cv.put("epid", epid);
							cv.put("hdMeasureNo", String.valueOf(hdMeasureNo));
						} 
						else 
						{
							if (cursor.moveToFirst()) {
								int columnCount = cursor.getColumnCount();					
								for (int i = 0; i < columnCount; i++) {
									if (!cursor.getColumnName(i).equals("keyId")) //不从数据库取ID
									{
										cv.put(cursor.getColumnName(i), cursor.getString(i));
									}									
								}
							}
							isUpdate = true;
						}
						cursor.close();                
						cachedObject.put("0##" + dataTime + "##" + hdMeasureNo + openTablename, cv);
					}
					
					cv.put("hdHarmoACurMaxZ",dict.get("curt_max_a"));
					cv.put("hdHarmoACurMaxZTm",dict.get("curt_max_a_time"));
					
					cv.put("hdHarmoBCurMaxZ",dict.get("curt_max_b"));
					cv.put("hdHarmoBCurMaxZTm",dict.get("curt_max_b_time"));
					
					cv.put("hdHarmoCCurMaxZ",dict.get("curt_max_c"));
					cv.put("hdHarmoCCurMaxZTm",dict.get("curt_max_c_time"));
					
					if (isUpdate) {
						dbManager.update(openTablename, cv, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dataTime,String.valueOf(hdMeasureNo),epid});
					}
					else 
					{
						dbManager.insert(openTablename, cv);
					}
				}
				
			}

            
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally
		{
            dbManager.closeDatabase();
		}
		
		// Reached only when no exception other than NumberFormatException escapes the loop.
		this.isloading = false;
		
	}
	
	

}

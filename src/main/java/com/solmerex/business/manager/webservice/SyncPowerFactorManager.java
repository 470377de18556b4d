/*
 * Fetches power-factor readings for a device and measure point and stores them as CurveData rows.
 * getPFData picks a one-day or three-day yyyyMMdd window and sends the request. It passes the
 * parsed mped records to saveData. saveData places each reading in a 15-minute slot from
 * getPointNumberByTime and collects one row per day, curve code and measure point. It then inserts
 * or updates those rows in a single transaction. isloading is set at the start of getPFData and
 * cleared in saveData's finally block.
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

/**
 * 功率因数管理类
 *
 */
public class SyncPowerFactorManager extends BaseSyncManager {

	public static SyncPowerFactorManager instance = null;
	
	public static synchronized SyncPowerFactorManager getInstance() 
	{
		if (SyncPowerFactorManager.instance == null)
		{
			SyncPowerFactorManager.instance = new SyncPowerFactorManager();
		}
		return SyncPowerFactorManager.instance;
	}
	
	
	public synchronized void getPFData(HashMap paramMap)
	{
		
		// Cleared in saveData's finally block, so it resets even when an id fails to parse.
		setIsloading(true);
		
		String assNo = (String) paramMap.get("deviceid");
		String mpedIndex = (String) paramMap.get("mpointid");
		
		Date nowTime = new Date(System.currentTimeMillis());	
		// The window starts two days before now; both ends are formatted yyyyMMdd.
		Date startDate = PublicDefine.nsdateAddDayWithDate(nowTime,-2,7);
		
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyyMMdd");
		
		String lastTime = simpleDateformat.format(startDate);
		String endTime = simpleDateformat.format(nowTime);

		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("method_name", "getPFData");
		HashMap<String, String> paraDic = new HashMap<String, String>();
		paraDic.put("arg1", assNo);
		paraDic.put("arg2", String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));
		// 如果是继续加载数据 则重新赋起始时间
		if (checkIfNeedMoreDataForDeviceAndMpoint(paramMap))
		{
			//如果是继续加载数据 则将本次查询的的起始时间赋上
			paraDic.put("arg3", lastTime);
			
			//记录本次查询
			this.currentParamap = paramMap;
		}
		else
		{
			// 正常的起始时间
			paraDic.put("arg3", endTime);
		}
		paraDic.put("arg4", endTime);
		
		paraDic.put("arg5", "1");
		paraDic.put("arg6", mpedIndex);
		paraDic.put("arg7", "0");
		String xmlPara = generateXmlStringWithDictionary(paraDic,hashMap.get("method_name"));
		
		
		HashMap<String, Object> analysisDictionary = new HashMap<String, Object>();
		analysisDictionary.put("parentNode", "mped");
		analysisDictionary.put("attributes",new ArrayList(Arrays.asList("id")));
		String returnStr = sendRequestWithXmlString(xmlPara, hashMap);
		ArrayList<HashMap<String,String>> datas = new ArrayList<HashMap<String,String>>();
		if (PublicDefine.isStringLengthMoreThanZero(returnStr))
		{			 
			datas =  XMLDocumentAnalysis.analysisXML(returnStr,analysisDictionary);				
		}		
		saveData(datas, assNo, mpedIndex);
	}
	
	
	/*
	 * 保存服务器返回的历史数据到数据库
	 * @param resultArray 服务器返回的结果数组
	 * @param epid         设备EPID
	 * @param mpointid     测点ID
	 */
	private synchronized void saveData(ArrayList<HashMap<String, String>> resultArray, String epid, String mpointid)
	{
		//已处理记录的缓存
		HashMap<String ,Object> cachedObject = new HashMap<String ,Object>();
	
		

		// 定义字典数组保存  图形 字段对应字段的数据
		final HashMap<String, String> curveFieldReforDic = new HashMap<String, String>() {
			{
				// Each response field pf_t, pf_a, pf_b and pf_c maps to a curve code stored in
				// cvCurveType, giving four CurveData rows per day and measure point.
				put("pf_t", "105");
				put("pf_a", "106");
				put("pf_b", "107");
				put("pf_c", "108");
			}
		};
		
		
		DBManager dbManager = DBManager.getInstance();
		dbManager.openDatabase();
		// The transaction is marked successful only after every row is written; a
		// NumberFormatException skips that, so endTransaction rolls everything back.
		dbManager.mDatabase.beginTransaction();
		try {
                            
			for (HashMap<String,String> dict : resultArray) {
				
				int hdMeasureNo = 0;
				// The measure number comes from the first record's id for every row, and is 0 if
				// that id is missing or empty.
				if (resultArray.get(0).get("id") != null && resultArray.get(0).get("id").length() > 0)
				{
					
					hdMeasureNo = Integer.parseInt(resultArray.get(0).get("id")); // 从第一个节点获取测点编号
				}
				int curveType = getPointNumberByTime(dict.get("time")); 		

				// 把起始时间拼接为需要的格式
				String startTimeForDatabase;
				// A day part of "00" stores the time as YYYY-MM, otherwise as YYYY-MM-DD.
				if (dict.get("time").substring(6, 8).equalsIgnoreCase("00")) {
					startTimeForDatabase = dict.get("time").substring(0, 4) + "-" + dict.get("time").substring(4, 6);
				} else {
					startTimeForDatabase = dict.get("time").substring(0, 4) + "-" + dict.get("time").substring(4, 6) + "-" + dict.get("time").substring(6, 8);
				}
	
							
				for (String key : curveFieldReforDic.keySet()) {
					
					String fnNo = curveFieldReforDic.get(key);
					 // 在一个循环中判断是否存在这个key ,不存在就创建一个
					ContentValues cv = (ContentValues) cachedObject.get(startTimeForDatabase + "##" + fnNo+ "##" + hdMeasureNo);
					if (cv == null) {
						cv = new ContentValues();
						cv.put("cvCurveType", fnNo); 										
						cv.put("cvDataTime", startTimeForDatabase);
						cv.put("epid", epid);
						cv.put("cvMeasureNo", String.valueOf(hdMeasureNo));
						cachedObject.put(startTimeForDatabase + "##" + fnNo +"##"+ hdMeasureNo, cv);
					}
					String strValue = dict.get(key);
					cv.put("cvPoint" + curveType, strValue);
				}
			}
			
				
					
			// A second pass writes each collected row once: insert if absent, otherwise update
			// only the columns set here.
			for (String cacheDicKey : cachedObject.keySet()) 
			{
				ContentValues cv = (ContentValues)cachedObject.get(cacheDicKey);
				// 如果数据库没有,就一次性插入,如果有的话就更新数据库
				Cursor cursor = dbManager.query("CurveData", new String[]{"cvCurveType"}, "cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
						new String[]{(String)cv.get("cvCurveType"), (String)cv.get("cvDataTime"), epid, (String)cv.get("cvMeasureNo")}, null, null, null, null);
				ArrayList storedRows = PublicDefine.readAllValue(cursor);

				if ((!PublicDefine.isArrListLengthMoreThanZero(storedRows))) {
					dbManager.insert("CurveData", cv);
				} else {
					dbManager.update("CurveData", cv, "cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
							new String[]{(String)cv.get("cvCurveType"), (String)cv.get("cvDataTime"), epid, (String)cv.get("cvMeasureNo")});
				}			
				cursor.close();
			}		
			dbManager.mDatabase.setTransactionSuccessful();
		

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
            dbManager.mDatabase.endTransaction();
            dbManager.closeDatabase();
			setIsloading(false);
		}
		
	}
	
	
	
	/**
	 * 根据返回数据的time字符串来拼接成DateFormat,然后进行比较,获得该数据应该显示在哪个点上
	 */
	private int	getPointNumberByTime(String responseTime) {
		// Points are 1-based: minutes since midnight divided by 15, plus one. HHmmss 013000 gives
		// 90 minutes, 90/15 = 6, point 7; 234500 gives point 96.
		int basePoint = 1;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date customDate = null;
		Date standardDate = null;
		try {
			customDate = dateFormatter.parse(responseTime.substring(0, 4) + "-" + responseTime.substring(4, 6) + "-" + responseTime.substring(6, 8) + " " + responseTime.substring(8, 10)
					+ ":" + responseTime.substring(10, 12) + ":" + responseTime.substring(12, 14));
			// Midnight of the same day is the reference instant.
			standardDate = dateFormatter.parse(responseTime.substring(0, 4) + "-" + responseTime.substring(4, 6) + "-" + responseTime.substring(6, 8) + " " + "00:00:00");
		} catch (Exception e) {
			e.printStackTrace();
		}
		long timeDistance = (customDate.getTime() - standardDate.getTime()) / 60000;
		// Integer division drops partial intervals, so 00:14 still maps to point 1.
		basePoint += (int) timeDistance / 15;
		return basePoint;
	}
	
	
}

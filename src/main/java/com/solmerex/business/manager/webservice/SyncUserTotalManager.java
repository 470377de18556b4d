/*
 * Downloads collected readings for the current main account from the getCollectData web service
 * and stores them in the local database in a single transaction. Each parsed "mped" node whose
 * "type" is "1" goes through saveTrunkData, and every other node goes through saveBranchData. Both
 * paths insert or update a row in RealTimeData_WebService, keyed by measure number and epid. The
 * trunk path also stores daily and monthly power history and 15-minute curve points, and the
 * branch path stores the current month's demand row. The isloading flag stays set while a download
 * runs.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Lazily created singleton; all callers share one instance and its loading flag.
 */
public class SyncUserTotalManager extends BaseSyncManager {

	/**
	 * 功能：单例模式
	 */
	public static SyncUserTotalManager instance;
	/**
	 * 功能：获取单例对象
	 */
	public synchronized static SyncUserTotalManager getInstance(){
		// getInstance is synchronized, so concurrent first calls still create only one instance.
		if(instance==null){
			instance = new SyncUserTotalManager(); 
		}
		return instance;
	}
	
	/**
	 * 功能：获取WebService接口上的数据
	 */
	public void downloadGetCollectData(){
		// The flag is cleared at the end, also when saving throws.
		isloading = true;
		//拼接WebService请求参数
		HashMap<String, String> webServiceParamMap = new HashMap<String, String>();
		//参数1：调用的WebService接口名
		webServiceParamMap.put("method_name","getCollectData");
		
		// The request carries one argument, arg1, the current main account;
		// generateXmlStringWithDictionary combines it with the method name to build the request
		// body.
		HashMap<String, String> paramDic = new HashMap<String, String>();
		paramDic.put("arg1", LoginAccountInfo.getInstance().currentMainAccount);
		//参数2：调用的WebService的参数
		String paraString = generateXmlStringWithDictionary(paramDic, webServiceParamMap.get("method_name"));
		
		//拼接XML解析参数
		HashMap<String, Object> xmlAnalystMap = new HashMap<String, Object>();
		//参数1：需要解析的XML父节点名称
		xmlAnalystMap.put("parentNode", "mped");
		//参数2：需要获取的子节点名称
		xmlAnalystMap.put("attributes", new ArrayList<String>(Arrays.asList("id", "assetNo")));
		
		//发送webService请求
		String returnString = sendRequestWithXmlString(paraString, webServiceParamMap);
		
		//解析返回的XMl数据
		ArrayList<HashMap<String, String>> returnArr = new ArrayList<HashMap<String,String>>();
		// An empty response leaves returnArr as an empty list, so the transaction below opens and
		// commits without writing anything.
		if(PublicDefine.isStringLengthMoreThanZero(returnString))
			
			returnArr = XMLDocumentAnalysis.analysisXML(returnString, xmlAnalystMap);
		
		// The database is opened here and closed in the finally block, so every exit from the save
		// path releases it.
		DBManager dbManager = DBManager.getInstance();
		dbManager.openDatabase();
		
		//开启数据库事务，在数据库中批量存取数据
		dbManager.mDatabase.beginTransaction();
		// All rows from one download are written in one transaction, so a failure partway through
		// keeps none of them.
		try {
			//向数据库写入数据
			saveData(returnArr, dbManager);
			//将函数设置为成功，使之提交
			dbManager.mDatabase.setTransactionSuccessful();
		} finally {
			// setTransactionSuccessful must run before endTransaction. Without it, as when saveData
			// throws, every row written by saveData is rolled back.
			dbManager.mDatabase.endTransaction();
			
			// closeDatabase comes after endTransaction because the transaction has to be ended on
			// the still-open database.
			dbManager.closeDatabase();
			
			isloading = false;
		}
	}
	
	/**
	 * 功能：存入数据
	 * @param dataArr  数据数组
	 * @param dbManager 数据库处理
	 */
	private void saveData(ArrayList<HashMap<String, String>> dataArr,DBManager dbManager){
		// Each map is one parsed mped node; only the value "1" in "type" selects the trunk path.
		for (HashMap<String, String> dic : dataArr) {
			if (dic.get("type").equals("1")) {
				//存干线数据
				saveTrunkData(dic,dbManager);
			}else{
				//存支线数据
				saveBranchData(dic,dbManager);
			}
		}

	}
	
	/**
	 * 功能：存入干线数据
	 * @param dic      数据字典
	 * @param dbManager 数据库处理
	 */
	private void saveTrunkData(HashMap<String, String> dic,DBManager dbManager){
		
		//检查RealTimeData_WebService表中是否存在该数据
		String hisMpointId = dic.get("id");
		// hisMpointId (the node id) and assNo (its assetNo) serve as the measure number and epid
		// keys for every table this method writes.
		String assNo = dic.get("assetNo");
		
		// Only the epid column is selected, so when a row exists the reused ContentValues holds
		// just that column until the fields below are put over it.
		Cursor cursor = dbManager.query("RealTimeData_WebService", new String[]{"epid"},
				"rtMeasureNo = ? and epid = ?",
				new String[]{dic.get("id"),dic.get("assetNo")}, null, null, null, null);
		ArrayList<Object> tempArr = PublicDefine.readAllValue(cursor);
		cursor.close();
		
		//定义插入或更新的值
		ContentValues data_realTime = new ContentValues();
		//定义标识符
		boolean isHas = false;
		//检测该数据是否存在
		if(PublicDefine.isArrListLengthMoreThanZero(tempArr)){
			
			//取得数据
			data_realTime = (ContentValues)tempArr.get(0);
			//标识存在
			isHas = true;
		}
		
		// 向数据库写入数据
		data_realTime.put("rtMeasureNo", PublicDefine.nullStringReturn(dic.get("id")));
		data_realTime.put("epid", PublicDefine.nullStringReturn(dic.get("assetNo")));
		// Values are put exactly as received; a key missing from dic puts null, so an update sets
		// that column to NULL.
		data_realTime.put("rtPosAEPowerValue", dic.get("e_cycle"));
		data_realTime.put("rtMPosAEPowerValue", dic.get("e_cycle_m"));
		data_realTime.put("rtNowActivePower", dic.get("apwt"));
		
		//更新或新加数据
		if (isHas) {
			// The update matches on the same two keys as the existence query above.
			dbManager.update("RealTimeData_WebService", data_realTime, 
					"rtMeasureNo = ? and epid = ?",new String[]{dic.get("id"),dic.get("assetNo")});
		}else {
			dbManager.insert("RealTimeData_WebService", data_realTime);
		}
		
		// 日用电量，key值为：e_cycle_d_1---31
		for (int i = 1; i < 32; i++) {//数组从1开始，数到31
			// Days 1 to 31 are handled independently, and isHas is reset so one day's result does
			// not carry over; for example, i = 5 reads e_cycle_d_5_date and e_cycle_d_5_value.
			isHas = false;
			String dataTimeStr = PublicDefine.barsTimeFormatForYearAndMonthAndDay(dic.get("e_cycle_d_" + i + "_date"));
			ContentValues data_PowerValue = new ContentValues();
			// All columns are selected so that an existing row can be copied in full before its
			// power value is replaced.
			cursor = dbManager.query("HistoryData_PowerValue", null,"hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dataTimeStr,hisMpointId,assNo}, null, null, null, null);
			if (cursor != null && cursor.getCount() != 0) {//表已有记录
				if (cursor.moveToFirst()) {
					for (int j = 0,columnCount = cursor.getColumnCount(); j < columnCount; j++) {
						// Copying every column except keyId means the update rewrites the existing
						// values unchanged and never writes keyId.
						if (!cursor.getColumnName(j).equals("keyId")) {//排除keyId字段
							
							data_PowerValue.put(cursor.getColumnName(j), cursor.getString(j));
						}
					}
				}
				isHas = true;
			}else {
				// Key columns are set only for a new row; the daily loop writes hdDataType "1" and
				// the monthly loop writes "2".
				data_PowerValue.put("hdDataType", "1");
				data_PowerValue.put("hdDataTime", dataTimeStr);
				data_PowerValue.put("epid", assNo);
				data_PowerValue.put("hdMeasureNo", hisMpointId);
			}
			cursor.close();
			// hdPowerValuePosAEZ is the only column whose value actually changes on an update.
			data_PowerValue.put("hdPowerValuePosAEZ", dic.get("e_cycle_d_" + i + "_value"));
			if (isHas) {
				dbManager.update("HistoryData_PowerValue", data_PowerValue, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dataTimeStr,hisMpointId,assNo});
			}else {
				dbManager.insert("HistoryData_PowerValue", data_PowerValue);
			}
		}
		
		// 月用电量 月用电量的key值为：e_cycle_m_1---12
		for (int i = 1; i < 13; i++) {//数组从1开始，数到12
			// Months 1 to 12 follow the daily loop, reading e_cycle_m_i_month and
			// e_cycle_m_i_value and formatting the time to year and month.
			isHas = false;
			String dataTimeStr = PublicDefine.barsTimeFormatForYearAndMonth(dic.get("e_cycle_m_" + i + "_month"));
			ContentValues data_PowerValue = new ContentValues();
			cursor = dbManager.query("HistoryData_PowerValue", null,"hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dataTimeStr,hisMpointId,assNo}, null, null, null, null);
			if (cursor != null && cursor.getCount() != 0) {//表已有记录
				if (cursor.moveToFirst()) {
					for (int j = 0,columnCount = cursor.getColumnCount(); j < columnCount; j++) {
						if (!cursor.getColumnName(j).equals("keyId")) {//排除keyId字段
							data_PowerValue.put(cursor.getColumnName(j), cursor.getString(j));
						}
					}
				}
				isHas = true;
			}else {
				data_PowerValue.put("hdDataType", "2");
				data_PowerValue.put("hdDataTime", dataTimeStr);
				data_PowerValue.put("epid", assNo);
				data_PowerValue.put("hdMeasureNo", hisMpointId);
			}
			cursor.close();
			data_PowerValue.put("hdPowerValuePosAEZ", dic.get("e_cycle_m_" + i + "_value"));
			if (isHas) {
				dbManager.update("HistoryData_PowerValue", data_PowerValue, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dataTimeStr,hisMpointId,assNo});
			}else {
				dbManager.insert("HistoryData_PowerValue", data_PowerValue);
			}
		}
		

		//总加组-------------------
		//总加组数据，通过参数构建要存储的内容。真正存储时直接遍历。避免了代码的复杂判断
		//K：原始数据里相关字段前缀   V：要存放的type值
		HashMap<String, String> curveTypeByField = new HashMap<String, String>(){
			{
				// With one entry, each date produces one CurveData row of type 81.
				put("apw_t","81");//总加组有功功率
			}
		};
		
		//声明原始数据字典，其中的key是时间点(cvDataTime) + type(cvCurveType) + measurno(cvMeasureNo)      value是 要放入库中的ContentValues
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		//循环获取数据
		for(int p = 1;p<194;p++){
			//根据时间点取时间。为空则结束循环
			String timeStr = PublicDefine.getBarsYearAndMonth(dic.get("apw_time_" + p));
			// At most 193 points are read; the loop stops at the first p whose apw_time_p is
			// missing or gives an empty date, so if times 1 to 96 are present it stops at p = 97.
			if(!PublicDefine.isStringLengthMoreThanZero(timeStr) || !dic.containsKey("apw_time_" + p))
				break;
			//根据时间获取point位置
			int pointNum = getPointNumberByTime(dic.get("apw_time_" + p));
			//取得value值填充
			for(String key : curveTypeByField.keySet()){
				String type = curveTypeByField.get(key);
				// The key date##type##measure number groups every point of one day and type into a
				// single ContentValues, so two times on the same date fill the same row.
				ContentValues cv = (ContentValues) dataMap.get(timeStr + "##" + type + "##" + hisMpointId);
				if(cv==null){
					//不存在，创建cv
					cv = new ContentValues();
					//放入key
					cv.put("cvCurveType", type);
					cv.put("cvDataTime", timeStr);
					cv.put("epid", assNo);
					cv.put("cvMeasureNo", hisMpointId);
					
					//cv放入库中
					dataMap.put(timeStr + "##" + type + "##" + hisMpointId, cv);
				}
				//填充值
				String value = dic.get("apw_t_" + p);
				// The column is chosen by 15-minute slot; a time of 01:30:00 gives 90 minutes,
				// 90/15+1 = 7, so the value goes to cvPoint7.
				cv.put("cvPoint" + pointNum, value);
			}
		}
		//放库
		for (String key : dataMap.keySet()) {
			// Each grouped row is inserted or updated by matching all four key columns.
			ContentValues cv = (ContentValues) dataMap.get(key);
			Cursor result = dbManager.query("CurveData", new String[] { "cvCurveType" },
					"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?", 
					new String[]{(String)cv.get("cvCurveType"),(String)cv.get("cvDataTime"),assNo,(String)cv.get("cvMeasureNo")}, 
					null, null, null, null);
			
			ArrayList<Object> oldValue = PublicDefine.readAllValue(result);

			//如果存在该数据，修改。否则新加
			if (PublicDefine.isArrListLengthMoreThanZero(oldValue))
				dbManager.update("CurveData", cv,
						"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?", 
						new String[]{(String)cv.get("cvCurveType"),(String)cv.get("cvDataTime"),assNo,(String)cv.get("cvMeasureNo")});
			else
				dbManager.insert("CurveData", cv);
			
			// The cursor is closed only after the write, since the query result is still held in
			// oldValue.
			result.close();
		}
	}

	/**
	 * 功能：存入支线数据
	 * @param dic      数据字典
	 * @param dbManager 数据库处理
	 */
	private void saveBranchData(HashMap<String, String> dic,DBManager dbManager){
		
		//检查RealTimeData_WebService表中是否存在该数据
		Cursor cursor = dbManager.query("RealTimeData_WebService", new String[]{"epid"},
				"rtMeasureNo = ? and epid = ?",
				new String[]{dic.get("id"),dic.get("assetNo")}, null, null, null, null);
		// This is the same existence check on RealTimeData_WebService that the trunk path uses.
		ArrayList<Object> tempArr = PublicDefine.readAllValue(cursor);
		cursor.close();
		
		
		ContentValues data_realTime = new ContentValues();
		boolean isHas = false;
		//检测该数据是否存在
		if(PublicDefine.isArrListLengthMoreThanZero(tempArr)){
			
			//取得数据
			data_realTime = (ContentValues)tempArr.get(0);
			//标识存在
			isHas = true;
		}
		data_realTime.put("rtMeasureNo", PublicDefine.nullStringReturn(dic.get("id")));
		data_realTime.put("epid", PublicDefine.nullStringReturn(dic.get("assetNo")));
		// The branch row also carries voltage, current and other readings; any key absent from dic
		// writes NULL to its column.
		data_realTime.put("rtdiannengshizhi",dic.get("aeert"));
		data_realTime.put("rtgonglvyinshu", dic.get("pft"));
		data_realTime.put("rtNowActivePower", dic.get("apwt"));
		data_realTime.put("rtAVolt", dic.get("volt_a"));
		data_realTime.put("rtBVolt", dic.get("volt_b"));
		data_realTime.put("rtCVolt", dic.get("volt_c"));
		data_realTime.put("rtACurrent", dic.get("curt_a"));
		data_realTime.put("rtBCurrent", dic.get("curt_b"));
		data_realTime.put("rtCCurrent", dic.get("curt_c"));
		
		//更新或新加数据
		if (isHas) {
			dbManager.update("RealTimeData_WebService", data_realTime, "rtMeasureNo = ? and epid = ?",new String[]{dic.get("id"),dic.get("assetNo")});
		}else {
			dbManager.insert("RealTimeData_WebService", data_realTime);
		}
		
		//检测需量数据(demand_max_time,demand_max)
		isHas = false;
		// The demand row is keyed by the current month from the device clock in yyyy-MM form, not
		// by any time in the received data.
		Date nowDate = new Date(System.currentTimeMillis()); 
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");    
		String dateString = format.format(nowDate);    
		
		// The selection fixes hdDataType to 2 and matches on month, epid and measure number.
		Cursor cursorPower = DBManager.getInstance().query("HistoryData_PowerNeeds", new String[]{"hdDataTime","hdPosADMaxZTm","hdPosADMaxZ"},
				"hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
				new String[]{dateString,PublicDefine.nullStringReturn(dic.get("assetNo")),PublicDefine.nullStringReturn(dic.get("id"))}, null, null, null, null);
		ArrayList<Object> powerValueArray = PublicDefine.readAllValue(cursorPower);
		cursorPower.close();
		if(PublicDefine.isArrListLengthMoreThanZero(powerValueArray))
			isHas = true;
		ContentValues v_needs = new ContentValues();
		
		// An update changes only the two demand columns; the key columns are added below only when
		// a new row is inserted.
		v_needs.put("hdPosADMaxZTm", dic.get("demand_max_time"));	
		v_needs.put("hdPosADMaxZ", dic.get("demand_max"));
		if (isHas) {
			dbManager.update("HistoryData_PowerNeeds", v_needs, "hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
					new String[]{dateString,PublicDefine.nullStringReturn(dic.get("assetNo")),PublicDefine.nullStringReturn(dic.get("id"))});
		}else {
			v_needs.put("hdDataType", "2");
			v_needs.put("hdDataTime", dateString);
			v_needs.put("epid", dic.get("assetNo"));
			v_needs.put("hdMeasureNo", dic.get("id"));
			
			dbManager.insert("HistoryData_PowerNeeds", v_needs);
		}
		
	}
	
	/**
	 * 功能：通过时间计算位置pointValueNumber
	 * @param timeStr 要计算数据存储的时间
	 */
	private int getPointNumberByTime(String timeStr){
		// The slot is the number of minutes since midnight of the same date, divided by 15, plus
		// one. For example, 00:00:00 gives 1, 00:14:59 gives 14/15+1 = 1, and 23:45:00 gives
		// 1425/15+1 = 96.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date endDate = null;
		Date startDate = null;
		try {
			endDate = formatter.parse(timeStr);
			// The first 10 characters of "yyyy-MM-dd HH:mm:ss" are the date, so this parses
			// midnight of the same day.
			startDate = formatter.parse(timeStr.substring(0, 10)+" 00:00:00");
		} catch (Exception e) {
			e.printStackTrace();
		}
		long lMin = (endDate.getTime() - startDate.getTime())/(60*1000);
		int pointNum = (int)lMin/15+1;
		return pointNum;
	}
}

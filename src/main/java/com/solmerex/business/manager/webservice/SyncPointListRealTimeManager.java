/*
 * Requests real-time values for one device and measure point from the web service and upserts them
 * into RealTimeData_WebService. downloadMpointList sends the request with the device and measure
 * point ids. It parses mped records with their id and assetNo attributes and hands them to
 * saveData. saveData matches each record to a row by measure number and asset number, then updates
 * or inserts it.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 分支数据点列表实时获取 类
 *
 */
public class SyncPointListRealTimeManager  extends BaseSyncManager {

	public static SyncPointListRealTimeManager instance = null;
	
	public static synchronized SyncPointListRealTimeManager getInstance() 
	{
		if (SyncPointListRealTimeManager.instance == null)
		{
			SyncPointListRealTimeManager.instance = new SyncPointListRealTimeManager();
		}
		return SyncPointListRealTimeManager.instance;
	}
	
	
	//从服务器同步
	public void downloadMpointList(HashMap paramMap)
	{
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("method_name", "getLDMDataSecondPagge");

		HashMap<String, String> paraDic = new HashMap<String, String>();
		paraDic.put("arg1", (String) paramMap.get("deviceid"));
		paraDic.put("arg2", (String) paramMap.get("mpointid"));
		String xmlPara = generateXmlStringWithDictionary(paraDic,hashMap.get("method_name"));
		HashMap<String, Object> analysisDictionary = new HashMap<String, Object>();
		analysisDictionary.put("parentNode", "mped");
		// The id and assetNo attributes of each mped element become the rtMeasureNo and epid keys
		// used in saveData.
		analysisDictionary.put("attributes",new ArrayList(Arrays.asList("id","assetNo"))); 
		

		String returnStr = sendRequestWithXmlString(xmlPara, hashMap);
		
		ArrayList<HashMap<String,String>> datas = new ArrayList<HashMap<String,String>>();
		if (PublicDefine.isStringLengthMoreThanZero(returnStr))
		{			
			datas =  XMLDocumentAnalysis.analysisXML(returnStr,analysisDictionary);
		}		
		
		// Called even on an empty response; with no records it only opens and closes the database.
		saveData(datas);
	}

	private ArrayList saveData(ArrayList<HashMap<String,String>> resultArray)
	{
		DBManager.getInstance().openDatabase();

		ArrayList mpointArray = new ArrayList();
		for (HashMap<String, String> dict : resultArray) {
			// Row identity is the pair of measure number and asset number. Only epid is selected,
			// so an update starts from that column alone.
			Cursor curs = DBManager.getInstance().query("RealTimeData_WebService", new String[]{"epid"}, "rtMeasureNo = ? and epid = ?", new String[]{dict.get("id"),dict.get("assetNo")}, null, null, null, null);
			ArrayList storedRows = PublicDefine.readAllValue(curs);
			curs.close();
			
			ContentValues cv = new ContentValues();
			boolean isUpdateExist = false;

			if (PublicDefine.isArrListLengthMoreThanZero(storedRows)){
				cv = (ContentValues) storedRows.get(0); //执行更新操作				
				isUpdateExist = true;			
			}
			

			// Only the two key columns and these two values are written; other columns of an
			// existing row are left as they are.
			cv.put("rtMeasureNo", PublicDefine.nullStringReturn(dict.get("id")));
			cv.put("epid", PublicDefine.nullStringReturn(dict.get("assetNo")));
			cv.put("rtMPosAEPowerValue", dict.get("e_cycle_m"));
			cv.put("rtNowActivePower", dict.get("apwt"));
						
			
			if (isUpdateExist)
			{
				DBManager.getInstance().update("RealTimeData_WebService", cv, "rtMeasureNo = ? and epid = ?", new String[]{dict.get("id"),dict.get("assetNo")});
			}
			else
			{
				DBManager.getInstance().insert("RealTimeData_WebService", cv);
			}
		}

		DBManager.getInstance().closeDatabase();
		

		return mpointArray;
		
	}
}

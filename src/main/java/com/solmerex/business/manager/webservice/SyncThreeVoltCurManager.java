/*
 * Downloads one day of three-phase voltage and current data for a device from a web service and
 * stores it in the local database. getVCDataThird turns the click time into a yyyyMMdd day and
 * skips the request if that day is already marked as downloaded; otherwise it sends the XML
 * request and parses the mped nodes into maps. saveData splits those maps. Items without data_type
 * become one statistics row per day through saveSta, and the rest are folded into per-phase curve
 * rows whose 15-minute slot comes from getPointNumberByTime. All writes run in one transaction.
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
 * 三相母线电压电流
 */
public class SyncThreeVoltCurManager extends BaseSyncManager {
	
	/**
	 * The single shared instance, created lazily by getInstance; the getter is synchronized so two
	 * callers cannot each create one.
	 */
	public static SyncThreeVoltCurManager instance;
	
	public static synchronized SyncThreeVoltCurManager getInstance(){
		if(instance==null){
			instance = new SyncThreeVoltCurManager();
		}
		return instance;
	}
	
	/**
	 * 电压电流
	 * @param paramMap
	 */
	public synchronized void getVCDataThird(HashMap paramMap){
		// Marks the manager busy; the early return below and saveData's finally block both clear
		// the flag.
		setIsloading(true);
		
		//同步参数
		String assNo = (String)paramMap.get("deviceid");
		String mpedIndex = (String)paramMap.get("mpointid");
		String XRCLICK = (String)paramMap.get("XRCLICK");
		// XRCLICK holds epoch milliseconds as text. Only its calendar day in the default time zone
		// is used, so start and end are the same yyyyMMdd value and the request covers a single
		// day.
		Date xrcDate= new Date(Long.parseLong(XRCLICK));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String start = sdf.format(xrcDate);
		// The download record is keyed by method name, day, device id and measuring point, the
		// same key saveData sets after storing curve rows.
		if(NewDownloadDataManager.getInstance().isSomeHasDownload("getVCDataThird", start, assNo, mpedIndex)){
			Log.d("needdownload", "getVCDataThird---"+start+"----has downloaded");
			setIsloading(false);
			return;
		}
		
		String end = start;
		String dataType = "1";
		
		HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("method_name", "getVCDataThird");
        
        HashMap<String, String> paraDic = new  HashMap<String, String>();
        paraDic.put("arg1",assNo);
        paraDic.put("arg2",String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));
        paraDic.put("arg3",start);
        paraDic.put("arg4",end);
        paraDic.put("arg5",dataType);
        paraDic.put("arg6",mpedIndex);
        String xmlString = generateXmlStringWithDictionary(paraDic, dic.get("method_name"));
        
        HashMap<String, Object> analysisDic = new HashMap<String, Object>();
    	// Asks the parser for each mped node's id attribute, which saveData reads as the measure
    	// number.
    	analysisDic.put("parentNode", "mped");
    	analysisDic.put("attributes",new ArrayList<String>(Arrays.asList("id")));
        String returnStr = sendRequestWithXmlString(xmlString, dic);
        
        ArrayList<HashMap<String, String>> dataArr = new ArrayList<HashMap<String,String>>();
        // An empty response leaves dataArr empty, so saveData still runs; it writes nothing, ends
        // the transaction and clears the loading flag.
        if (PublicDefine.isStringLengthMoreThanZero(returnStr)) {
			dataArr = XMLDocumentAnalysis.analysisXML(returnStr, analysisDic);
		}
        
        // The yyyyMMdd day is passed as saveData's XRCLICK rather than the raw millisecond value,
        // so saveSta can slice it by position.
        saveData(dataArr, assNo,mpedIndex, start);
	}
	
	public void saveData(ArrayList<HashMap<String, String>> dataArr, String epid, String mpointid,String XRCLICK){
		// Holds the curve rows being built, keyed by time##fnCode##measureNo, so items of the same
		// day and phase merge into one row with different cvPoint columns.
		HashMap<String, Object> tempRecord = new HashMap<String, Object>();
        String strMeasureNo = new String();
        // Maps each phase field of an item to the curve type code stored in cvCurveType, so each
        // time key produces six curve rows.
        final HashMap<String, String> fnCodeDic = new HashMap<String, String>(){
        	{
        		put("volt_a", "89");
        		put("volt_b", "90");
        		put("volt_c", "91");
        		put("curt_a", "92");
        		put("curt_b", "93");
        		put("curt_c", "94");
        	}
        };
        
        DBManager dbManager = DBManager.getInstance();
        dbManager.openDatabase();
        dbManager.mDatabase.beginTransaction();
        try {
			
        	for (HashMap<String, String> item : dataArr) {
        		// Items without data_type carry daily statistics rather than curve samples and are
        		// written straight away.
        		if (!item.containsKey("data_type")) {
        			saveSta(dbManager, item, epid, mpointid, XRCLICK);
        			continue;
        		}
        		// The measure number is taken from the first parsed element for every item. A
        		// missing or empty id gives 0. A non-numeric id throws NumberFormatException,
        		// which the catch below absorbs, and the transaction is then rolled back.
        		if (dataArr.get(0).get("id") != null && dataArr.get(0).get("id").length()>0) {
        			strMeasureNo = Integer.parseInt(dataArr.get(0).get("id")) + "";
        		}else {
        			strMeasureNo = 0 + "";
        		}
        		
        		int cvPoint = getPointNumberByTime(item.get("time"));
        		
        		String time = null;
        		// Needs at least 8 characters. A day part of 00 keys the rows by yyyy-MM; any
        		// other day part keys them by yyyy-MM-dd.
        		if (item.get("time").substring(6, 8).equalsIgnoreCase("00")) {
        			time = item.get("time").substring(0, 4) + "-" + item.get("time").substring(4, 6);
        		}else {
        			time = item.get("time").substring(0, 4) + "-" + item.get("time").substring(4, 6) + "-" + item.get("time").substring(6, 8);
				}
        		
        		for (String key : fnCodeDic.keySet()) {
        			String fnCode = fnCodeDic.get(key);
        			ContentValues record = (ContentValues) tempRecord.get(time + "##" + fnCode + "##" + strMeasureNo);
        			if (record == null) {
        				record = new ContentValues();
        				record.put("cvCurveType", fnCode);
        				record.put("cvDataTime", time);
        				record.put("epid", epid);
        				record.put("cvMeasureNo", String.valueOf(strMeasureNo));
        				tempRecord.put(time + "##" + fnCode + "##" + strMeasureNo, record);
					}
        			
        			String strValue = item.get(key);
        			// Each item fills one slot column, such as cvPoint8, in all six rows for its
        			// time. A later item with the same slot overwrites the earlier value.
        			record.put("cvPoint" + cvPoint, strValue);
				}
    		}
        	
        	Cursor cursor;
        	ArrayList<Object> tempValueArr;
        	// Existence is checked per row, so an existing row gets only the slot columns in this
        	// download and keeps its other columns as they were.
        	for (String key : tempRecord.keySet()) {
        		ContentValues contentValues = (ContentValues) tempRecord.get(key);
        		
        		//先查询是否已存在该记录
        		cursor = dbManager.query("CurveData",new String[] {"cvCurveType"},
        				"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
        				new String[] {(String)contentValues.get("cvCurveType"),(String)contentValues.get("cvDataTime"),
        					 epid,(String)contentValues.get("cvMeasureNo")},
        					null, null,null, null);
        		tempValueArr = PublicDefine.readAllValue(cursor);
        		if (PublicDefine.isArrListLengthMoreThanZero(tempValueArr) ) {
        			dbManager.update("CurveData", contentValues, "cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
        					new String[] {(String)contentValues.get("cvCurveType"),(String)contentValues.get("cvDataTime") , epid,
        				contentValues.get("cvMeasureNo") + ""});
        		}else {
        			dbManager.insert("CurveData", contentValues);
        		}
        		cursor.close();
        		
        		// Removing the dashes turns yyyy-MM-dd back into the yyyyMMdd key that
        		// getVCDataThird checks. A monthly yyyy-MM row yields a yyyyMM key instead.
        		NewDownloadDataManager.getInstance().setSomeHasDownload("getVCDataThird", ((String) contentValues.get("cvDataTime")).replace("-", ""), epid, mpointid);
    		}
        	// Reached only when every row was written. A NumberFormatException skips this line, so
        	// endTransaction discards all rows of this call, including the statistics rows.
        	dbManager.mDatabase.setTransactionSuccessful();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}finally{
			// Only a loop that ran through is committed; the transaction is always ended, the
			// database closed and the flag cleared.
			dbManager.mDatabase.endTransaction();
			dbManager.closeDatabase();
			setIsloading(false);
		}
	}
	
	private void saveSta(DBManager dbManager,HashMap<String, String> item,String epid,String mpointid,String dataTime){
		
		boolean isHas = false;
		// dataTime must be yyyyMMdd. It becomes yyyy-MM-dd, so the statistics row is keyed by the
		// requested day and not by any time inside item.
		String clickday = dataTime.substring(0, 4) + "-" + dataTime.substring(4, 6) + "-" + dataTime.substring(6, 8);
		
		DBManager xldzDBManager = DBManager.getInstance();
		// Looks up a row for the same day, measuring point and device to decide between update and
		// insert.
		Cursor cursor = xldzDBManager.query("HistoryData_MeasurePoint_Sta",new String[]{"hdDataTime"},
			"hdDataTime = ? and hdMeasureNo = ? and epid = ?",new String[]{clickday,mpointid,epid}, null, null,null,null); 
		ArrayList<Object> tempValueArr = PublicDefine.readAllValue(cursor);
		cursor.close();
		
		if (PublicDefine.isArrListLengthMoreThanZero(tempValueArr) ) {
			isHas = true;
		}
		
		ContentValues values = new ContentValues();
		// Keys missing from item are put as null, so an update sets those columns to null.
		values.put("hdDataType", "1");
		values.put("hdDataTime", clickday);
		values.put("epid", epid);
		values.put("hdMeasureNo", mpointid);
		values.put("hdACurOverHHAccTm", item.get("curt_a_over_time"));
		values.put("hdACurOverHAccTm", item.get("curt_a_up_time"));
		values.put("hdACurMax", item.get("curt_a_max"));
		values.put("hdACurMaxTm", item.get("curt_a_max_time"));
		values.put("hdBCurOverHHAccTm", item.get("curt_b_over_time"));
		values.put("hdBCurOverHAccTm", item.get("curt_b_up_time"));
		values.put("hdBCurMax", item.get("curt_b_max"));
		values.put("hdBCurMaxTm", item.get("curt_b_max_time"));
		values.put("hdCCurOverHHAccTm", item.get("curt_c_over_time"));
		values.put("hdCCurOverHAccTm", item.get("curt_c_up_time"));
		values.put("hdCCurMax", item.get("curt_c_max"));
		values.put("hdCCurMaxTm", item.get("curt_c_max_time"));
		values.put("hdAVoltOverHHAccTm", item.get("volt_a_over_time"));
		values.put("hdAVoltDownLLAccTm", item.get("volt_a_owe_time"));
		values.put("hdAVoltOverHAccTm", item.get("volt_a_up_time"));
		values.put("hdAVoltDownLAccTm", item.get("volt_a_low_time"));
		values.put("hdAVoltRegularAccTm", item.get("volt_a_time"));
		values.put("hdAVoltMax", item.get("volt_a_max"));
		values.put("hdAVoltMaxTm", item.get("volt_a_max_time"));
		values.put("hdAVoltMin", item.get("volt_a_min"));
		values.put("hdAVoltMinTm", item.get("volt_a_min_time"));
		values.put("hdAVoltAvg", item.get("volt_a_avg"));
		values.put("hdBVoltOverHHAccTm", item.get("volt_b_over_time"));
		values.put("hdBVoltDownLLAccTm", item.get("volt_b_owe_time"));
		values.put("hdBVoltOverHAccTm", item.get("volt_b_up_time"));
		values.put("hdBVoltDownLAccTm", item.get("volt_b_low_time"));
		values.put("hdBVoltRegularAccTm", item.get("volt_b_time"));
		values.put("hdBVoltMax", item.get("volt_b_max"));
		values.put("hdBVoltMaxTm", item.get("volt_b_max_time"));
		values.put("hdBVoltMin", item.get("volt_b_min"));
		values.put("hdBVoltMinTm", item.get("volt_b_min_time"));
		values.put("hdBVoltAvg", item.get("volt_b_avg"));
		values.put("hdCVoltOverHHAccTm", item.get("volt_c_over_time"));
		values.put("hdCVoltDownLLAccTm", item.get("volt_c_owe_time"));
		values.put("hdCVoltOverHAccTm", item.get("volt_c_up_time"));
		values.put("hdCVoltDownLAccTm", item.get("volt_c_low_time"));
		values.put("hdCVoltRegularAccTm", item.get("volt_c_time"));
		values.put("hdCVoltMax", item.get("volt_c_max"));
		values.put("hdCVoltMaxTm", item.get("volt_c_max_time"));
		values.put("hdCVoltMin", item.get("volt_c_min"));
		values.put("hdCVoltMinTm", item.get("volt_c_min_time"));
		values.put("hdCVoltAvg", item.get("volt_c_avg"));
		
		if (isHas) {
			dbManager.update("HistoryData_MeasurePoint_Sta", values, "hdDataTime = ? and hdMeasureNo = ? and epid = ?",
					new String[] {clickday,mpointid,epid});
		}else {
			dbManager.insert("HistoryData_MeasurePoint_Sta", values);
		}
	}
	
	/**
	 * Expects yyyyMMddHHmmss in the first 14 characters and returns the 1-based quarter-hour slot
	 * of the day. For example, 01:45:00 is 105 minutes after midnight, 105/15 = 7, and adding 1
	 * gives slot 8; 23:45:00 gives slot 96.
	 */
	private int getPointNumberByTime(String dateString) {
		
		//按与当天零点相差的分钟数计算15分钟点号，从1开始
		Date newDate = null;
		Date tempDate = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String tempstr;
        try {
        	tempstr = dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " " +dateString.substring(8, 10) + ":"+dateString.substring(10, 12) + ":"+ dateString.substring(12, 14);
			newDate = formatter.parse(tempstr);
			// Midnight of the same day is parsed with the same formatter, so the difference is
			// simply the minutes elapsed since the start of that day.
			tempstr = dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " " + "00:00:00"; 
			tempDate = formatter.parse(tempstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        long diff = (newDate.getTime() - tempDate.getTime())/(1000*60);
        // Integer division drops partial quarters. 14 minutes after midnight still gives slot 1,
        // and 15 minutes gives slot 2.
        int cvPoint = (int)diff/(15) + 1;
		return cvPoint;
	}

}

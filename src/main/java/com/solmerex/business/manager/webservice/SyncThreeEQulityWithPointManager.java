/*
 * Requests one month's energy totals for a device and measuring point. The year, month and day
 * values go into HistoryData_PowerValue, and the daily power average, maximum and minimum go into
 * CurveData. getEacctDataThirdPage formats the XRCLICK millisecond timestamp as yyyyMM. If
 * NewDownloadDataManager already marks that month downloaded, it skips the request; otherwise it
 * sends the request, parses the "mped" rows and calls saveData. saveData writes all rows inside
 * one database transaction, calls savePart for each energy value and marks the month downloaded
 * for each row it processes.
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

//三类电能
public class SyncThreeEQulityWithPointManager extends BaseSyncManager{
	/*
	 * 召测参数：
	 * <arg1> 设备id </arg1>
	 * <arg2> 要求查询的目标时间标记(时间格式yyyyMM表示该月份) </arg2>
	 * <arg3> 计量点id </arg3>
	 */
	public static SyncThreeEQulityWithPointManager instance;

	/**
	 * Lazily creates the shared instance; the method is synchronized so that concurrent first
	 * calls create only one.
	 */
	public static synchronized SyncThreeEQulityWithPointManager getInstance() {
		if (instance == null) {
			instance = new SyncThreeEQulityWithPointManager();
		}
		return instance;
	}
	
	/**
	 * 召测指定月份的电能数据，已下载过的月份不再召测
	 */
	public synchronized void getEacctDataThirdPage(HashMap paramMap){
		// The field is set directly here, while the skip path clears it through setIsloading.
		isloading=true;
		
		String assNo = (String) paramMap.get("deviceid");
		String mpedIndex=(String) paramMap.get("mpointid");
		String XRCLICK= (String) paramMap.get("XRCLICK");
		
		// XRCLICK must hold decimal milliseconds; a null or non-numeric value makes Long.parseLong
		// throw before any request is sent.
		Date date=new Date(Long.parseLong(XRCLICK));
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMM");
		String dateStr= sdf.format(date);
		
		// The key combines method name, month, device and point: the same four values that
		// saveData passes to setSomeHasDownload.
		if(NewDownloadDataManager.getInstance().isSomeHasDownload("getEacctDataThirdPage",dateStr, assNo, mpedIndex)){
			Log.d("needdownload", "getEacctDataThirdPage---" + dateStr + "----has downloaded");
			setIsloading(false);
		}else{
			HashMap<String, String> headDic = new HashMap<String, String>();
			headDic.put("method_name","getEacctDataThirdPage");

			HashMap<String, String> paraDic = new HashMap<String, String>();
			paraDic.put("arg1", assNo);
			paraDic.put("arg2", dateStr);
			paraDic.put("arg3",mpedIndex);
			String xmlString = generateXmlStringWithDictionary(paraDic, headDic.get("method_name"));

			HashMap<String,Object> extraDataMap=new HashMap<String, Object>();
			// The parent node and attribute list go to analysisXML; saveData reads each row's "id"
			// key.
			extraDataMap.put("parentNode", "mped");
			ArrayList<String> attributeArrList = new ArrayList<String>(
					Arrays.asList("id"));
			extraDataMap.put("attributes",  attributeArrList);
			
			String requestResultStr = sendRequestWithXmlString(xmlString, headDic);
			ArrayList<HashMap<String, String>> datasArray = new ArrayList<HashMap<String,String>>();
			if(PublicDefine. isStringLengthMoreThanZero(requestResultStr)){
				datasArray=XMLDocumentAnalysis.analysisXML(requestResultStr,extraDataMap);
			}

			// dateStr is passed on so that saveData builds its month and day keys inside the
			// requested month.
			this.saveData(datasArray,assNo,mpedIndex,dateStr);
		}
		
	}
	
	/**
	 * Not synchronized itself; here it is called from the synchronized getEacctDataThirdPage.
	 */
	public void saveData(ArrayList<HashMap<String, String>> resultArray,String epid,String mpointid,String dateStr){
		
		//当前点击月份的date，判断需要保存多少个月，多少天的数据
		SimpleDateFormat sdf =new SimpleDateFormat("yyyyMM");
		Date clickDate=null;
		try {
			// Parsed back to a Date only for the isBeforeYear and isBeforeMonth checks; a parse
			// failure leaves clickDate null.
			clickDate = sdf.parse(dateStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/*定义类型与召测字符串的对应关系*/
		@SuppressWarnings({ "serial", "unused" })
		HashMap<String,String> needMappingDic =new HashMap<String,String>(){{
          put("hdPowerValuePosAEZ","e_cycle");/*总电量*/
        }};
        
        DBManager dbManager =DBManager.getInstance();
        
		// The database must be open before the transaction on mDatabase begins.
		dbManager.openDatabase();
		// Only a loop that runs through is committed; the finally block always ends the
		// transaction and clears the flag.
		dbManager.mDatabase.beginTransaction();
		try {
			
			//遍历结果数组
			for (HashMap<String, String> powerConsumePointPositiveValueDic : resultArray) 
			{
				int mpoint =0;
				// The first row's id serves as the measure number for every row, 0 when it is
				// blank.
				if(resultArray.get(0).get("id")!=null&&resultArray.get(0).get("id").length()>0){
					mpoint=Integer.parseInt(resultArray.get(0).get("id"));
				}
				//1.数据类型 ： 1：日数据；2：月数据；3：年数据
				int type = 3;
				
				// Year values use keys e_cycle_2013 up to the current year, stored with type 3 and
				// a time such as "2013". The loop stops at the first missing key, so years after a
				// gap are not saved.
				String valueArrayKeyPrefix = "e_cycle_";/*年*/
				
				Date currentD=new Date(System.currentTimeMillis());
				int realY=PublicDefine.getYearWithDate(currentD);
				
				//保存每一个时段的年数据，起始年份是2013，到当前年份为止
				for (int i = 2013; i <= realY; i++) {
					
					String keyName = valueArrayKeyPrefix + i;
					if (!powerConsumePointPositiveValueDic.containsKey(keyName)) {
						break;
					}
					
					//2.数据时间：精确到 日、月、年
					String time = ""+i;
					savePart(time,powerConsumePointPositiveValueDic.get(keyName),dbManager,mpoint,epid,type);
				}
				
				type =2;
				 // Month values use keys e_cycle_m_1 onward, with a time of the form yyyy-MM in
				 // dateStr's year. For example, month 3 becomes "yyyy-03".
				 valueArrayKeyPrefix = "e_cycle_m_"; 
				 
				/*点击日期在今年之前则取满12个月，否则取到当前月*/
				int realM=0;
				// A month in an earlier year takes all 12 months; otherwise the bound comes from
				// the current date.
				if(PublicDefine.isBeforeYear(clickDate, currentD)){
					realM=12;
				}
				else{
					realM=PublicDefine.getMonthWithDate(currentD);
				}
				
				//保存每一个时段的月数据
				for (int i = 1; i <= realM; i++) {
					
					String keyName = valueArrayKeyPrefix + i;
					if (!powerConsumePointPositiveValueDic.containsKey(keyName)) {
						break;
					}
					
					//2.数据时间：精确到 日、月、年
					String time = dateStr.substring(0, 4)+"-"+String.format("%02d", i);
					savePart(time,powerConsumePointPositiveValueDic.get(keyName),dbManager,mpoint,epid,type);
				}
				
				type=1;
				// Day values use keys e_cycle_d_1 onward, with a time of the form yyyy-MM-dd in
				// the requested month.
				valueArrayKeyPrefix = "e_cycle_d_";
				
				/*点击日期在本月之前则取到32日，否则取到当前日*/
				int realDay=0;
				if(PublicDefine.isBeforeMonth(clickDate, currentD)){
					// For an earlier month, 32 is only an upper bound; the missing-key break ends
					// shorter months sooner.
					realDay=32;
				}
				else{
					realDay=PublicDefine.getDayWithDate(currentD);
				}
				//保存每一个时段的天数据
				for (int i = 1; i <= realDay; i++) {
					
					String keyName = valueArrayKeyPrefix + i;
					if (!powerConsumePointPositiveValueDic.containsKey(keyName)) {
						break;
					}
					
					//2.数据时间：精确到 日、月、年
					String time = dateStr.substring(0, 4)+"-"+dateStr.substring(4, 6)+"-"+String.format("%02d", i);
					savePart(time,powerConsumePointPositiveValueDic.get(keyName),dbManager,mpoint,epid,type);
					
					//保存功率曲线平均值，最大值，最小值
					String avgkeyName = "apw_t_d_avg_" + i;
					// A missing average key also ends the day loop, so the energy values of later
					// days are not saved either.
					if (!powerConsumePointPositiveValueDic.containsKey(avgkeyName)) {
						break;
					}
					//拼接出当天的日期 如2014-03-06
					String curveTime = dateStr.substring(0, 4)+"-"+dateStr.substring(4, 6)+"-"+String.format("%02d", i);
					
					boolean  powerCurveBoolean =false;
					ArrayList<String> curveTypeList =new ArrayList<String>();
					curveTypeList.add("81");
					
					// Matches curve type 81 for that day. cvMeasureNo is compared with the
					// mpointid argument, not with the parsed id that savePart uses.
					Cursor  curveCursor  = dbManager.query("CurveData", new  String[]{"cvDataTime","cvAvg","cvMax"}, "cvCurveType in ("+PublicDefine. stringArrayListToString(curveTypeList)+")and cvDataTime = ? and epid = ? and cvMeasureNo = ?", new String[]{curveTime,epid,mpointid}, null, null, "cvDataTime", null);
					ArrayList<Object> requestDaysCurveResult = PublicDefine. readAllValue(curveCursor);
					curveCursor.close();
					if(PublicDefine. isArrListLengthMoreThanZero(requestDaysCurveResult)){
						powerCurveBoolean=true;
					}
					
					// Only avg, max and min are set, so an update keeps the cvPoint columns
					// written by the curve sync; an insert adds the identifying columns below.
					ContentValues  upOrInsertMap=new ContentValues();
					upOrInsertMap.put("cvAvg", powerConsumePointPositiveValueDic.get("apw_t_d_avg_" + i));
					upOrInsertMap.put("cvMax", powerConsumePointPositiveValueDic.get("apw_t_d_max_" + i));
					upOrInsertMap.put("cvMin", powerConsumePointPositiveValueDic.get("apw_t_d_min_" + i));
					
					if(powerCurveBoolean){
						dbManager.update("CurveData", upOrInsertMap, "cvCurveType in ("+PublicDefine. stringArrayListToString(curveTypeList)+")and cvDataTime = ? and epid = ? and cvMeasureNo = ?", new String[]{curveTime,epid,mpointid});
					}else{
						//添加功率曲线：81
						upOrInsertMap.put("cvCurveType", "81");//曲线类型
						upOrInsertMap.put("cvDataTime",curveTime);//数据时间
						upOrInsertMap.put("epid",epid);//设备id
						upOrInsertMap.put("cvMeasureNo",mpointid);//测量点序号
						dbManager.insert("CurveData", upOrInsertMap);
					}
				}
				
				// Runs once per row; an empty result never marks the month, so the month is
				// requested again next time.
				NewDownloadDataManager.getInstance().setSomeHasDownload("getEacctDataThirdPage", dateStr, epid, mpointid);
			}
			dbManager.mDatabase.setTransactionSuccessful();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		finally{
			dbManager.mDatabase.endTransaction();
			dbManager.closeDatabase();
			// Cleared in finally, so the flag is reset even when a NumberFormatException ends the
			// loop.
			isloading=false;
		}
	}
	
	/**
	 * Updates or inserts one HistoryData_PowerValue row keyed by time, measure number and epid,
	 * setting hdPowerValuePosAEZ to value. On update, hdDataType stays as stored, because it is
	 * copied from the existing row.
	 */
	private void savePart(String time,String value,DBManager dbManager,int mpoint,String epid,int type){
		boolean isHas=false;
		ContentValues power =new ContentValues();
		Cursor cursor = dbManager.query("HistoryData_PowerValue", null, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{time,String.valueOf(mpoint),epid}, null, null, null, null);
    	if(cursor==null||cursor.getCount()==0){
    		//插入
    		power.put("hdDataType", String.valueOf(type));//数据时间类型
			power.put("hdDataTime", time);//数据时间
			power.put("epid",epid);//设备id
			power.put("hdMeasureNo", String.valueOf(mpoint));//测量点序号
    	}
    	else{
    		//更新
    		if (cursor.moveToFirst()) {
				int columnCount = cursor.getColumnCount();
				for (int i = 0; i < columnCount; i++) {
					// The existing row's columns are copied back unchanged, except keyId, which
					// the update leaves out.
					if (!(cursor.getColumnName(i).equals("keyId"))) {
						power.put(cursor.getColumnName(i),cursor.getString(i));
					}
				}
			}
    		isHas=true;
    	}
    	cursor.close();
		power.put("hdPowerValuePosAEZ", value);
		if(isHas){
			dbManager.update("HistoryData_PowerValue", power, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{time,String.valueOf(mpoint),epid});
		}else{
			dbManager.insert("HistoryData_PowerValue", power);
		}
	}

}

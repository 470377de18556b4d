/*
 * Fetches voltage and current readings for one device and measurement point from the getVCData
 * service and stores each reading as a 15-minute point in CurveData. getVCData builds the date
 * range, sends the request, parses the "mped" nodes and passes them to saveData. The range starts
 * at an earlier start date when checkIfNeedMoreDataForDeviceAndMpoint reports that more data is
 * needed; otherwise it covers only today. saveData groups readings by date, curve type and measure
 * number into one ContentValues per row, then inserts or updates each row, and clears the loading
 * flag in its finally block. Both methods are synchronized on the single instance.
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
 * Lazily created singleton; its synchronized methods run one at a time across all callers.
 */
public class SyncVoltCurManager extends BaseSyncManager {

	/**
	 * 功能：单例模式
	 */
	public static SyncVoltCurManager instance;
	/**
	 * 功能：获取单例对象
	 */
	public synchronized static SyncVoltCurManager getInstance(){
		if(instance==null){
			instance = new SyncVoltCurManager(); 
		}
		return instance;
	}
	
	/**
	 * 功能：获取WebService接口上的数据
	 * 
	 * @param paramMap 请求WebService时的参数 (deviceid,mpointid)
	 */
	public synchronized void getVCData(HashMap paramMap){
		// The flag is cleared at the end of saveData, not in this method.
		setIsloading(true);
		
		String assetNo = (String)paramMap.get("deviceid");
		String mpedId = (String)paramMap.get("mpointid");
		
		//获取当前日期和起始日期，格式为yyyyMMdd
		Date nowDate = new Date(System.currentTimeMillis());  
		// The start date comes from the PublicDefine date helper applied to today; both ends are
		// formatted as yyyyMMdd.
		Date beforDate = PublicDefine.nsdateAddDayWithDate(nowDate, -2, 7);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");     
		String startDate = format.format(beforDate);
		String endDate = format.format(nowDate);
		
		//拼接WebService请求参数
		HashMap<String, String> webServiceParamMap = new HashMap<String, String>();
		//参数1：调用的WebService接口名
		webServiceParamMap.put("method_name","getVCData");
		
		//参数2：调用的WebService的参数
		HashMap<String, String> paramDic = new HashMap<String, String>();
		paramDic.put("arg1", assetNo);//查询测量点所在的设备
		// arg2 is the numeric value of the DeviceTypeJP device type.
		paramDic.put("arg2", String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));
		if (checkIfNeedMoreDataForDeviceAndMpoint(paramMap)) {//需要更多的曲线数据
			//从起始日期开始获取，并记录本次请求参数
			paramDic.put("arg3", startDate);
			// Only requests that ask for the wider range are recorded in currentParamap.
			currentParamap = paramMap;

		}else {
			//否则只获取当天的数据
			paramDic.put("arg3", endDate);
		}
		// The range always ends today; arg5 is the constant "1" and arg6 is the measurement point
		// id.
		paramDic.put("arg4", endDate);
		paramDic.put("arg5", "1");
		paramDic.put("arg6", mpedId);//测量点
	
		String paraString = generateXmlStringWithDictionary(paramDic, webServiceParamMap.get("method_name"));
		
		//拼接XML解析参数
		HashMap<String, Object> xmlAnalystMap = new HashMap<String, Object>();
		//参数1：需要解析的XML父节点名称
		xmlAnalystMap.put("parentNode", "mped");
		//参数2：需要获取的子节点名称
		xmlAnalystMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));
		
		//发送webService请求
        String returnString = sendRequestWithXmlString(paraString, webServiceParamMap);
		
		//解析返回的XMl数据
        ArrayList<HashMap<String, String>> returnArr = new ArrayList<HashMap<String,String>>();
		// An empty response leaves an empty list, and saveData still runs, opening and closing the
		// database and clearing the flag.
		if(PublicDefine.isStringLengthMoreThanZero(returnString))
			returnArr = XMLDocumentAnalysis.analysisXML(returnString, xmlAnalystMap);
		saveData(returnArr,assetNo,mpedId);
	}
	
	/**
	 * 功能：保存数据
	 * @param resultArr        从服务器请求下来的数据
	 * @param assetNo          设备资产号
	 * @param mpedId           测量点id
	 */
	private synchronized void saveData(ArrayList<HashMap<String, String>> resultArr, String assetNo,String mpedId){
		
		//声明原始数据字典，其中的key是时间点(cvDataTime) + type(cvCurveType) + measurno(cvMeasureNo)      value是 要放入库中的ContentValues
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		
		
		//K：原始数据字段名   V：曲线类型
		HashMap<String, String> curveTypeByField = new HashMap<String, String>(){
			{
				// Six fields map to curve types 89 to 94, so each reading contributes one value to
				// each of six rows.
				put("volt_a","89");//电压	volt_a
				put("volt_b","90");
				put("volt_c","91");

				put("curt_a","92");//电流	curt_a
				put("curt_b","93");
				put("curt_c","94");
			}
		};
		DBManager dbManager = DBManager.getInstance();
		// No transaction is opened, so each insert or update is committed on its own.
		try {
			
			dbManager.openDatabase();
			
			for (HashMap<String, String> map : resultArr) {
				// The measure number comes from the first map's id for every reading, so all rows
				// share it; it stays 0 when that id is null or empty. A non-numeric id throws
				// NumberFormatException, which is caught below and stops the remaining writes.
				int logicMeasureNo = 0;
				//测量点号取自首条数据的id
				if(resultArr.get(0).get("id")!=null && resultArr.get(0).get("id").length() >0 )
					logicMeasureNo = Integer.parseInt(resultArr.get(0).get("id"));
				
				//根据时间获取point位置
				int pointNum = getPointNumberByTime(map.get("time"));
				
				//当天曲线用八位日期表示，月曲线用6位日期表示
				String timeStr = null;
				// The time is a compact yyyyMMddHHmmss string; when characters 7 and 8 are "00"
				// the row date is yyyy-MM (month curve), otherwise it is yyyy-MM-dd.
				if(map.get("time").substring(6, 8).equalsIgnoreCase("00")){
					//月曲线 6位日期时间
					timeStr = map.get("time").substring(0, 4) + "-"+ map.get("time").substring(4, 6) ;
				}else{
					//天曲线 8位日期时间
					timeStr = map.get("time").substring(0, 4) + "-"+ map.get("time").substring(4, 6) + "-"+ map.get("time").substring(6, 8) ;
				}
				
				//取得value值填充
				for(String key : curveTypeByField.keySet()){
					String type = curveTypeByField.get(key);
					// Readings with the same date, type and measure number share one
					// ContentValues, each filling its own cvPoint column.
					ContentValues cv = (ContentValues) dataMap.get(timeStr + "##" + type + "##" + logicMeasureNo);
					if(cv==null){
						//不存在，创建cv
						cv = new ContentValues();
						//放入key
						cv.put("cvCurveType", type);
						cv.put("cvDataTime", timeStr);
						cv.put("epid", assetNo);
						cv.put("cvMeasureNo", String.valueOf(logicMeasureNo));
						
						//cv放入库中
						dataMap.put(timeStr + "##" + type + "##" + logicMeasureNo, cv);
					}
					//填充值
					String value = map.get(key);
					cv.put("cvPoint" + pointNum, value);
				}
			}
			//放库
			for (String key : dataMap.keySet()) {
				ContentValues cv = (ContentValues) dataMap.get(key);
				// Each grouped row is inserted or updated by matching all four key columns.
				Cursor result = dbManager.query("CurveData", 
											new String[] { "cvCurveType" },
											"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?", 
											new String[]{(String)cv.get("cvCurveType"),(String)cv.get("cvDataTime"),assetNo,(String)cv.get("cvMeasureNo")}, 
											null, null, null, null);
				
				ArrayList<Object> oldValue = PublicDefine.readAllValue(result);

				//如果存在该数据，修改。否则新加
				if (PublicDefine.isArrListLengthMoreThanZero(oldValue))
					dbManager.update("CurveData", cv,
							"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?", 
							new String[]{(String)cv.get("cvCurveType"),(String)cv.get("cvDataTime"),assetNo,(String)cv.get("cvMeasureNo")});
				else
					dbManager.insert("CurveData", cv);
				
				result.close();
			}

		} catch (NumberFormatException e) {
			// Only NumberFormatException is caught; any other exception propagates after the
			// finally block runs.
			e.printStackTrace();
		}finally{
			
			// The database is closed and the flag cleared whatever the loop throws.
			dbManager.closeDatabase();
			setIsloading(false);
		}
		
	}
	
	/**
	 * 功能：通过时间计算位置pointValueNumber
	 * @param timeStr 要计算数据存储的时间
	 */
	private int getPointNumberByTime(String timeStr){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date endDate = null;
		Date startDate = null;
		try {
			// The compact yyyyMMddHHmmss form is rebuilt into yyyy-MM-dd HH:mm:ss; an hour of 08
			// and minutes of 30 give 510 minutes, so slot 510/15+1 = 35.
			endDate = formatter.parse(timeStr.substring(0, 4)+"-"+timeStr.substring(4, 6)+"-"+timeStr.substring(6, 8)+" "+timeStr.substring(8, 10)+":"+timeStr.substring(10, 12)+":"+timeStr.substring(12, 14));
			startDate = formatter.parse(timeStr.substring(0, 4)+"-"+timeStr.substring(4, 6)+"-"+timeStr.substring(6, 8)+" 00:00:00");
		} catch (Exception e) {
			e.printStackTrace();
		}
		long lMin = (endDate.getTime() - startDate.getTime())/(60*1000);
		int pointNum = (int)lMin/15+1;
		return pointNum;
	}
}

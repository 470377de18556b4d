/*
 * Requests 15-minute power curve readings for one device and measuring point from the web service
 * and stores them in the CurveData table. getPData builds the request. It sends the XML request,
 * parses the rows found under the "mped" node and passes them to saveData. saveData groups the
 * readings by day (or month), curve type and measure number into one ContentValues row per group.
 * The time of each reading picks a cvPoint column, and each row is then updated or inserted. The
 * loading flag is set at the start of getPData and cleared after saveData's database work.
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

//曲线，电能按时间点存储
public class SyncPowerWithPointManager extends BaseSyncManager {
	/*
	 * 数据召测参数：
	 * <arg1> 设备id </arg1>
	 * <arg2> 设备类型 </arg2>
	 * <arg3> 开始日期 </arg3>
	 * <arg4> 结束日期 </arg4>
	 * <arg5> 1：每15分钟 </arg5>
	 * <arg6> 计量点id </arg6>
	 */
	
	public static SyncPowerWithPointManager instance;

	/**
	 * Lazily creates the shared instance; the method is synchronized so that concurrent first
	 * calls create only one.
	 */
	public static synchronized SyncPowerWithPointManager getInstance() {
		if (instance == null) {
			instance = new SyncPowerWithPointManager();
		}
		return instance;
	}
	
	/**
	 * Synchronized, so only one request-and-save runs at a time on this instance.
	 */
	public synchronized void getPData(HashMap paramMap){
		setIsloading(true);
		
		String assNo = (String) paramMap.get("deviceid");
		String mpedIndex=(String) paramMap.get("mpointid");
		
		Date currentDate=new Date(System.currentTimeMillis());
		// The earlier start date is used only when more data is needed; otherwise arg3 is today.
		Date latestDate=PublicDefine.nsdateAddDayWithDate(currentDate, -2, 7);
		
		// Both dates are sent as yyyyMMdd for arg3 and arg4.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		String firstDayStr=sdf.format(latestDate);
		String currentDayStr=sdf.format(currentDate);
		
		HashMap<String, String> headDic = new HashMap<String, String>();
		headDic.put("method_name","getPData");

		HashMap<String, String> paraDic = new HashMap<String, String>();
		paraDic.put("arg1", assNo);
		// The device type is always DeviceTypeJP, whatever paramMap holds.
		paraDic.put("arg2", String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));
		//需要更多数据时从较早的日期开始召测，否则只召测当天
		if(checkIfNeedMoreDataForDeviceAndMpoint(paramMap)){
			paraDic.put("arg3", firstDayStr);
			// paramMap is kept in currentParamap only on the wider-range branch.
			currentParamap=paramMap;
		}
		else{
			paraDic.put("arg3", currentDayStr);
		}
		paraDic.put("arg4", currentDayStr);
		paraDic.put("arg5", "1");
		paraDic.put("arg6",mpedIndex);
		String xmlString = generateXmlStringWithDictionary(paraDic, headDic.get("method_name"));

		HashMap<String,Object> extraDataMap=new HashMap<String, Object>();
		// The parent node name and the attribute list go to analysisXML; saveData later reads each
		// row's "id" key as the measure number.
		extraDataMap.put("parentNode", "mped");
		ArrayList<String> attributeArrList = new ArrayList<String>(
				Arrays.asList("id"));
		extraDataMap.put("attributes",  attributeArrList);
		
		String requestResultStr = sendRequestWithXmlString(xmlString, headDic);
		ArrayList<HashMap<String, String>> datasArray = new ArrayList<HashMap<String,String>>();
		// When the response has no text, datasArray stays empty, so saveData writes nothing but
		// still opens and closes the database and clears the loading flag.
		if(PublicDefine. isStringLengthMoreThanZero(requestResultStr)){
			datasArray=XMLDocumentAnalysis.analysisXML(requestResultStr,extraDataMap);
		}

		this.saveData(datasArray,assNo,mpedIndex);
	}

	/*
	 * 处理单个曲线项目
	 */
	private synchronized void  saveData(ArrayList<HashMap<String, String>> resultArray,String epid,String mpointid) {
		//创建用于存储的tag
		HashMap<String,Object> newCurveValueMap=new HashMap<String,Object>();
		
		//处理结果，按 数据时间##曲线类型##测量点 为键缓存后存储
		// Each entry maps an XML field to a curve type. Adding an entry writes one more curve row
		// per day from the same response.
		HashMap<String,String> curveTypeByField =new HashMap<String,String>(){{
			put("apw_t", "81");/*有功功率*/
		}};
		DBManager dbManager = DBManager.getInstance();
		
		try {
			// The database is opened once for the whole save and closed in finally, even when
			// parsing fails.
			dbManager.openDatabase();
		//遍历结果数组
		for (HashMap<String, String> powerConsumePointPositiveValueDic : resultArray) 
		{
			int measureNo =0;
			// The id of the first row is used for every row, so all rows of one response share one
			// measure number. A blank or missing id gives 0, and a non-numeric id throws
			// NumberFormatException, which ends the save.
			if(resultArray.get(0).get("id")!=null&&resultArray.get(0).get("id").length()>0){
				measureNo=Integer.parseInt(resultArray.get(0).get("id"));
			}
			
			//找到合适的存储位置
			//时间对应点
			int pointNumber=getPointNumberByTime(powerConsumePointPositiveValueDic.get("time"));
		
			
			// The time has the form yyyyMMddHHmmss. When the day digits are "00" the key is
			// "yyyy-MM"; otherwise it is "yyyy-MM-dd". Readings of the same day therefore share
			// one row.
			String dataTime="";
			//日期为00时按月存储
			if (powerConsumePointPositiveValueDic.get("time").substring(6, 8).equalsIgnoreCase("00")) {
				dataTime=powerConsumePointPositiveValueDic.get("time").substring(0, 4)+"-"+powerConsumePointPositiveValueDic.get("time").substring(4, 6);
			}
			else{
				//按日存储
				dataTime=powerConsumePointPositiveValueDic.get("time").substring(0, 4)+"-"+powerConsumePointPositiveValueDic.get("time").substring(4, 6)+"-"+powerConsumePointPositiveValueDic.get("time").substring(6, 8);
			
			}
			
			//遍历本地曲线字典方案
			for (String key : curveTypeByField.keySet()) 
			{
				
				//曲线类型
				String curveType=curveTypeByField.get(key);
				
				//在内存中已生成的表中获取当前时间项目对应曲线
				
				ContentValues curve=(ContentValues) newCurveValueMap.get(dataTime+"##"+curveType+"##"+measureNo);
				
				//在内存中新建一个键值
				if(curve==null){
					// First reading seen for this dataTime##curveType##measureNo key; the
					// identifying columns are set once here.
					curve=new ContentValues();
					curve.put("cvCurveType", curveType);//曲线类型
					curve.put("cvDataTime",dataTime);//数据时间
					curve.put("epid",epid);//设备id
					curve.put("cvMeasureNo",String.valueOf(measureNo));//测量点序号
					
					//添加到新表生成地方
					newCurveValueMap.put(dataTime+"##"+curveType+"##"+measureNo, curve);
				}
				
				//获取该项目在xml中的值
				String pointValue = powerConsumePointPositiveValueDic.get(key);
				// Readings of one day fill different columns; for example, 01:30:00 goes to
				// cvPoint7. A later reading at the same point overwrites the earlier one.
				curve.put("cvPoint"+(pointNumber),pointValue);
			}
		}
		
		//检查曲线数值表里有无该曲线项该天数据，如果有，则作更新，如果没有，则作插入
		
		//遍历曲线处理结果字典方案, 已生成的表
		for (String key :newCurveValueMap.keySet()) {
			
			ContentValues value =  (ContentValues)newCurveValueMap.get(key);
			//检查曲线表里有无该曲线项目该天数据，如果有，则作更新
			boolean isHas=false;
			// Looks for an existing row with the same four identifying columns.
			Cursor cursor = dbManager.query("CurveData", new String[]{"cvCurveType"},"cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?", new String[]{(String) value.get("cvCurveType"),(String) value.get("cvDataTime"),epid,(String) value.get("cvMeasureNo")}, null, null, null, null);
			ArrayList<Object> existCurveMethodNameArray=PublicDefine.readAllValue(cursor);
			
			if(PublicDefine. isArrListLengthMoreThanZero(existCurveMethodNameArray)){
				isHas=true;
			}
			
			if(isHas){
				// The update sets only the columns in value, so cvPoint columns from earlier syncs
				// that this response lacks are kept.
				dbManager.update("CurveData", value, "cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?", new String[]{(String) value.get("cvCurveType"),(String) value.get("cvDataTime"),epid,(String) value.get("cvMeasureNo")});
			}else{
				//如果没有，则作插入
				dbManager.insert("CurveData", value);
			}
			cursor.close();
		}
		} catch(NumberFormatException e){
			// The remaining groups are not written; rows already written stay, since no
			// transaction wraps them.
			e.printStackTrace();
		}
		finally {
			dbManager.closeDatabase();
		}
		// Reached only after the try block finishes or a NumberFormatException is caught.
		setIsloading(false);
	}
	
	/**
	 * 根据召测到的数据时间计算存储点（每15分钟一个点，从1开始）
	 * @param time 格式yyyyMMddHHmmss
	 * @return
	 */
	private int getPointNumberByTime(String time){
		// Returns minutes since midnight divided by 15, plus 1. For example, 01:30:00 gives 90,
		// then 6, then point 7; 00:00 gives 1 and 23:45 gives 96. Integer division drops partial
		// intervals, so 00:14 is still point 1.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tempDate=null;//数据时间
		Date anchorDate=null;//当天零点
		try {
			tempDate = sdf.parse(time.substring(0, 4)+"-"+time.substring(4, 6)+"-"+time.substring(6, 8)+" "+time.substring(8, 10)+":"+time.substring(10, 12)+":"+time.substring(12, 14));
			anchorDate = sdf.parse(time.substring(0, 4)+"-"+time.substring(4, 6)+"-"+time.substring(6, 8)+" 00:00:00");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		long timeGap = (tempDate.getTime()- anchorDate.getTime()) / 60000;
		int pointNumber=(int) timeGap/15;
		pointNumber+=1;
		
		return pointNumber;
	}
}

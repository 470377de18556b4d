/*
 * Builds a harmonic-quality summary for one measuring point of one device on a clicked day and
 * broadcasts it. loadData first waits out a running harmonic sync when that day is not yet marked
 * as downloaded. It then opens the database, reads the phase-limit, voltage-harmonic and
 * current-harmonic rows for the day, and reshapes them into per-phase maps.
 * getDiffFormatDateSetWithType supplies the date strings used in the queries, and sendNoti packs
 * the request parameters and result lists into an Intent for the local broadcast manager.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.NewDownloadDataManager;
import com.solmerex.business.manager.webservice.SyncThreeEnergeQualityManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XLThreeEnergyQualityManager extends BaseSyncManager
{
	public static final String TAG=XLThreeEnergyQualityManager.class.getSimpleName();
	/**
	 * Lazily creates the one shared instance; synchronized so two concurrent first calls cannot
	 * each build one.
	 */
	public static synchronized XLThreeEnergyQualityManager getInstance()
	{
		if(instance==null)
		{
			instance=new XLThreeEnergyQualityManager();
		}
		return instance;
	}
	private static XLThreeEnergyQualityManager instance;
	/**
	 * Expects mpointid, deviceid and XRCLICK as String values in paramMap, and the same map is
	 * echoed back unchanged in the broadcast.
	 */
	public void loadData(HashMap paramMap)
	{
		String userid=(String) paramMap.get("userid");
		String mpointid=(String) paramMap.get("mpointid");
		String deviceid=(String) paramMap.get("deviceid");
		String XRCLICK=(String) paramMap.get("XRCLICK");
		
		// XRCLICK holds epoch milliseconds as text; a non-numeric value throws here, before any
		// waiting or database work.
		Date _clickdate = new Date(Long.parseLong(XRCLICK));
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		
		String yyyymmdd = formatter.format(_clickdate);
		
		
		
		// The download check keys the day as yyyyMMdd, while the table queries below use the
		// yyyy-MM-dd form from getDiffFormatDateSetWithType; the wait only happens when this check
		// reports the day as not downloaded.
		if (!NewDownloadDataManager.getInstance().isSomeHasDownload("getHarmonicDataNew", yyyymmdd, deviceid, mpointid)) {

			try {
				
				// Polls every 20 ms until the sync manager stops reporting that it is loading, so
				// the calling thread blocks for as long as the sync runs; an interrupt lands in
				// the catch and ends the wait early.
				while (SyncThreeEnergeQualityManager.getInstance().getIsloading()) {
					Thread.sleep(20);
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		// Opened here and closed just before the broadcast; every query in between relies on this
		// pairing.
		DBManager.getInstance().openDatabase(); 
		
		HashMap<String, ArrayList> resultMap = new HashMap<String, ArrayList>();
		
		ArrayList _listdatati = getDiffFormatDateSetWithType(XRCLICK);
		String todayDateStr ="";
		// todayDateStr stays empty when the list is empty, and it is the key prefix for every
		// lookup below.
		if(PublicDefine.isArrListLengthMoreThanZero(_listdatati)) {
			todayDateStr = (String )_listdatati.get(_listdatati.size()-1); 
		}
		
		ArrayList allTypeStr = new ArrayList();
		allTypeStr.add("A");
		allTypeStr.add("B");
		allTypeStr.add("C");
		
		// Reads phase rows A, B and C for the day; the date and phase lists are spliced into the
		// SQL text by stringArrayListToString, while the measure number and device id are bound as
		// arguments.
		Cursor mCursor =DBManager.getInstance().query("HistoryData_MeasurePoint_Sta_Harmonic", null, "hdDataTime in ("+
				 PublicDefine.stringArrayListToString(_listdatati)+ ") and hdMeasureNo = ? and epid = ?and hdPhaseType in (" +
				 PublicDefine.stringArrayListToString(allTypeStr)+ ")", new String[]{mpointid,deviceid}, null, null, null, null);
		ArrayList tempResult =  PublicDefine.readAllValue(mCursor);
		mCursor.close();
		
		HashMap<String,Object> resultLimitTime = new HashMap<String,Object>();
		int resultLimitTimeCount = tempResult.size();
		for(int i=0;i<resultLimitTimeCount;i++) {
			ContentValues temp = (ContentValues) tempResult.get(i);
			// Keys join date and phase, so a row dated d with phase B is stored under d followed
			// by B; a later row with the same pair replaces an earlier one.
			resultLimitTime.put(String.format("%s", (String) temp.get("hdDataTime")  + (String) temp.get("hdPhaseType")), temp);
		}
		ArrayList resultArrV = new ArrayList();
		ArrayList resultArrC = new ArrayList();
		
		// Each phase map starts with an empty Totaldis_time and two empty lists that are later
		// filled in place through the list1 to list6 and list_time1 to list_time6 locals, so
		// adding to those locals changes what the maps hold.
		MyMap Ua = new MyMap();
		ArrayList list1 = new ArrayList();
		ArrayList list_time1 =new ArrayList();
		Ua.put("Totaldis_time", "");
		Ua.put("maximum", list1);
		Ua.put("maximum_time", list_time1);
		
		MyMap Ub = new MyMap();
		ArrayList list2 = new ArrayList();
		ArrayList list_time2=new ArrayList();
		Ub.put("Totaldis_time", "");
		Ub.put("maximum", list2);
		Ub.put("maximum_time", list_time2);
		
		MyMap Uc= new MyMap();
		ArrayList list3 = new ArrayList();
		ArrayList list_time3=new ArrayList();
		Uc.put("Totaldis_time", "");
		Uc.put("maximum", list3);
		Uc.put("maximum_time", list_time3);
		
		MyMap Ia= new MyMap();
		ArrayList list4 = new ArrayList();
		ArrayList list_time4=new ArrayList();
		Ia.put("Totaldis_time", "");
		Ia.put("maximum", list4);
		Ia.put("maximum_time", list_time4);
		
		MyMap Ib= new MyMap();
		ArrayList list5 = new ArrayList();
		ArrayList list_time5=new ArrayList();
		Ib.put("Totaldis_time", "");
		Ib.put("maximum", list5);
		Ib.put("maximum_time", list_time5);
		
		MyMap Ic= new MyMap();
		ArrayList list6 = new ArrayList();
		ArrayList list_time6=new ArrayList();
		Ic.put("Totaldis_time", "");
		Ic.put("maximum", list6);
		Ic.put("maximum_time", list_time6);
		
		// Both arrays are ordered A, B, C, and the receiver gets them as VoltageCount and
		// ElectricityCount.
		resultArrV.add(Ua);
		resultArrV.add(Ub);
		resultArrV.add(Uc);
		
		resultArrC.add(Ia);
		resultArrC.add(Ib);
		resultArrC.add(Ic);

		ContentValues iData = (ContentValues) resultLimitTime.get(todayDateStr+"A");
		if(iData!=null){
			Ua.put("Totaldis_time",  PublicDefine.nullStringReturn((String) iData.get("hdHarmoVoltOverLimitZTm")));
			Ia.put("Totaldis_time",  PublicDefine.nullStringReturn((String) iData.get("hdHarmoCurOverLimitZTm")));
		}
		iData = (ContentValues) resultLimitTime.get(todayDateStr+"B");
		if(iData!=null){
			Ub.put("Totaldis_time",  PublicDefine.nullStringReturn((String) iData.get("hdHarmoVoltOverLimitZTm")));
			Ib.put("Totaldis_time",  PublicDefine.nullStringReturn((String) iData.get("hdHarmoCurOverLimitZTm")));
		}
		iData = (ContentValues) resultLimitTime.get(todayDateStr+"C");
		if(iData!=null){
			Uc.put("Totaldis_time",  PublicDefine.nullStringReturn((String) iData.get("hdHarmoVoltOverLimitZTm")));
			Ic.put("Totaldis_time",  PublicDefine.nullStringReturn((String) iData.get("hdHarmoCurOverLimitZTm")));
		}
		
		String entityName ="HistoryData_VHarmonic";
		// Voltage-harmonic rows for the day are stored under the date plus a lowercase v.
		Cursor mCursor2 =DBManager.getInstance().query(entityName, null, "hdDataTime in ("+
				 PublicDefine.stringArrayListToString(_listdatati)+ ") and hdMeasureNo = ? and epid = ?", new String[]{mpointid,deviceid}, null, null, null, null);
		ArrayList allMeasureValueResult =  PublicDefine.readAllValue(mCursor2);
		mCursor2.close();
		int harmonicCount = allMeasureValueResult.size();
		HashMap<String,Object> hashmapValue = new HashMap<String,Object>();
		for(int i=0;i<harmonicCount;i++) {
			ContentValues temp = (ContentValues) allMeasureValueResult.get(i);
			hashmapValue.put(String.format("%s", (String) temp.get("hdDataTime") + "v"), temp);
		}
		
		// Current-harmonic rows go into the same hashmapValue under the date plus a lowercase c,
		// so the two tables share one map without key clashes.
		entityName ="HistoryData_CHarmonic";
		mCursor2 =DBManager.getInstance().query(entityName, null, "hdDataTime in ("+
				 PublicDefine.stringArrayListToString(_listdatati)+ ") and hdMeasureNo = ? and epid = ?", new String[]{mpointid,deviceid}, null, null, null, null);
		allMeasureValueResult =  PublicDefine.readAllValue(mCursor2);
		mCursor2.close();
		harmonicCount = allMeasureValueResult.size();
		for(int i=0;i<harmonicCount;i++) {
			ContentValues temp = (ContentValues) allMeasureValueResult.get(i);
			hashmapValue.put(String.format("%s", (String) temp.get("hdDataTime") + "c"), temp);
		}
		
		
		
		
		ArrayList resultArr =new ArrayList();
		// Runs exactly once, so data always holds a single map.
		for(int i=0;i<1;i++) {
			MyMap diction = new MyMap();
			// Values default to empty strings and times to a dash; these remain when no row exists
			// for the day.
			diction.put("XRElectricHarmonicContent_A", "");
			diction.put("XRElectricHarmonicContent_B", "");
			diction.put("XRElectricHarmonicContent_C", "");
			
			diction.put("XRMaximumElectricHarmonic_A", "");
			diction.put("XRMaximumElectricHarmonic_B", "");
			diction.put("XRMaximumElectricHarmonic_C", "");
			

			diction.put("XRElectricHarmonicContent_A_time", "-");
			diction.put("XRElectricHarmonicContent_B_time", "-");
			diction.put("XRElectricHarmonicContent_C_time", "-");
			
			diction.put("XRMaximumElectricHarmonic_A_time", "-");
			diction.put("XRMaximumElectricHarmonic_B_time", "-");
			diction.put("XRMaximumElectricHarmonic_C_time", "-");
			//根据时间字符串去库里面搜索
			ContentValues iData2 = (ContentValues) hashmapValue.get(todayDateStr+"v"); 
			if(iData2!=null)
			{
				diction.put("XRElectricHarmonicContent_A", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoAVoltMaxZ"),1));
				diction.put("XRElectricHarmonicContent_B", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoBVoltMaxZ"),1));
				diction.put("XRElectricHarmonicContent_C", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoCVoltMaxZ"),1));
				diction.put("XRElectricHarmonicContent_A_time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoAVoltMaxZTm")));
				diction.put("XRElectricHarmonicContent_B_time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoBVoltMaxZTm")));
				diction.put("XRElectricHarmonicContent_C_time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoCVoltMaxZTm")));
				
				
				// Index 0 of each value list holds the total from the Z field, and index 0 of the
				// matching time list holds its time; value and time entries stay aligned by index.
				MyMap map=new MyMap();
				map.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoAVoltMaxZ"),1));
				list1.add(map);
				
				MyMap map_time=new MyMap();
				map_time.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoAVoltMaxZTm")));
				list_time1.add(map_time);
				
				MyMap map1=new MyMap();
				map1.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoBVoltMaxZ"),1));
				list2.add(map1);
				
				MyMap map_time1=new MyMap();
				map_time1.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoBVoltMaxZTm")));
				list_time2.add(map_time1);
				
				MyMap map2=new MyMap();
				map2.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoCVoltMaxZ"),1));
				list3.add(map2);
				
				MyMap map_time2=new MyMap();
				map_time2.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoCVoltMaxZTm")));
				list_time3.add(map_time2);
			// Adds harmonic orders 2 to 19, so each list ends with 19 entries: for j=2 the fields
			// read are hdHarmoAVoltMax2 and hdHarmoAVoltMax2Tm, and order j lands at index j-1.
			for(int j=2;j<20;j++){
				MyMap map3=new MyMap();
				map3.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoAVoltMax"+j),1));
				list1.add(map3);
				
				MyMap map_time3=new MyMap();
				map_time3.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoAVoltMax"+j+"Tm")));
				list_time1.add(map_time3);
				
				MyMap map4=new MyMap();
				map4.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoBVoltMax"+j),1));
				list2.add(map4);
				
				MyMap map_time4=new MyMap();
				map_time4.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoBVoltMax"+j+"Tm")));
				list_time2.add(map_time4);
				
				MyMap map5=new MyMap();
				map5.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoCVoltMax"+j),1));
				list3.add(map5);
				
				MyMap map_time5=new MyMap();
				map_time5.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoCVoltMax"+j+"Tm")));
				list_time3.add(map_time5);
				}
				
			}
			
			
			// 当前电流谐波数据
			iData2 = (ContentValues) hashmapValue.get(todayDateStr+"c"); 
			if(iData2!=null)
			{
				// Same shape as the voltage block, but stringForSomePoint gets 2 instead of 1 and
				// the values fill the current lists.
				diction.put("XRMaximumElectricHarmonic_A", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoACurMaxZ"),2));
				diction.put("XRMaximumElectricHarmonic_B", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoBCurMaxZ"),2));
				diction.put("XRMaximumElectricHarmonic_C", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoCCurMaxZ"),2));
				diction.put("XRMaximumElectricHarmonic_A_time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoACurMaxZTm")));
				diction.put("XRMaximumElectricHarmonic_B_time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoBCurMaxZTm")));
				diction.put("XRMaximumElectricHarmonic_C_time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoCCurMaxZTm")));
				
				

				MyMap map=new MyMap();
				map.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoACurMaxZ"),2));
				list4.add(map);
				
				MyMap map_time=new MyMap();
				map_time.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoACurMaxZTm")));
				list_time4.add(map_time);
				
				MyMap map1=new MyMap();
				map1.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoBCurMaxZ"),2));
				list5.add(map1);
				
				MyMap map_time1=new MyMap();
				map_time1.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoBCurMaxZTm")));
				list_time5.add(map_time1);
				
				MyMap map2=new MyMap();
				map2.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoCCurMaxZ"),2));
				list6.add(map2);
				
				MyMap map_time2=new MyMap();
				map_time2.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoCCurMaxZTm")));
				list_time6.add(map_time2);
			// Orders 2 to 19 again, giving 19 value and 19 time entries per current phase.
			for(int j=2;j<20;j++){
				MyMap map3=new MyMap();
				map3.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoACurMax"+j),2));
				list4.add(map3);
				
				MyMap map_time3=new MyMap();
				map_time3.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoACurMax"+j+"Tm")));
				list_time4.add(map_time3);
				
				MyMap map4=new MyMap();
				map4.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoBCurMax"+j),2));
				list5.add(map4);
				
				MyMap map_time4=new MyMap();
				map_time4.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoBCurMax"+j+"Tm")));
				list_time5.add(map_time4);
				
				MyMap map5=new MyMap();
				map5.put("value", PublicDefine.stringForSomePoint((String) iData2.get("hdHarmoCCurMax"+j),2));
				list6.add(map5);
				
				MyMap map_time5=new MyMap();
				map_time5.put("time", PublicDefine.getMilisecondStr((String) iData2.get("hdHarmoCCurMax"+j+"Tm")));
				list_time6.add(map_time5);
				}
				
			}
			
			resultArr.add(diction);
		}
		// Each key here becomes a separate Intent extra in sendNoti.
		resultMap.put("data", resultArr);
		resultMap.put("VoltageCount", resultArrV);
		resultMap.put("ElectricityCount", resultArrC);
		// Closed after all three queries have been read into lists and their cursors closed.
		DBManager.getInstance().closeDatabase(); 
		
		// Always reports YES with no error message; a day with no rows still yields the default
		// maps and empty lists.
		sendNoti(paramMap, "YES", null, resultMap);
	}
	
	/**
	 * Returns a list with one yyyy-MM-dd string for the clicked epoch-millisecond value, or an
	 * empty list if parsing or the date helpers throw.
	 */
	protected ArrayList getDiffFormatDateSetWithType(String XRCLICK) {
		ArrayList clickDayArray = new ArrayList();
		
		try {
			Date clickDateD = new Date(Long.parseLong(XRCLICK));
			
			// yyyy-MM-dd of the clicked date
			int dateYear = PublicDefine.getYearWithDate(clickDateD);
			String dateString = dateYear +"-"; 
			int thatM = PublicDefine.getMonthWithDate(clickDateD);
			// %02d pads the month and the day to two digits, so a month value of 3 becomes 03; the
			// year is not padded.
			dateString += String.format("%02d",thatM) +"-";
			
			int thatDay=PublicDefine.getDayWithDate(clickDateD);
			dateString+=String.format("%02d",thatDay);
			clickDayArray .add(dateString);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clickDayArray;
	}
	
	/**
	 * Packs the request map, result flag, error text and every entry of responseDic into one
	 * Intent and sends it through the inherited mLocalBroadcastManager, so only receivers in this
	 * app registered for that action get it.
	 */
	private void sendNoti(HashMap paramMap, String result,
			String errormsg, HashMap<String, ArrayList> responseDic) {

		// Receivers registered for this action string tell this manager's results apart by the
		// keys in the parameter extra.
		Intent intent = new Intent("XLViewCommonNotification");

		// 参数
		intent.putExtra("parameter", paramMap);

		// 解析结果
		intent.putExtra("result", result);

		// 错误内容
		intent.putExtra("error-msg", errormsg);

		// 加入列表
		for (Map.Entry<String, ArrayList> entry : responseDic.entrySet()) {

			// Each responseDic entry becomes an extra under its own key, here data, VoltageCount
			// and ElectricityCount; an ArrayList value goes in through the Serializable overload
			// of putExtra.
			intent.putExtra(entry.getKey(), entry.getValue());
		}

		// 发送通知
		mLocalBroadcastManager.sendBroadcast(intent);
	}
	
	

}

/*
 * Builds four 15-minute series of curve values for one device and measurement point, covering
 * curve types 105 to 108, from CurveData rows in the local database. Rows are indexed by date plus
 * curve type, and each time slot reads the column cvPoint<n> for its slot of the day. If the
 * second-to-last slot of type 107 has no value, it waits for SyncPowerFactorManager to stop
 * loading and re-reads. The series are broadcast locally under "XLViewCommonNotification" together
 * with the original parameters.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.SyncPowerFactorManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class XLPowerFactorManager   extends BaseSyncManager
{
	 private static XLPowerFactorManager instance;  
	 public static final String TAG = XLPowerFactorManager.class.getSimpleName();

	 public static synchronized XLPowerFactorManager getInstance()
	 {  
	     if (instance == null)
	     {  
	     	instance = new XLPowerFactorManager();  
	     }  
	     return  instance;  
	 }
	 
	/**
	 * @method loadData
	 * @param paramMap 参数
	 */
	public void loadData(HashMap paramMap)
	{
		// All parameters arrive as strings. XRMEDay is later parsed as a millisecond timestamp and
		// numberofrecords as an int, so both must be numeric or parsing throws.
		String userid = (String) paramMap.get("userid");
		String mpointid = (String) paramMap.get("mpointid");
		String deviceid = (String) paramMap.get("deviceid");
		String XRMEDay = (String) paramMap.get("XRMEDay");
		String timeinterval = (String) paramMap.get("timeinterval");
		String numberofrecords = (String) paramMap.get("numberofrecords");
		long nDayBeginTimeStamp;
		Cursor tmpCursor2;
		
		//打开数据库
		DBManager.getInstance().openDatabase();
	
		// Curve types 105, 106, 107 and 108 feed the four output series in that order.
		ArrayList arryType = new ArrayList();
		arryType.add("105");
		arryType.add("106");
		arryType.add("107");
		arryType.add("108");
		ArrayList arryDataTime = getDiffFormatDateSetWithType(XRMEDay, timeinterval, numberofrecords); 
		// The query reads every column of the matching rows, limited to the four types, the date
		// set from getDiffFormatDateSetWithType, and this device and point, ordered by cvDataTime.
		tmpCursor2 = DBManager.getInstance().query("CurveData", 
				null,
				"cvCurveType in (" + PublicDefine.stringArrayListToString(arryType) + ")"
				+ "and cvDataTime in (" + PublicDefine.stringArrayListToString(arryDataTime) + ")"
					+ " and epid = ? and cvMeasureNo = ?",
				new String[] {deviceid, mpointid}, null, null, "cvDataTime", null);

		ArrayList requestCurveResult = PublicDefine.readAllValue(tmpCursor2);
		tmpCursor2.close();	
	
		HashMap<String, Object> powerValueDic = new HashMap<String, Object>();
		for (int i = 0, size = requestCurveResult.size(); i < size; i++)
		{
			ContentValues temp = (ContentValues) requestCurveResult.get(i);
			// The key is cvDataTime directly followed by the type code. Lookups below build dates
			// as yyyy-MM-dd, so they only match when cvDataTime is stored in that form.
			powerValueDic.put(String.format("%s", (String) temp.get("cvDataTime")+temp.get("cvCurveType")), temp);
		}		
	
		//判断有无数据
		boolean bIsLoading = true;
		int numberofrecords_int =Integer.parseInt(numberofrecords);
		nDayBeginTimeStamp = Long.parseLong(XRMEDay);
		// This probes the second-to-last slot. For example, numberofrecords 96 gives an offset of
		// 94 × 15 minutes, which is 23:30 on the start day.
		Date dateTime = new Date(nDayBeginTimeStamp + (numberofrecords_int-2) * 15 * 60* 1000);						
					
		String dayTag =String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(dateTime), PublicDefine.getMonthWithDate(dateTime),PublicDefine.getDayWithDate(dateTime));
		
		// 获取第几个时间刻度
		int pointTime = PublicDefine.getHourWithDate(dateTime)  * 4
		+ (PublicDefine.getMinuteWithDate(dateTime) / 15 + 1);
		// The slot number is hour × 4 + minute / 15 + 1, giving 1 to 96 over a day. For example,
		// 23:30 gives 92 + 2 + 1 = 95, so the value is read from cvPoint95 of the type-107 row.
		ContentValues temp = (ContentValues) powerValueDic.get(dayTag+"107");
		if(temp!=null)
		{									
			String tempPointTime = (String) temp.get(String.format("cvPoint%d", pointTime));
			if(PublicDefine.isStringLengthMoreThanZero(tempPointTime))
			{
				bIsLoading=false;
			}
		}						
	
		/*
		 * 从服务器返回数据
		 * */
		if(bIsLoading)
		{
			try
			{
				// The calling thread blocks, polling every 20 ms until the sync manager is idle;
				// an exception such as an interrupt ends the wait early and the re-query still
				// runs.
				while (SyncPowerFactorManager.getInstance().getIsloading())
				{
					Thread.sleep(20);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
			
			tmpCursor2 = DBManager.getInstance().query("CurveData", 
					null,
					"cvCurveType in (" + PublicDefine.stringArrayListToString(arryType) + ")"
					+ "and cvDataTime in (" + PublicDefine.stringArrayListToString(arryDataTime) + ")"
						+ " and epid = ? and cvMeasureNo = ?",
					new String[] {deviceid, mpointid}, null, null, "cvDataTime", null);

			requestCurveResult = PublicDefine.readAllValue(tmpCursor2);
			
			tmpCursor2.close();	
			//更新内存数据
			powerValueDic = new HashMap<String, Object>();
			
			// The index is rebuilt from the fresh rows so the loop below reads only the re-queried
			// data.
			for (int i = 0, size = requestCurveResult.size(); i < size; i++)
			{
				ContentValues temp2 = (ContentValues) requestCurveResult.get(i);
				powerValueDic.put(String.format("%s", (String) temp2.get("cvDataTime")+temp2.get("cvCurveType")), temp2);
			}					
		}					
					
		ArrayList arrayz = new ArrayList();
		ArrayList arrayA = new ArrayList();
		ArrayList arrayB = new ArrayList();
		ArrayList arrayC = new ArrayList();			
				
		// Slot i lies i × 15 minutes after XRMEDay. For example, i = 4 falls one hour later; slots
		// past midnight get a new date tag and read the next day's row.
		for(int i=0; i < numberofrecords_int; i++)
		{
			/*
			 * 按15分钟间隔取数据点
			 */
			dateTime = new Date(nDayBeginTimeStamp + i * 15 * 60 * 1000);
	
			dayTag = String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(dateTime), PublicDefine.getMonthWithDate(dateTime), PublicDefine.getDayWithDate(dateTime));

			// 获取第几个时间刻度
			pointTime = PublicDefine.getHourWithDate(dateTime)  * 4
					+ (PublicDefine.getMinuteWithDate(dateTime) / 15 + 1);

			// Time defaults to an empty string, so a missing row still adds one entry and every
			// series keeps exactly numberofrecords items.
			MyMap item15Z = new MyMap();
			item15Z.put("Time","");
			
			temp = (ContentValues) powerValueDic.get(dayTag+"105");
			if(temp!=null)
			{									
				String tempPointTime = (String) temp.get(String.format("cvPoint%d", pointTime));
				item15Z.put("Time", PublicDefine.stringForSomePointWithMultiple(tempPointTime, 3 ,1.0));
			}						
			
			arrayz.add(item15Z);
			
			//	Z项结束
			
			MyMap item15A = new MyMap();
			item15A.put("Time","");
			temp = (ContentValues) powerValueDic.get(dayTag+"106");
			if(temp!=null)
			{									
				String tempPointTime = (String) temp.get(String.format("cvPoint%d", pointTime));
				item15A.put("Time", PublicDefine.stringForSomePointWithMultiple(tempPointTime, 3 ,1.0));
			}						
			
			arrayA.add(item15A);
			
			// A项结束
			
			MyMap item15B = new MyMap();
			item15B.put("Time","");
			temp = (ContentValues) powerValueDic.get(dayTag+"107");
			if(temp!=null)
			{									
				String tempPointTime = (String) temp.get(String.format("cvPoint%d", pointTime));
				item15B.put("Time", PublicDefine.stringForSomePointWithMultiple(tempPointTime, 3 ,1.0));
			}						
		
			arrayB.add(item15B);
			
			//B项结束
			
			
			MyMap item15C = new MyMap();
			item15C.put("Time","");
			temp = (ContentValues) powerValueDic.get(dayTag+"108");
			if(temp!=null)
			{									
				String tempPointTime = (String) temp.get(String.format("cvPoint%d", pointTime));
				item15C.put("Time", PublicDefine.stringForSomePointWithMultiple(tempPointTime, 3 ,1.0));
			}						
		
			arrayC.add(item15C);
			
			//C项结束
		}
		
		// The database is closed only after all lookups, and the broadcast always reports "YES".
		DBManager.getInstance().closeDatabase();
		sendNoti(paramMap, "YES", null, arrayz, arrayA, arrayB, arrayC);
	}
	
	private void sendNoti(HashMap paramMap, String result,
			String errormsg, ArrayList responseArrz,
			ArrayList responseArrA,
			ArrayList responseArrB,
			ArrayList responseArrC)
	{
		Intent intent = new Intent("XLViewCommonNotification");
		
		intent.putExtra("parameter", paramMap);
		
		// Type 105 is sent as XRAAData, 106 as XRABData, 107 as XRACData and 108 as XRADData.
		intent.putExtra("XRAAData", responseArrz);
		intent.putExtra("XRABData", responseArrA);
		intent.putExtra("XRACData", responseArrB);
		intent.putExtra("XRADData", responseArrC);
		
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);

		mLocalBroadcastManager.sendBroadcast(intent);
	}
}

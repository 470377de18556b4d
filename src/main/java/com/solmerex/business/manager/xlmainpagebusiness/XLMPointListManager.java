/*
 * Builds a flat list of measurement-point rows for the current main account by walking UserInfo,
 * then DeviceInfo, then MPointInfo in the local database, and attaching each point's first
 * RealTimeData_WebService row. If the account has no users yet, it waits for GetMPointListManager
 * to finish loading and queries once more. The list is optionally sorted by the key chosen in
 * "Sortingmethod" and broadcast locally under the action "XLViewCommonNotification".
 * updateAttentionStatus writes focus changes back to MPointInfo. Both public methods open and
 * close the shared DBManager database and wrap their work in one transaction.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.GetMPointListManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class XLMPointListManager  extends BaseSyncManager
{
	 private static XLMPointListManager instance;  
	 public static final String TAG = XLMPointListManager.class.getSimpleName();
	 String currentUser;
	 /**
	  * The method is synchronized, so concurrent first calls still create only one shared
	  * instance.
	  */
	 public static synchronized XLMPointListManager getInstance()
	 {  
	     if (instance == null)
	     {  
	     	instance = new XLMPointListManager();  
	     }  
	     return instance;  
	 }

	 
	/**
	 * @method loadData
	 * @param paramMap 参数
	 */
	public void loadData(HashMap paramMap)
	{
		// All work, including the possible wait below, runs synchronously on the calling thread
		// and ends with a broadcast.
		readFromDB(paramMap);
	}
	
	/*
	 * 从数据库读取测点列表
	 * 
	 * */
	private void readFromDB(HashMap paramMap)
	{
		
		ArrayList arrList1;
		/*
		 * 封装的是返回值
		 * */
		ArrayList arrListResult = new ArrayList();
		
		/*
		 * 打开数据库
		 * */
		DBManager.getInstance().openDatabase();
		
		// Only users whose accountid equals the current main account are read, with the account
		// passed through nullStringReturn first.
		Cursor tmpCursor1 = DBManager.getInstance().query("UserInfo",
				new String[] { "id", "name" },
				"accountid = ?",
			new String[] { PublicDefine.nullStringReturn(LoginAccountInfo.getInstance().currentMainAccount)},
				null, null, null, null);
		
		arrList1 = PublicDefine.readAllValue(tmpCursor1);
		tmpCursor1.close();
		
		/*
		 * 没有从数据库中获取到数据
		 * */
		if (PublicDefine.isArrListLengthMoreThanZero(arrList1) == false)
		{
			/*
			 * 等待之前的请求数据返回
			 * */
			try
			{
				// The calling thread blocks here, polling every 20 ms until GetMPointListManager
				// reports it is no longer loading, so the re-query below sees what that load
				// stored; an exception such as an interrupt ends the wait early and the re-query
				// still runs.
				while (GetMPointListManager.getInstance()
						.getIsloading())
				{
					Thread.sleep(20);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			/*
			 * 再次从数据库中获取数据
			 * */
			tmpCursor1 = DBManager.getInstance().query("UserInfo",
					new String[] { "id", "name" },
					"accountid = ?",
				new String[] { PublicDefine.nullStringReturn(LoginAccountInfo.getInstance().currentMainAccount) },
					null, null, null, null);
			// If this second query is also empty, the loops below run zero times and an empty list
			// is broadcast.
			arrList1 = PublicDefine.readAllValue(tmpCursor1);
			tmpCursor1.close();
		}
		
		// The nested queries all run inside one transaction, which is marked successful
		// unconditionally.
		DBManager.getInstance().mDatabase.beginTransaction();
		
		for (Object tmpObj1 : arrList1)
		{

			String userId = (String) ((ContentValues) tmpObj1).get("id");
			String userName = (String) ((ContentValues) tmpObj1).get("name");
			
			Cursor tmpCursor2 = DBManager.getInstance().query("DeviceInfo",
					new String[] { "id" }, "userId = ?",
					new String[] { userId }, null, null, null, null);
			
			ArrayList arrList2 = PublicDefine.readAllValue(tmpCursor2);
			tmpCursor2.close();

			for (Object tmpObj2 : arrList2)
			{
				String deviceId = (String) ((ContentValues) tmpObj2).get("id");
				
				// The projection is a single entry holding comma-separated column names, which
				// SQLite places into the select list as four columns.
				Cursor tmpCuror3 = DBManager.getInstance().query("MPointInfo",
						new String[] { "id, isHost, name, isFocused" }, "epid = ?",
						new String[] { deviceId }, null, null, null, null);
				
				ArrayList arrList3 = PublicDefine.readAllValue(tmpCuror3);
				tmpCuror3.close();

				for (Object mPoint : arrList3)
				{
					ContentValues tmpObj3 = ((ContentValues)mPoint);
					String mPointId = (String) tmpObj3.get("id");
					
					// Real-time rows must match both the point id and the device id, and all
					// columns are fetched because several are read below.
					Cursor tmpCusor4 = DBManager.getInstance().query("RealTimeData_WebService", 
							null,
							"rtMeasureNo = ? and epid = ?",
							new String[] { mPointId, deviceId }, 
							null,
							null,
							null, 
							null);
					
					ArrayList arrList4 = PublicDefine.readAllValue(tmpCusor4);
					tmpCusor4.close();
					
					MyMap tmpMap1 = new MyMap();
					
					// A point counts as host only when isHost is exactly "1"; any other value
					// gives "NO". The flag also chooses how voltages are formatted below.
					boolean isHost = tmpObj3.get("isHost").equals("1");

					tmpMap1.put("ishost", isHost ? "YES" : "NO");
					
					tmpMap1.put("username", PublicDefine.nullStringReturn(userName));
					tmpMap1.put("userid", PublicDefine.nullStringReturn(userId));

					tmpMap1.put("mpointname", PublicDefine.nullStringReturn((String) tmpObj3.get("name")));
					tmpMap1.put("mpointid", PublicDefine.nullStringReturn((String) tmpObj3.get("id")));
					
					tmpMap1.put("devicename", "");
					tmpMap1.put("deviceid", PublicDefine.nullStringReturn(deviceId));
					
					tmpMap1.put("attentionstate", PublicDefine.nullStringReturnZero((String) tmpObj3.get("isFocused")));
					
					// Every measurement field starts as an empty string, so a point without
					// real-time data still carries each key the comparator reads, and the
					// comparator treats empty as 0.
					tmpMap1.put("XRDayElectric", "");
					tmpMap1.put("XRMonthElectric", "");
					tmpMap1.put("XRNowPower", "");
					tmpMap1.put("XRNowMaxPower", "");
					tmpMap1.put("XRPowerPercent", "");
					
					tmpMap1.put("XRAElectricity", "");
					tmpMap1.put("XRBElectricity", "");
					tmpMap1.put("XRCElectricity", "");
					
					if (isHost == false)
					{
						tmpMap1.put("XRAVoltage", "");
						tmpMap1.put("XRBVoltage", "");
						tmpMap1.put("XRCVoltage", "");
					}
					else
					{
						tmpMap1.put("XRAVoltage", "");
						tmpMap1.put("XRBVoltage", "");
						tmpMap1.put("XRCVoltage", "");
					}
					
					// The map is added before its values are filled; the loop below writes into
					// this same object, so the list entry receives those values.
					arrListResult.add(tmpMap1);
					
					/*
					 * 只取第一条实时数据
					 * */
					for (Object realTimeRow : arrList4)
					{
						ContentValues tmpHashMap4 = (ContentValues)realTimeRow;

						tmpMap1.put("XRDayElectric", PublicDefine.stringForSomePoint((String) tmpHashMap4.get("rtPosAEPowerValue"), 0));
						tmpMap1.put("XRMonthElectric", PublicDefine.stringForSomePoint((String) tmpHashMap4.get("rtMPosAEPowerValue"), 0));
						
						tmpMap1.put("XRNowPower", PublicDefine.stringForSomePoint((String) tmpHashMap4.get("rtNowActivePower"), 2));
						tmpMap1.put("XRNowMaxPower", PublicDefine.stringForSomePoint((String) tmpHashMap4.get("rtDayMaxActivePower"), 2));
						
						tmpMap1.put("XRPowerPercent", PublicDefine.stringForSomePoint((String) tmpHashMap4.get("rtPowerRatio"), 0));
						
						tmpMap1.put("XRAElectricity", PublicDefine.stringForSomePoint((String)tmpHashMap4.get("rtACurrent"), 3));
						tmpMap1.put("XRBElectricity", PublicDefine.stringForSomePoint((String)tmpHashMap4.get("rtBCurrent"), 3));
						tmpMap1.put("XRCElectricity", PublicDefine.stringForSomePoint((String)tmpHashMap4.get("rtCCurrent"), 3));
						
						if (isHost == false)
						{
							// Non-host points pass the raw volt reading with multiplier 0.001 and
							// precision 1, while host points pass it unscaled at precision 1.
							tmpMap1.put("XRAVoltage", PublicDefine.stringForSomePointWithMultiple((String)tmpHashMap4.get("rtAVolt"), 1, 0.001));
							tmpMap1.put("XRBVoltage", PublicDefine.stringForSomePointWithMultiple((String)tmpHashMap4.get("rtBVolt"), 1, 0.001));
							tmpMap1.put("XRCVoltage", PublicDefine.stringForSomePointWithMultiple((String)tmpHashMap4.get("rtCVolt"), 1, 0.001));
						}
						else
						{
							tmpMap1.put("XRAVoltage", PublicDefine.stringForSomePoint((String)tmpHashMap4.get("rtAVolt"), 1));
							tmpMap1.put("XRBVoltage", PublicDefine.stringForSomePoint((String)tmpHashMap4.get("rtBVolt"), 1));
							tmpMap1.put("XRCVoltage", PublicDefine.stringForSomePoint((String)tmpHashMap4.get("rtCVolt"), 1));
						}
						
						break;
					}
				}
			}
		}
		
		// The transaction is ended and the database closed before the broadcast.
		DBManager.getInstance().mDatabase.setTransactionSuccessful();
		DBManager.getInstance().mDatabase.endTransaction();
		DBManager.getInstance().closeDatabase();
		
		// The result is "YES" with no error message whether or not any points were found.
		sendNoti(paramMap, "YES", null, arrListResult);
	}

	/*
	 * 发起通讯变量
	 * */
	private void sendNoti(HashMap paramMap, String result,
			String errormsg, ArrayList responseArr)
	{
		Intent intent = new Intent("XLViewCommonNotification");
		
		intent.putExtra("parameter", paramMap);
		
		// "0" sorts by attentionstate, "1" by XRDayElectric, and any other non-empty value by
		// XRMonthElectric, all from largest to smallest; a null or empty tag leaves database
		// order.
		String sortTag = (String)paramMap.get("Sortingmethod");
		if (PublicDefine.isStringLengthMoreThanZero(sortTag))
		{
			if (sortTag.equals("0"))
			{
				Collections.sort(responseArr, new MyComparator("attentionstate", false));
			}
			else if (sortTag.equals("1"))
			{
//				按当日电能大小。
				Collections.sort(responseArr, new MyComparator("XRDayElectric", false));
			}
			else
			{
//				按当月电能从大到小排列
				Collections.sort(responseArr, new MyComparator("XRMonthElectric", false));
			}
		}
		
		// Sortingmethod is echoed back and is null when paramMap had none.
		intent.putExtra("map", responseArr);
		intent.putExtra("Sortingmethod", sortTag);
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);

		mLocalBroadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * 比较器
	 * */
	private static class MyComparator implements Comparator<HashMap<String, Object>>
	{
		String mCompareKey;
		boolean mAscending;
		
		/*
		 * ascending : true ---- 升序	从小到大
		 * 			   false ---- 降序 从大到小
		 * 
		 * */
		public MyComparator(String key, boolean ascending)
		{
			// Maps are read under the key wrapped in literal double quotes, for example
			// "\"XRDayElectric\"" rather than "XRDayElectric".
			mCompareKey = "\"" + key + "\"";
			mAscending = ascending;
		}
		
        @Override
        public int compare(HashMap<String, Object> left, HashMap<String, Object> right)
        {
            String lObj;
            String rObj;
            
            String temp;
            
        	lObj = (String) left.get(mCompareKey);
            rObj = (String) right.get(mCompareKey);
            
            // Quotes are stripped from the values before parsing. An empty value counts as 0, and
            // non-integer text such as "1.5" makes Integer.parseInt throw NumberFormatException.
            lObj = lObj.replace("\"", "");
            rObj = rObj.replace("\"", "");
            
            int l = 0;
            int r = 0;
            if (PublicDefine.isStringLengthMoreThanZero(lObj))
            {
            	l = Integer.parseInt(lObj);
            }
            if (PublicDefine.isStringLengthMoreThanZero(rObj))
            {
            	r = Integer.parseInt(rObj);
            }
            
            if (l == r)
            {
                return 0;
            }
            else
            {
            	// Descending trace: with l=5 and r=3, temp becomes "Smaller" and the method
            	// returns -1, so 5 sorts before 3.
            	if (mAscending == true)
            	{
            		temp = (l > r) ? "Bigger" : "Smaller";
            	}
            	else
            	{
            		temp = (l > r) ? "Smaller" : "Bigger";
            	}
            }
            		
            // Both sides of == are string literals, which Java interns, so the reference
            // comparison matches when temp was set to "Bigger".
            return (temp == "Bigger") ? 1 : -1;
        }
    }
	
	/*
	 * 更新对于测点的是否关注状态
	 * */
	public void updateAttentionStatus(HashMap paramMap)
	{		
		String userId = ((String) paramMap.get("userid"));

		// Each entry is a map with mpointid, deviceid and attentionstate, and each one sets
		// isFocused on the MPointInfo row matching both ids.
		ArrayList changeArray = (ArrayList) paramMap.get("Myattentionchange");
		
		DBManager.getInstance().openDatabase();

		// All updates share one transaction, committed together when endTransaction follows
		// setTransactionSuccessful.
		DBManager.getInstance().mDatabase.beginTransaction();
		
		for (Object change : changeArray)
		{
			HashMap changeMap = (HashMap)change;
			String mpointid = (String)changeMap.get("mpointid");
			String deviceid = (String)changeMap.get("deviceid");
			
			ContentValues values = new ContentValues();

			values.put("isFocused", (String)changeMap.get("attentionstate"));
			
			DBManager.getInstance().update("MPointInfo",
					values,
					"epid = ? and id = ?",
					new String[] { deviceid, mpointid }
					);
		}
		DBManager.getInstance().mDatabase.setTransactionSuccessful();
		DBManager.getInstance().mDatabase.endTransaction();
		
		DBManager.getInstance().closeDatabase();
	}
}

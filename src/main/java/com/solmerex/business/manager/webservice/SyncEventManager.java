/*
 * Polls the web service every minute for the current main account's alarm events and stores new
 * ones locally. getInstance creates the single instance and starts a daemon timer. Each tick calls
 * getEventRep, which asks for events between lastStartTime and now and passes them to saveData.
 * saveData prunes events older than seven days and inserts unseen ones. lastStartTime is kept
 * between ticks, so each request continues from the end of the last answered window.
 * releaseInstance or clearFlag resets it.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 告警事件管理类
 *
 */
public class SyncEventManager extends  BaseSyncManager{
	
	private static SyncEventManager instance = null; 
	
	private Timer timer;
	
	private  TimerTask task;
	
	/**
	 * Start of the next request window as yyyyMMddHHmmss; null makes the next poll recompute it
	 * from the database and a seven-day lookback.
	 */
	private String lastStartTime = null;
	
	/**
	 * Creating the instance also starts polling, so the first call schedules an immediate fetch.
	 */
	public static synchronized SyncEventManager getInstance() 
	{
		if (SyncEventManager.instance == null)
		{
			SyncEventManager.instance =new SyncEventManager();
			SyncEventManager.instance.startGet();
		}
		return SyncEventManager.instance;
	}

	@Override
	public void clearFlag() {	
		// Restarts syncing from scratch: the old timer is cancelled, and a fresh instance
		// recomputes its window and schedules a new timer.
		releaseInstance();
		getInstance();
	}
	
	public static synchronized void releaseInstance() {
		if (SyncEventManager.instance != null) {
			// Cancels the timer before dropping the instance so no further polls run on the old
			// object, then releases the base class.
			if (SyncEventManager.instance.timer != null)
			{
				SyncEventManager.instance.timer.cancel();
				SyncEventManager.instance.timer = null;
			}			
			SyncEventManager.instance.lastStartTime = null;
			SyncEventManager.instance.releaseBaseSyncManager();
			SyncEventManager.instance = null;
		}
	}
	
	private void startGet() //定时查询
	{
		
		
	 	// true makes the timer thread a daemon; the task runs at once and then every 60000 ms.
	 	timer = new Timer(true);  
		task = new TimerTask() {			
			@Override
			public void run() {
				getEventRep();
			}
		};
		//每分钟查询一次 更新服务端数据
		timer.schedule(task, 0, 1000*60);
		
		
	}
	
	
	private void getEventRep()
	{
		
		// 从服务器获取全部的告警
		if (PublicDefine.isStringLengthMoreThanZero(LoginAccountInfo.getInstance().currentMainAccount))
		{
			HashMap<String,String> hashMap = new HashMap<String, String>();
			hashMap.put("method_name", "getEventRep");
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyyMMddHHmmss");
		
			Date nowDate = new Date(System.currentTimeMillis());
		
			// Only on the first poll after a start or restart: the window begins seven days back
			// or, if later, at the newest stored event for this account.
			if (!PublicDefine.isStringLengthMoreThanZero(lastStartTime))
			{
				//每次进行同步的 赠送7天内容
				Date start = PublicDefine.nsdateAddDayWithDate(nowDate,-7,7);
				
				lastStartTime = simpleDateformat.format(start);
				
				// 先查询数据库 最近一次的 数据保存的告警时间
				DBManager.getInstance().openDatabase();
				// Orders by evTime descending with a limit of 1 to read just the latest event.
				Cursor allAlarmCursor = DBManager.getInstance().query("EventDataNew", null, "accountid = ?", new String[]{LoginAccountInfo.getInstance().currentMainAccount}, null, null, "evTime desc", "1");
				ArrayList allAlarmList = PublicDefine.readAllValue(allAlarmCursor);
				allAlarmCursor.close();			
				DBManager.getInstance().closeDatabase();
				
				if (PublicDefine.isArrListLengthMoreThanZero(allAlarmList))
				{
					ContentValues cv = (ContentValues)allAlarmList.get(0);
					
					String lastTime = cv.getAsString("evTime");
					
					String compareLastTime = PublicDefine.barsDateStringToNoBars(lastTime);
					
					// 确保有合适时间
					if (PublicDefine.isStringLengthMoreThanZero(lastTime) && (compareLastTime.compareTo(lastStartTime) > 0))
					{					
						lastStartTime = compareLastTime;														
					}
				}						
			}			
			//结束时间为当前时间
			String endTime = simpleDateformat.format(nowDate);
			HashMap<String,String> paraDic = new HashMap<String,String>();
			paraDic.put("arg1", LoginAccountInfo.getInstance().currentMainAccount);
			paraDic.put("arg2", lastStartTime);
			paraDic.put("arg3", endTime);
			paraDic.put("arg4", "1");
			paraDic.put("arg5", "10000"); //查询条数上限10000
			
			
			String xmlPara = generateXmlStringWithDictionary(paraDic,hashMap.get("method_name"));
			HashMap<String, Object> analysisDictionary = new HashMap<String, Object>();
			analysisDictionary.put("parentNode", "event");
			analysisDictionary.put("attributes",null); 			
			String returnStr = sendRequestWithXmlString(xmlPara, hashMap);
			
			ArrayList<HashMap<String,String>> analysisArray = new ArrayList<HashMap<String,String>>();
			if (PublicDefine.isStringLengthMoreThanZero(returnStr))
			{
				analysisArray  = XMLDocumentAnalysis.analysisXML(returnStr,analysisDictionary);
				// The window only advances when the server answered; an empty answer retries the
				// same start on the next tick.
				this.lastStartTime = endTime;
			}
			saveData(analysisArray,lastStartTime,endTime);													 	
		}
	}

	
	
	/**
	 * Prunes old events, then inserts each event not yet stored for this account, all inside one
	 * transaction.
	 */
	private void saveData(ArrayList<HashMap<String,String>> resultArray, String startTime, String endTime)
	{
		DBManager.getInstance().openDatabase();
		DBManager.getInstance().mDatabase.beginTransaction();

		//删除之前的数据 保存7天内的数据
		SimpleDateFormat simpleDateformat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date nowDate = new Date(System.currentTimeMillis());
		Date start = PublicDefine.nsdateAddDayWithDate(nowDate,-7,7);
		String dateStr= simpleDateformat.format(start);
		// evTime is compared as text against yyyy-MM-dd HH:mm:ss, so pruning depends on stored
		// times using that format.
		DBManager.getInstance().delete("EventDataNew", "evTime < ?", new String[] {dateStr});
		
		for (HashMap<String, String> hashMap : resultArray) {
			
			Cursor curs = DBManager.getInstance().query("EventDataNew", new String[]{"evReadFlag"}, "evNo = ? and accountid = ?", new String[] {hashMap.get("id"),LoginAccountInfo.getInstance().currentMainAccount}, null, null, null, null);
			ArrayList storedRows = PublicDefine.readAllValue(curs);
			curs.close();
			
			ContentValues cv = new ContentValues();
					
			// Existing events are left untouched, which keeps their evReadFlag; new ones start
			// unread with 0.
			if (!PublicDefine.isArrListLengthMoreThanZero(storedRows))
			{		
				cv.put("accountid", LoginAccountInfo.getInstance().currentMainAccount);
				cv.put("epname",	hashMap.get("name"));
				cv.put("evNo",		hashMap.get("id"));
				cv.put("evDetail",	hashMap.get("detail"));
				cv.put("evName",	hashMap.get("eventName"));
				cv.put("evTime",	hashMap.get("occurTime"));
				
				cv.put("evReadFlag", "0");

				cv.put("evTime", hashMap.get("occurTime"));
				DBManager.getInstance().insert("EventDataNew", cv);
			}
		}
		
		DBManager.getInstance().mDatabase.setTransactionSuccessful();
		DBManager.getInstance().mDatabase.endTransaction();
		DBManager.getInstance().closeDatabase();
	}
	
}

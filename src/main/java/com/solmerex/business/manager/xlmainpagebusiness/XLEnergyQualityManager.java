/*
 * Builds a per-day list of voltage and current harmonic maxima for one measuring point and device
 * from the local database, then broadcasts it. loadData turns the caller's reference timestamp and
 * record count into day strings through getDiffFormatDateSetWithType. It then queries
 * HistoryData_VHarmonic and HistoryData_CHarmonic for those days and merges both into one map
 * keyed by day plus a table suffix. When the last day has no voltage row yet, it waits for
 * SyncEnergeQualityManager to stop loading and queries again. The merged data becomes one MyMap
 * per day, sent by sendNoti over the inherited local broadcast manager.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.SyncEnergeQualityManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 能源质量同步管理以及通知对象
 * 
 */
public class XLEnergyQualityManager extends BaseSyncManager {

	/**
	 * Created lazily; getInstance is synchronized so concurrent first calls cannot create two
	 * instances.
	 */
	private static XLEnergyQualityManager instance;
	
	public static final String TAG = XLEnergyQualityManager.class.getSimpleName();
	

	public static synchronized XLEnergyQualityManager getInstance() {
		if (instance == null) {
			instance = new XLEnergyQualityManager();
		}
		return instance;
	}
	
	
	
	/**
	 * paramMap holds String values: XRMEDay is epoch milliseconds, and mpointid and deviceid
	 * select the rows in both tables.
	 */
	public void loadData(HashMap paramMap) {
		String userid = (String) paramMap.get("userid");
		String mpointid = (String) paramMap.get("mpointid");
		String deviceid = (String) paramMap.get("deviceid");
		String XRMEDay = (String) paramMap.get("XRMEDay");// 传入的日期时间戳
		String numberofrecords = (String) paramMap.get("numberofrecords");
		ArrayList<Object> dataTimeScale = getDiffFormatDateSetWithType(XRMEDay, "", numberofrecords);
		DBManager.getInstance().openDatabase();
		// 先查询电压谐波
		String entityName = "HistoryData_VHarmonic";
		// The days are inlined into the IN clause by PublicDefine.stringArrayListToString, while
		// the point id and device id are bound as selection arguments in that order.
		Cursor cursor = DBManager.getInstance().query(entityName, null, "hdDataTime in (" + PublicDefine.stringArrayListToString(dataTimeScale) + ") and hdMeasureNo = ? and epid = ?", new String[]{mpointid, deviceid}, null, null, null, null);
		ArrayList<Object> vHarmonicResult = PublicDefine.readAllValue(cursor);
		cursor.close();
		HashMap<String, Object> powerValueDic = new HashMap<String, Object>();
		for (int i = 0, loopCount = vHarmonicResult.size(); i < loopCount; i++) {
			ContentValues harmonicRow = (ContentValues) vHarmonicResult.get(i);
			// The "v" suffix keeps voltage rows apart from current rows, which later share this
			// map under "c". A row whose hdDataTime is D is found under D + "v", so hdDataTime
			// must match the generated day strings exactly.
			powerValueDic.put(String.format("%s", (String) harmonicRow.get("hdDataTime") + "v"), harmonicRow);
		}
		// 如果要查询的最后一个结果，字典中没有，说明，做了同步能源质量谐波的操作还没有执行数据处理，延时查，即睡眠20ms
		String key = "";
		// Only the newest day in the list is probed; if its voltage row is absent, the method
		// waits and queries again.
		if (PublicDefine.isArrListLengthMoreThanZero(dataTimeScale)) {
			key = dataTimeScale.get(dataTimeScale.size() - 1) + "v";
		}
		if (powerValueDic.containsKey(key) == false) {
			try {
				// Polls every 20 ms while the sync manager reports loading; if it is not loading,
				// the loop exits at once and the new query runs immediately. An interrupt ends the
				// wait through the catch.
				while (SyncEnergeQualityManager.getInstance().getIsloading()) {
					Thread.sleep(20);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 重新查一次数据
			cursor = DBManager.getInstance().query(entityName, null, "hdDataTime in (" + PublicDefine.stringArrayListToString(dataTimeScale) + ") and hdMeasureNo = ? and epid = ?", new String[]{mpointid, deviceid}, null, null, null, null);
			vHarmonicResult = PublicDefine.readAllValue(cursor);
			cursor.close();
			// The map is rebuilt so rows from the first query are dropped before the fresh ones
			// and the current rows go in.
			powerValueDic = new HashMap<String, Object>();
			for (int i = 0, loopCount = vHarmonicResult.size(); i < loopCount; i++) {
				ContentValues harmonicRow = (ContentValues) vHarmonicResult.get(i);
				powerValueDic.put(String.format("%s", (String) harmonicRow.get("hdDataTime") + "v"), harmonicRow);
			}
			
		}
		
		
		
		// Current-harmonic rows join the same map under day + "c", so one lookup per suffix later
		// finds both tables' rows for a day.
		entityName = "HistoryData_CHarmonic";
		cursor = DBManager.getInstance().query(entityName, null, "hdDataTime in (" + PublicDefine.stringArrayListToString(dataTimeScale) + ") and hdMeasureNo = ? and epid = ?", new String[]{mpointid, deviceid}, null, null, null, null);
		ArrayList<Object> cHarmonicResult = PublicDefine.readAllValue(cursor);
		cursor.close();
		for (int i = 0, loopCount = cHarmonicResult.size(); i < loopCount; i++) {
			ContentValues harmonicRow = (ContentValues) cHarmonicResult.get(i);
			powerValueDic.put(String.format("%s", (String) harmonicRow.get("hdDataTime") + "c"), harmonicRow);
		}
		
		// Rows are built by index over dataTimeScale, so the list must hold at least
		// numberofrecords days. The count is parsed here outside any try, so a non-numeric value
		// throws to the caller.
		int num = Integer.parseInt(numberofrecords);
		ArrayList resultArr = new ArrayList();
		for (int i = 0; i < num; i++) {
			MyMap hashMap = new MyMap();
			// 添加默认值为了防止查出来的数据位空
			hashMap.put("XRElectricHarmonicContent_A", "");
			// Every map carries all twelve keys, with "" for values and "-" for times, so a day
			// missing from one table still has a complete set.
			hashMap.put("XRElectricHarmonicContent_B", "");
			hashMap.put("XRElectricHarmonicContent_C", "");
			hashMap.put("XRMaximumElectricHarmonic_A", "");
			hashMap.put("XRMaximumElectricHarmonic_B", "");
			hashMap.put("XRMaximumElectricHarmonic_C", "");
			hashMap.put("XRElectricHarmonicContent_A_time", "-");
			hashMap.put("XRElectricHarmonicContent_B_time", "-");
			hashMap.put("XRElectricHarmonicContent_C_time", "-");
			hashMap.put("XRMaximumElectricHarmonic_A_time", "-");
			hashMap.put("XRMaximumElectricHarmonic_B_time", "-");
			hashMap.put("XRMaximumElectricHarmonic_C_time", "-");
			String dateStr = (String) dataTimeScale.get(i);
			
			ContentValues harmonicRow = (ContentValues) powerValueDic.get(dateStr + "v");
			if (harmonicRow != null) {
				
				// Voltage maxima per phase fill the XRElectricHarmonicContent keys and current
				// maxima fill XRMaximumElectricHarmonic. Values pass through stringForSomePoint
				// with 2 and times through nullStringReturnBarsOrHourAndMin.
				hashMap.put("XRElectricHarmonicContent_A", PublicDefine.stringForSomePoint((String) harmonicRow.get("hdHarmoAVoltMaxZ"), 2));
				hashMap.put("XRElectricHarmonicContent_B", PublicDefine.stringForSomePoint((String) harmonicRow.get("hdHarmoBVoltMaxZ"), 2));
				hashMap.put("XRElectricHarmonicContent_C", PublicDefine.stringForSomePoint((String) harmonicRow.get("hdHarmoCVoltMaxZ"), 2));
				hashMap.put("XRElectricHarmonicContent_A_time", PublicDefine.nullStringReturnBarsOrHourAndMin((String) harmonicRow.get("hdHarmoAVoltMaxZTm")));
				hashMap.put("XRElectricHarmonicContent_B_time", PublicDefine.nullStringReturnBarsOrHourAndMin((String) harmonicRow.get("hdHarmoBVoltMaxZTm")));
				hashMap.put("XRElectricHarmonicContent_C_time", PublicDefine.nullStringReturnBarsOrHourAndMin((String) harmonicRow.get("hdHarmoCVoltMaxZTm")));
			}
			
			harmonicRow = (ContentValues) powerValueDic.get(dateStr + "c");
			if (harmonicRow != null) {
				hashMap.put("XRMaximumElectricHarmonic_A", PublicDefine.stringForSomePoint((String) harmonicRow.get("hdHarmoACurMaxZ"), 2));
				hashMap.put("XRMaximumElectricHarmonic_B", PublicDefine.stringForSomePoint((String) harmonicRow.get("hdHarmoBCurMaxZ"), 2));
				hashMap.put("XRMaximumElectricHarmonic_C", PublicDefine.stringForSomePoint((String) harmonicRow.get("hdHarmoCCurMaxZ"), 2));
				hashMap.put("XRMaximumElectricHarmonic_A_time", PublicDefine.nullStringReturnBarsOrHourAndMin((String) harmonicRow.get("hdHarmoACurMaxZTm")));
				hashMap.put("XRMaximumElectricHarmonic_B_time", PublicDefine.nullStringReturnBarsOrHourAndMin((String) harmonicRow.get("hdHarmoBCurMaxZTm")));
				hashMap.put("XRMaximumElectricHarmonic_C_time", PublicDefine.nullStringReturnBarsOrHourAndMin((String) harmonicRow.get("hdHarmoCCurMaxZTm")));
			}
			resultArr.add(hashMap);
			
		}
		// This pairs with openDatabase at the top; the broadcast carries only the built maps, not
		// a cursor.
		DBManager.getInstance().closeDatabase();
		sendNoti(paramMap, "YES", null, resultArr);
		
		
	}
	
	
	
	/**
	 * Parses XRMEDay as epoch milliseconds and sets endDate to nsdateAddDayWithDate(refDate,
	 * numberofrecords - 1, 7). It then steps from refDate to endDate, adding a zero-padded
	 * year-month-day string for each step. A parse error is printed and the strings gathered so
	 * far are returned, which is an empty list when either input is not a number.
	 */
	@Override
	protected ArrayList<Object> getDiffFormatDateSetWithType(String XRMEDay, String timeinterval, String numberofrecords) {
		ArrayList<Object> resultArray = new ArrayList<Object>();
		try {
				Date refDate = new Date(Long.parseLong(XRMEDay));
				int num = Integer.parseInt(numberofrecords);
				Date endDate = PublicDefine.nsdateAddDayWithDate(refDate, num - 1, 7);
				Date tempDate = refDate;
				// 从参考日期逐个推进到结束日期，生成日期字符串
				while (tempDate.compareTo(endDate) <= 0) {
					resultArray.add(String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(tempDate), PublicDefine.getMonthWithDate(tempDate), PublicDefine.getDayWithDate(tempDate)));
					tempDate = PublicDefine.nsdateAddDayWithDate(tempDate, 1, 7);
				}
				String endstr = String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(endDate), PublicDefine.getMonthWithDate(endDate), PublicDefine.getDayWithDate(endDate));
				// The contains check stops a duplicate when the loop already produced endDate's
				// string; otherwise that string is appended last.
				if (resultArray.contains(endstr) ==false) {
					resultArray.add(endstr);
				}
				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultArray;
	}


	/**
	 * The request map is echoed back under "parameter" and the rows go under "data".
	 * XLEventManager broadcasts on the same action but puts its rows under "XRTException".
	 */
	private void sendNoti(HashMap paramMap,String result,String errormsg,ArrayList resultArr){
		Intent intent = new Intent("XLViewCommonNotification");
		intent.putExtra("parameter", paramMap);
		intent.putExtra("data", resultArr);
		intent.putExtra("result", result);
		intent.putExtra("error-msg", errormsg);
		mLocalBroadcastManager.sendBroadcast(intent);
		
	}

}

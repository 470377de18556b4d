/*
 * Turns UI data requests, each described by a HashMap of parameters, into replies delivered as
 * local broadcasts whose action is XLViewCommonNotification. commonRequest hands the map to a new
 * thread. On that thread, handleTheRequest reads "request-type" and then "XRPageID". It either
 * passes the map to a business manager singleton or fills the reply Intent itself and broadcasts
 * it. xrHandleRequest answers a request ID with values taken from fixed literals, mostly as lists
 * of MyMap rows stored under extras. The one shared instance comes from getInstance, and init must
 * run with a Context before any path that calls sendBroadcast here, since mLocalBroadcastManager
 * stays null until then.
 */
package com.solmerex.app.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.cachemanager.CacheManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.loginmanager.LoginManager;
import com.solmerex.business.manager.webservice.AuthorizeManager;
import com.solmerex.business.manager.webservice.AutoTimerTaskManager;
import com.solmerex.business.manager.webservice.ModifyPasswordManager;
import com.solmerex.business.manager.webservice.NewDownloadDataManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLEnergyQualityManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLEventManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLMPointListManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLPowerFactorManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLPowerManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLQualityElecManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLSyncThreeMaxNeedsForEveryManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLThreeEnergyQualityManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLThreePowerFactorManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLThreePowerManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLThreeQualityElecManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLThreeVoltCurManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLUserTotalManager;
import com.solmerex.business.manager.xlmainpagebusiness.XLVoltCurManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Apart from the broadcast manager, the only mutable state is the static barIndex and the instance
 * reference; each request builds its own Intent, so the threads started by commonRequest share
 * nothing else held here.
 */
public class XLModelDataInterface {
	/**
	 * Cursor into the XRBar sample table in xrHandleRequest. Each XRBar call there reads the entry
	 * at this index and then adds one, so successive calls report 0, 10, 20 and so on. Nothing in
	 * this class resets it, and because it is static it is shared by every instance and thread.
	 */
	static int barIndex = 0;
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static XLModelDataInterface instance;
	/**
	 * Set only by init. Every reply this class sends itself goes through it, so init has to run
	 * first; the manager delivers each Intent to receivers registered in this process for the
	 * XLViewCommonNotification action.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Action of every reply Intent built in handleTheRequest. Replies for all pages share this one
	 * action, so a receiver tells them apart through the request map carried in the "parameter"
	 * extra.
	 */
	public static final String XLViewCommonNotification = "XLViewCommonNotification";

	/**
	 * LocalBroadcastManager.getInstance keeps one manager per process, bound to the application
	 * context, so calling init again with another Context leaves the same manager in place.
	 */
	public void init(Context context) {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Synchronized so that two threads calling this at once cannot each create an instance; the
	 * first call creates it and later calls return the same object.
	 */
	public static synchronized XLModelDataInterface getInstance() {
		if (instance == null) {
			instance = new XLModelDataInterface();
		}
		return instance;
	}

	/**
	 * Fills the caller's Intent with a canned reply for requestID and broadcasts it. Parameters
	 * are read from paramMap, mostly only to be logged, and reply values come from literals in
	 * each branch. Most list replies follow one pattern: an ArrayList of MyMap rows, each row
	 * holding one value under a key such as "Time", stored as a Serializable extra. An ID that
	 * matches no branch sends nothing, and the String casts throw ClassCastException if a caller
	 * stored another type under a key that is read.
	 */
	private void xrHandleRequest(HashMap<String, Object> paramMap, Intent intent, String requestID) {
		if (requestID.equals("XRLogin")) {
			String uname = (String) paramMap.get("user-name");
			String password = (String) paramMap.get("user-psw");
			Log.d("XR_zy", uname);
			// handleTheRequest stored the Boolean true under "result"; putting the String "YES"
			// under the same key replaces it, so receivers of this reply read "result" as a
			// String.
			intent.putExtra("result", "YES");
			intent.putExtra("url", "http://www.baidu.com");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRUpdate")) {
			String userid = (String) paramMap.get("userid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRBeginTime = (String) paramMap.get("XRBeginTime");
			String XREndTime = (String) paramMap.get("XREndTime");
			Log.d("----1", userid + "  " + deviceid + "  " + XRBeginTime + "  " + XREndTime);
			intent.putExtra("XRUNetwork", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XREmpty")) {
			String userid = (String) paramMap.get("userid");
			String XREOrder = (String) paramMap.get("XREOrder");
			Log.d("----2", userid);
			intent.putExtra("XRAccomplish", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRBar")) {
			// Eleven steps of 10 from 0 to 100, read in order through barIndex. Example: the
			// fourth XRBar call finds barIndex at 3, sends "30" and leaves barIndex at 4.
			int[] bartest = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
			int i = bartest[barIndex];
			barIndex++;
			intent.putExtra("XRRate", String.valueOf(i));
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRHome")) {

			// Builds six measuring-point rows and orders them by Sortingmethod. Each row holds
			// string keys for the owner flag, user, point, device, daily and monthly energy,
			// power, and the A, B and C voltage and current readings. The first row has no
			// "attentionstate" key; the other five do.
			String firstLogin = (String) paramMap.get("XRFirstLogin");
			String Sortingmethod = (String) paramMap.get("Sortingmethod");

			// Starts empty. Each order branch below replaces it, so a numeric Sortingmethod other
			// than 0, 1 or 2 leaves this empty list as the reply.
			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();
			map.put("ishost", "YES");// 是否为负责人
			map.put("username", "DemoUserA");
			map.put("userid", "1.1");
			map.put("mpointname", "1.11");// 测量点名字
			map.put("mpointid", "1");
			map.put("devicename", "1");// 设备名称
			map.put("deviceid", "1.11");
			map.put("XRDayElectric", "476");// 当前日用电量
			map.put("XRMonthElectric", "332301");// 当前月用电量
			map.put("XRElectricPercent", "1");// 当前电量同比去年增长百分比
			map.put("XRNowPower", "842.23");// 当前功率
			map.put("XRNowMaxPower", "111156.87");// 当前最大需量
			map.put("XRPowerPercent", "56");// 功率数
			map.put("XRAVoltage", "21");
			map.put("XRAElectricity", "43");
			map.put("XRBVoltage", "31");
			map.put("XRBElectricity", "22");
			map.put("XRCVoltage", "12");
			map.put("XRCElectricity", "23");

			MyMap map1 = new MyMap();
			map1.put("ishost", "NO");// 是否为负责人
			map1.put("username", "DemoUserB");
			map1.put("userid", "1.1");
			map1.put("mpointname", "1.11");// 测量点名字
			map1.put("mpointid", "1");
			map1.put("devicename", "7");// 设备名称
			map1.put("deviceid", "1.11");
			map1.put("attentionstate", "1");
			map1.put("XRDayElectric", "101");
			map1.put("XRMonthElectric", "202301");// 当前月用电量
			map1.put("XRElectricPercent", "1");// 当前电量同比去年增长百分比
			map1.put("XRNowPower", "842.23");// 当前功率
			map1.put("XRNowMaxPower", "24156.87");// 当前最大需量
			map1.put("XRPowerPercent", "56");// 功率数
			map1.put("XRAVoltage", "21");
			map1.put("XRAElectricity", "43");
			map1.put("XRBVoltage", "31");
			map1.put("XRBElectricity", "22");
			map1.put("XRCVoltage", "12");
			map1.put("XRCElectricity", "23");

			MyMap map2 = new MyMap();
			map2.put("ishost", "NO");// 是否为负责人
			map2.put("username", "DemoUserC");
			map2.put("userid", "1.1");
			map2.put("mpointname", "1.11");// 测量点名字
			map2.put("mpointid", "1");
			map2.put("devicename", "6");// 设备名称
			map2.put("deviceid", "1.11");
			map2.put("attentionstate", "0");
			map2.put("XRDayElectric", "301");
			map2.put("XRMonthElectric", "302301");// 当前月用电量
			map2.put("XRElectricPercent", "1");// 当前电量同比去年增长百分比
			map2.put("XRNowPower", "842.23");// 当前功率
			map2.put("XRNowMaxPower", "2006.87");// 当前最大需量
			map2.put("XRPowerPercent", "56");// 功率数
			map2.put("XRAVoltage", "21");
			map2.put("XRAElectricity", "43");
			map2.put("XRBVoltage", "31");
			map2.put("XRBElectricity", "22");
			map2.put("XRCVoltage", "12");
			map2.put("XRCElectricity", "23");

			MyMap map3 = new MyMap();
			map3.put("ishost", "NO");// 是否为负责人
			map3.put("username", "DemoUserB");
			map3.put("userid", "1.1");
			map3.put("mpointname", "1.11");// 测量点名字
			map3.put("mpointid", "1");
			map3.put("devicename", "5");// 设备名称
			map3.put("deviceid", "1.11");
			map3.put("attentionstate", "1");
			map3.put("XRDayElectric", "1001");
			map3.put("XRMonthElectric", "502301");// 当前月用电量
			map3.put("XRElectricPercent", "1");// 当前电量同比去年增长百分比
			map3.put("XRNowPower", "842.23");// 当前功率
			map3.put("XRNowMaxPower", "3456.87");// 当前最大需量
			map3.put("XRPowerPercent", "56");// 功率数
			map3.put("XRAVoltage", "21");
			map3.put("XRAElectricity", "43");
			map3.put("XRBVoltage", "31");
			map3.put("XRBElectricity", "22");
			map3.put("XRCVoltage", "12");
			map3.put("XRCElectricity", "23");

			MyMap map4 = new MyMap();
			map4.put("ishost", "NO");// 是否为负责人
			map4.put("username", "DemoUserB");
			map4.put("userid", "1.1");
			map4.put("mpointname", "1.11");// 测量点名字
			map4.put("mpointid", "1");
			map4.put("devicename", "2");// 设备名称
			map4.put("deviceid", "1.11");
			map4.put("attentionstate", "0");
			map4.put("XRDayElectric", "601");
			map4.put("XRMonthElectric", "372301");// 当前月用电量
			map4.put("XRElectricPercent", "1");// 当前电量同比去年增长百分比
			map4.put("XRNowPower", "842.23");// 当前功率
			map4.put("XRNowMaxPower", "266656.87");// 当前最大需量
			map4.put("XRPowerPercent", "56");// 功率数
			map4.put("XRAVoltage", "21");
			map4.put("XRAElectricity", "43");
			map4.put("XRBVoltage", "31");
			map4.put("XRBElectricity", "22");
			map4.put("XRCVoltage", "12");
			map4.put("XRCElectricity", "23");

			MyMap map5 = new MyMap();
			map5.put("ishost", "NO");// 是否为负责人
			map5.put("username", "DemoUserB");
			map5.put("userid", "1.2");
			map5.put("mpointname", "1.41");// 测量点名字
			map5.put("mpointid", "1");
			map5.put("devicename", "12");// 设备名称
			map5.put("deviceid", "1.11");
			map5.put("attentionstate", "0");
			map5.put("XRDayElectric", "801");
			map5.put("XRMonthElectric", "172301");// 当前月用电量
			map5.put("XRElectricPercent", "1");// 当前电量同比去年增长百分比
			map5.put("XRNowPower", "842.23");// 当前功率
			map5.put("XRNowMaxPower", "505056.87");// 当前最大需量
			map5.put("XRPowerPercent", "56");// 功率数
			map5.put("XRAVoltage", "21");
			map5.put("XRAElectricity", "43");
			map5.put("XRBVoltage", "31");
			map5.put("XRBElectricity", "22");
			map5.put("XRCVoltage", "12");
			map5.put("XRCElectricity", "23");

			// With no Sortingmethod, the rows go out in creation order, map through map5.
			if (Sortingmethod == null) {
				arr = new ArrayList();
				Log.e("zy_01", "hehe");
				arr.add(map);
				arr.add(map1);
				arr.add(map2);
				arr.add(map3);
				arr.add(map4);
				arr.add(map5);
			} else {
				// Integer.valueOf throws NumberFormatException for text that is not a decimal
				// integer, which ends this request on the worker thread before any broadcast.
				// Order 0 sends map, map1, map5, map2, map4, map3; order 1 sends map, map1, map2,
				// map4, map3, map5.
				int sortOrder = Integer.valueOf(Sortingmethod);
				Log.e("zy_01", sortOrder + "");
				if (sortOrder == 0) {
					arr = new ArrayList();
					Log.e("zy_01", sortOrder + "");
					arr.add(map);
					arr.add(map1);
					arr.add(map5);
					arr.add(map2);
					arr.add(map4);
					arr.add(map3);
				} else if (sortOrder == 1) {
					arr = new ArrayList();
					arr.add(map);
					arr.add(map1);
					arr.add(map2);
					arr.add(map4);
					arr.add(map3);
					arr.add(map5);

				} else if (sortOrder == 2) {
					arr = new ArrayList();
					arr.add(map);
					arr.add(map2);
					arr.add(map3);
					arr.add(map1);
					arr.add(map4);
					arr.add(map3);
				}
			}

			// ArrayList is Serializable, so the list goes in through putExtra(String,
			// Serializable). Sortingmethod is echoed back, null when the caller sent none, so the
			// receiver can tell which order it got.
			intent.putExtra("map", arr);
			intent.putExtra("Sortingmethod", Sortingmethod);
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRPower")) {

			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRMEDay = (String) paramMap.get("XRMEDay");
			String timeinterval = (String) paramMap.get("timeinterval");
			String numberofrecords = (String) paramMap.get("numberofrecords");

			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			String value[] = { "384", "252", "541", "223", "710", "368", "511", "252", "419", "642", "272", "666", "348" };
			for (int i = 0; i < value.length; i++) {
				MyMap Maptest = new MyMap();
				Maptest.put("Time", value[i]);
				arr.add(Maptest);
			}

			intent.putExtra("map", arr);
			intent.putExtra("tXREquipmentPower", "345");
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRElectricQuantity")) {

			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRMEDay = (String) paramMap.get("XRMEDay");
			String timeinterval = (String) paramMap.get("timeinterval");
			String numberofrecords = (String) paramMap.get("numberofrecords");
			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			// Entries 0 to 3 and 42 to 50 hold numbers and the rest are empty strings. Example:
			// numberofrecords "6" yields rows whose "Time" values are "384", "252", "541", "223",
			// "" and "".
			String value[] = { "384", "252", "541", "223",
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "",
					"710", "368", "511", "252", "419", "642", "272", "666", "348",
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "" };
			// Each row is a fresh MyMap holding one "Time" entry; a count of 0 sends an empty
			// list.
			for (int i = 0; i < Integer.parseInt(numberofrecords); i++) {
				MyMap Maptest = new MyMap();
				Maptest.put("Time", value[i]);
				arr.add(Maptest);
			}

			intent.putExtra("map", arr);
			intent.putExtra("tXRMElectric", "12345");
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRVoltageCurrent")) {

			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRMEDay = (String) paramMap.get("XRMEDay");
			String timeinterval = (String) paramMap.get("timeinterval");
			String numberofrecords = (String) paramMap.get("numberofrecords");

			Log.d("----1", userid + mpointid + deviceid + XRMEDay + timeinterval + numberofrecords);
			// Paired by index with the tables added to values below: XRCVData gets valueA1,
			// XRAAData gets valueA2, XRAVData gets valueA3, and the B tables fill XRBAData,
			// XRBVData and XRCAData. Both sequences must keep the same order and length.
			String dataName[] = { "XRCVData", "XRAAData", "XRAVData", "XRBAData", "XRBVData", "XRCAData" };

			// 模拟后台数据,循环着取值，每组均有多条数据
			List values = new ArrayList();

			String valueA1[] = { "354", "552", "441", "823", "110", "168", "911", "552", "119", "442", "772", "666", "548" };

			String valueA2[] = { "304", "152", "221", "513", "156", "533", "112", "223", "335", "442", "555", "332", "443", };

			String valueA3[] = { "112", "220", "330", "452", "220", "320", "450", "228", "229", "335", "666", "511", "220" };

			String valueB1[] = { "354", "552", "441", "823", "110", "168", "911", "552", "119", "442", "772", "666", "548" };

			String valueB2[] = { "304", "152", "221", "513", "156", "533", "112", "223", "335", "442", "555", "332", "443", };

			String valueB3[] = { "112", "220", "330", "452", "220", "320", "450", "228", "229", "335", "666", "511", "220" };

			values.add(valueA1);
			values.add(valueA2);
			values.add(valueA3);
			values.add(valueB1);
			values.add(valueB2);
			values.add(valueB3);

			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			for (int j = 0; j < dataName.length; j++) {
				// 每次循环，重置arrsub
				ArrayList arrsub = new ArrayList();
				// The inner bound is the length of the series being copied, so series of different
				// lengths would each be sent whole.
				for (int i = 0; i < ((String[]) values.get(j)).length; i++) {
					MyMap Maptest = new MyMap();
					Maptest.put("Time", ((String[]) values.get(j))[i]);
					arrsub.add(Maptest);
				}
				// Each pass writes a different key, so all six series reach the receiver.
				intent.putExtra(dataName[j], arrsub);
			}

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRPowerFactor")) {
			Log.d("+++++++2", "ddddddddddd");
			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRMEDay = (String) paramMap.get("XRMEDay");
			String timeinterval = (String) paramMap.get("timeinterval");
			String numberofrecords = (String) paramMap.get("numberofrecords");

			Log.d("+++++++1", userid + mpointid + deviceid + XRMEDay + timeinterval + numberofrecords);

			// Index j of dataName names the list built from the j-th table added to values, so
			// valueB1 ends up under XRADData.
			String dataName[] = { "XRAAData", "XRABData", "XRACData", "XRADData" };

			// 模拟后台数据,循环着取值，每组均有多条数据
			List values = new ArrayList();

			String valueA1[] = { "567", "678", "988", "977", "786", "965", "864", "888", "999", "867", "678", "907", "766" };

			String valueA2[] = { "342", "140", "425", "325", "423", "32", "350", "330", "370", "320", "380", "320", "304" };

			String valueA3[] = { "220", "210", "225", "233", "221", "220", "112", "231", "370", "135", "233", "123", "223" };

			String valueB1[] = { "223", "334", "443", "221", "342", "234", "220", "212", "233", "332", "234", "123", "223" };

			values.add(valueA1);
			values.add(valueA2);
			values.add(valueA3);
			values.add(valueB1);

			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			for (int j = 0; j < dataName.length; j++) {
				// 每次循环，重置arrsub
				ArrayList arrsub = new ArrayList();
				for (int i = 0; i < ((String[]) values.get(j)).length; i++) {
					MyMap Maptest = new MyMap();
					Maptest.put("Time", ((String[]) values.get(j))[i]);
					arrsub.add(Maptest);
				}
				intent.putExtra(dataName[j], arrsub);
			}

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRPowerquality")) {

			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String numberofrecords = (String) paramMap.get("numberofrecords");
			String XRMEDay = (String) paramMap.get("XRMEDay");

			Log.d("+++++++1", userid + mpointid + deviceid + XRMEDay);

			String dataName[] = { "data" };

			MyMap Maptest1 = new MyMap();
			Maptest1.put("XRElectricHarmonicContent_A", "10");
			Maptest1.put("XRElectricHarmonicContent_A_time", "09:00");
			Maptest1.put("XRElectricHarmonicContent_B", "15");
			Maptest1.put("XRElectricHarmonicContent_B_time", "12:00");
			Maptest1.put("XRElectricHarmonicContent_C", "12");
			Maptest1.put("XRElectricHarmonicContent_C_time", "13:15");

			Maptest1.put("XRMaximumElectricHarmonic_A", "10");
			Maptest1.put("XRMaximumElectricHarmonic_A_time", "09:00");
			Maptest1.put("XRMaximumElectricHarmonic_B", "15");
			Maptest1.put("XRMaximumElectricHarmonic_B_time", "12:00");
			Maptest1.put("XRMaximumElectricHarmonic_C", "12");
			Maptest1.put("XRMaximumElectricHarmonic_C_time", "13:15");

			MyMap Maptest2 = new MyMap();
			Maptest2.put("XRElectricHarmonicContent_A", "10");
			Maptest2.put("XRElectricHarmonicContent_A_time", "09:00");
			Maptest2.put("XRElectricHarmonicContent_B", "15");
			Maptest2.put("XRElectricHarmonicContent_B_time", "12:00");
			Maptest2.put("XRElectricHarmonicContent_C", "12");
			Maptest2.put("XRElectricHarmonicContent_C_time", "13:15");

			Maptest2.put("XRMaximumElectricHarmonic_A", "10");
			Maptest2.put("XRMaximumElectricHarmonic_A_time", "09:00");
			Maptest2.put("XRMaximumElectricHarmonic_B", "15");
			Maptest2.put("XRMaximumElectricHarmonic_B_time", "12:00");
			Maptest2.put("XRMaximumElectricHarmonic_C", "12");
			Maptest2.put("XRMaximumElectricHarmonic_C_time", "13:15");

			MyMap Maptest3 = new MyMap();
			Maptest3.put("XRElectricHarmonicContent_A", "10");
			Maptest3.put("XRElectricHarmonicContent_A_time", "09:00");
			Maptest3.put("XRElectricHarmonicContent_B", "15");
			Maptest3.put("XRElectricHarmonicContent_B_time", "12:00");
			Maptest3.put("XRElectricHarmonicContent_C", "12");
			Maptest3.put("XRElectricHarmonicContent_C_time", "13:15");

			Maptest3.put("XRMaximumElectricHarmonic_A", "10");
			Maptest3.put("XRMaximumElectricHarmonic_A_time", "09:00");
			Maptest3.put("XRMaximumElectricHarmonic_B", "15");
			Maptest3.put("XRMaximumElectricHarmonic_B_time", "12:00");
			Maptest3.put("XRMaximumElectricHarmonic_C", "12");
			Maptest3.put("XRMaximumElectricHarmonic_C_time", "13:15");
			// dataName has one element, so this loop runs once; the same three row objects are
			// added to the list.
			for (int j = 0; j < dataName.length; j++) {
				// 每次循环，重置arrsub
				ArrayList arrsub = new ArrayList();

				arrsub.add(Maptest1);
				arrsub.add(Maptest2);
				arrsub.add(Maptest3);
				intent.putExtra(dataName[j], arrsub);
			}
			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRPowerConsumptionDetails")) {
			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRMEDay = (String) paramMap.get("XRMEDay");
			String XRCLICK = (String) paramMap.get("XRCLICK");
			String numberofrecords = (String) paramMap.get("numberofrecords");

			Log.d("+++++++1", userid + mpointid + deviceid + XRMEDay + XRCLICK + numberofrecords);

			String dataName[] = { "XRTYearelectricity", "XRTMonthelectricity", "XRTDayelectricity", "Dailymaximumpower", "Dailyminimumpower", "Dailyaveragepower" };

			List values = new ArrayList();
			String valueA1[] = { "45678", "98908", "22112" };
			String valueA2[] = { "431", "231", "124", "176", "863", "543", "321", "222", "333", "444", "555", "666" };
			String valueA3[] = { "31", "31", "24", "76", "63", "43", "21", "22", "33", "44", "55", "66", "31", "31", "24", "76", "63", "43", "21", "22", "33" };
			String valueA4[] = { "888", "666", "555", "777", "444", "999", "555", "666", "444", "777", "999", "688", "666", "665", "477", "644", "799", "555", "666", "544", "877" };
			String valueA5[] = { "88", "66", "55", "77", "44", "99", "55", "66", "44", "77", "99", "68", "66", "65", "47", "64", "79", "55", "66", "54", "87" };
			String valueA6[] = { "188", "266", "355", "177", "244", "199", "155", "266", "344", "177", "299", "168", "266", "100", "147", "64", "279", "155", "66", "254", "187" };
			values.add(valueA1);
			values.add(valueA2);
			values.add(valueA3);
			values.add(valueA4);
			values.add(valueA5);
			values.add(valueA6);

			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			// keystr picks the row key from the series index. Example: for j = 3 the rows go under
			// the extra "Dailymaximumpower" and look like {DMaxpower: "888"}, {DMaxpower: "666"}
			// and so on.
			for (int j = 0; j < dataName.length; j++) {
				// 每次循环，重置arrsub
				ArrayList arrsub = new ArrayList();
				String keystr = "";
				if (j == 0) {
					keystr = "Yearelectricity";
				} else if (j == 1) {
					keystr = "Monthelectricity";
				} else if (j == 2) {
					keystr = "Dayelectricity";
				} else if (j == 3) {
					keystr = "DMaxpower";
				} else if (j == 4) {
					keystr = "DMinpower";
				} else if (j == 5) {
					keystr = "Daverpower";
				}
				for (int i = 0; i < ((String[]) values.get(j)).length; i++) {
					MyMap Maptest = new MyMap();
					Maptest.put(keystr, ((String[]) values.get(j))[i]);
					arrsub.add(Maptest);
				}
				intent.putExtra(dataName[j], arrsub);
			}

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRTPowerDetail")) {
			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRCLICK = (String) paramMap.get("XRCLICK");

			Log.d("+++++++1", userid + mpointid + deviceid + XRCLICK);

			String dataName[] = { "data", "Dailymaximumpower", "Dailyaveragepower", "XRSData", "XRAAData", "XRABData", "XRACData", "Dailyminimumpower" };

			// 模拟后台数据,循环着取值，每组均有多条数据
			List values = new ArrayList();

			// Alternates a value with the entry stored under Maximumdemand_time, so it must keep
			// an even length. Some values are empty strings while their companions are not.
			String value1[] = { "98762.12", "1438737627978", "98762.123", "1438837627978", "98762.211", "1438937627978", "98762.2211", "1439037627978", "98762.121", "1439137627978", "98762.123", "1428537627978", "", "1439337627978", "", "1439437627978", "98762.21", "1429537627978", "98762.123", "1439637627978" };
			String value2[] = { "787", "789", "789", "755", "", "234", "965", "358", "424", "467", "567", "", "321", "121", "222", "333", "444", "455", "777", "888" };
			String value3[] = { "", "234", "223", "", "132", "122", "124", "344", "332", "222", "233", "211", "200", "100", "112", "111", "113", "114", "155", "167", "" };

			String value4[] = { "", "678", "988", "977", "786", "965", "864", "", "999", "867", "678", "907", "" };
			String value5[] = { "", "140", "123", "12", "123", "", "350", "330", "370", "320", "380", "320", "" };
			String value6[] = { "220", "", "225", "123", "23", "121", "112", "", "370", "233", "123", "135", "" };
			String value7[] = { "", "334", "443", "221", "342", "", "220", "212", "233", "332", "234", "123", "" };

			String value8[] = { "787", "789", "789", "755", "234", "965", "358", "424", "467", "567", "666", "321", "121", "222", "333", "444", "455", "777", "888" };

			values.add(value1);
			values.add(value2);
			values.add(value3);
			values.add(value4);
			values.add(value5);
			values.add(value6);
			values.add(value7);
			values.add(value8);

			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			for (int j = 0; j < dataName.length; j++) {
				// 每次循环，重置arrsub
				ArrayList arrsub = new ArrayList();
				String keystr = "";
				String keystrtime = "";
				if (j == 0) {
					keystr = "Maximumdemand";
					keystrtime = "Maximumdemand_time";
				} else if (j == 1) {
					keystr = "DMaxpower";
				} else if (j == 2) {
					keystr = "Daverpower";
				} else if (j == 3) {
					keystr = "Time";
				} else if (j == 4) {
					keystr = "Time";
				} else if (j == 5) {
					keystr = "Time";
				} else if (j == 6) {
					keystr = "Time";
				} else if (j == 7) {
					keystr = "DMinpower";
				}
				// For series 0 the body advances i a second time, so with the loop's own step each
				// pass consumes two entries. Example: the first pass stores "98762.12" and
				// "1438737627978" in one row, and value1's 20 entries give 10 rows.
				for (int i = 0; i < ((String[]) values.get(j)).length; i++) {
					MyMap Maptest = new MyMap();
					if (j == 0) {
						// 数值与时间交替存放
						Maptest.put(keystr, ((String[]) values.get(j))[i]);
						i++;
						Maptest.put(keystrtime, ((String[]) values.get(j))[i]);
					} else {
						Maptest.put(keystr, ((String[]) values.get(j))[i]);
					}

					arrsub.add(Maptest);
				}
				intent.putExtra(dataName[j], arrsub);
			}

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRConsDemand")) {

			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRCLICK = (String) paramMap.get("XRCLICK");

			Log.d("+++++++1", userid + mpointid + deviceid + XRCLICK);

			String dataName[] = { "DetectPoints", "MaxSupply", "Time", };

			// 模拟后台数据,循环着取值，每组均有多条数据
			List values = new ArrayList();

			String value1[] = { "示例市星光商城", "示例市星光商城", "示例市", "星光", "商城", "测试点", "测试点2", "测试点三", "测试点四", "测试点无" };
			String value2[] = { "100", "", "", "400", "", "600", "700", "800", "900", "1000" };
			String value3[] = { "1438737627978", "", "", "1439037627978", "1439137627978", "1428537627978", "1439337627978", "1439437627978", "1429537627978", "1439637627978" };

			values.add(value1);
			values.add(value2);
			values.add(value3);

			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			for (int j = 0; j < dataName.length; j++) {
				// 每次循环，重置arrsub
				ArrayList arrsub = new ArrayList();
				// The row key always equals the extra name dataName[j], so each extra holds rows
				// such as {MaxSupply: "100"}.
				String keystr = "";
				if (j == 0) {
					keystr = "DetectPoints";
				} else if (j == 1) {
					keystr = "MaxSupply";
				} else if (j == 2) {
					keystr = "Time";
				}
				for (int i = 0; i < ((String[]) values.get(j)).length; i++) {
					MyMap Maptest = new MyMap();
					Maptest.put(keystr, ((String[]) values.get(j))[i]);
					arrsub.add(Maptest);
				}
				intent.putExtra(dataName[j], arrsub);
			}

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRTVoltageCurrentFig")) {
			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRCLICK = (String) paramMap.get("XRCLICK");

			Log.d("zy_1", userid + mpointid + deviceid + XRCLICK);
			List values = new ArrayList();

			String dataName[] = { "XRAVData", "XRAAData", "XRBVData", "XRBAData", "XRCVData", "XRCAData", "XRCountAdata", "XRCountVdata" };

			String valueA1[] = { "210", "212", "208", "235", "240", "214", "206", "223", "220", "208", "235", "220", "222" };
			String valueA2[] = { "47", "50", "55", "78", "60", "53", "48", "57", "70", "63", "54", "48", "72" };
			String valueB1[] = { "240", "232", "218", "215", "210", "224", "236", "243", "210", "238", "215", "210", "232" };
			String valueB2[] = { "67", "55", "50", "58", "40", "63", "78", "67", "40", "53", "64", "78", "42" };
			String valueC1[] = { "220", "222", "238", "215", "220", "224", "226", "253", "200", "228", "245", "200", "242" };
			String valueC2[] = { "27", "10", "35", "58", "30", "83", "28", "47", "30", "83", "24", "18", "52" };

			values.add(valueA1);
			values.add(valueA2);
			values.add(valueB1);
			values.add(valueB2);
			values.add(valueC1);
			values.add(valueC2);

			// dataName.length - 2 gives 6 passes, one per table in values. The inner bound is
			// valueA1.length, 13, so every table in values must hold at least 13 entries.
			for (int i = 0; i < dataName.length - 2; i++) {
				ArrayList arrsub = new ArrayList();
				for (int j = 0; j < valueA1.length; j++) {
					MyMap mapVA = new MyMap();
					mapVA.put("Time", (((String[]) values.get(i))[j]));
					arrsub.add(mapVA);
				}
				intent.putExtra(dataName[i], arrsub);
			}

			// 为采集过程统计的返回参数列表
			List values_A = new ArrayList();
			List values_V = new ArrayList();

			// Row keys for the summary lists. key_A[j] pairs with entry j of a table in values_A,
			// and key_V[j] with entry j of a table in values_V, so key and table lengths must
			// match (4 and 10).
			String key_A[] = { "Aupptime", "Auptime", "AMaxvalue", "AMaxvalue_time" };
			String key_V[] = { "Vupptime", "Vdowndtime", "Vuptime", "Vdowntime", "Vqualifiedtime", "VMaxvalue", "VMaxvalue_time", "VMinvalue", "VMinvalue_time", "Vavarage" };

			String valueA3[] = { "1210", "1220", "125.123", "1438238627978" };
			String valueA4[] = { "1411", "1000", "1440", "1300", "2000", "125.127", "1438538627978", "200", "1438538627978", "1030" };
			String valueB3[] = { "1310", "1320", "125.153", "1638238627978" };
			String valueB4[] = { "1411", "1000", "1440", "1300", "2000", "125.127", "1438538627978", "200", "1438538627978", "1030" };
			String valueC3[] = { "1260", "1260", "125.783", "1655522627978" };
			String valueC4[] = { "1411", "1000", "1440", "1300", "2000", "125.127", "1438538627978", "200", "1438538627978", "1030" };

			values_A.add(valueA3);
			values_V.add(valueA4);
			values_A.add(valueB3);
			values_V.add(valueB4);
			values_A.add(valueC3);
			values_V.add(valueC4);

			// dataName.length - 6 gives 2 passes, reading the first two tables of values_A, and
			// each pass stores its list under the same extra name dataName[6]; a later putExtra
			// with the same key replaces the earlier value. A row looks like {Aupptime: "1210"}.
			for (int a = 0; a < dataName.length - 6; a++) {
				ArrayList arrA = new ArrayList();

				for (int j = 0; j < key_A.length; j++) {
					MyMap mapA = new MyMap();
					mapA.put(key_A[j], (((String[]) values_A.get(a))[j]));
					arrA.add(mapA);
				}
				intent.putExtra(dataName[6], arrA);
			}

			// Same pattern for voltage: 2 passes over values_V, each building a list of ten
			// single-key rows such as {Vupptime: "1411"} stored under dataName[7].
			for (int v = 0; v < dataName.length - 6; v++) {
				ArrayList arrV = new ArrayList();

				for (int j = 0; j < key_V.length; j++) {
					MyMap mapV = new MyMap();
					mapV.put(key_V[j], (((String[]) values_V.get(v))[j]));
					arrV.add(mapV);
				}
				intent.putExtra(dataName[7], arrV);
			}

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRTPowerFactorDetails")) {
			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRCLICK = (String) paramMap.get("XRCLICK");

			String dataName[] = { "XRSData", "XRAAData", "XRABData", "XRACData", "data" };

			// 模拟后台数据,循环着取值，每组均有多条数据

			List values = new ArrayList();

			String value_A[] = { "0.201", "0.275", "0.152", "0.145", "0.165", "0.252", "0.255", "0.331", "0.128", "0.252", "0.156", "0.252", "0.156" };
			String value_B[] = { "0.333", "0.222", "0.111", "0.225", "0.665", "0.252", "0.135", "0.261", "0.448", "0.152", "0.186", "0.152", "0.186" };
			String value_C[] = { "0.276", "0.175", "0.222", "0.215", "0.565", "0.222", "0.425", "0.111", "0.228", "0.412", "0.286", "0.412", "0.286" };
			String value_TOTAL[] = { "0.726", "0.975", "0.722", "0815", "0.665", "0.772", "0.825", "0.911", "0.698", "0.902", "0.886", "0.902", "0.886" };
			// value_TOTAL is added first so that it pairs with dataName[0].
			values.add(value_TOTAL);
			values.add(value_A);
			values.add(value_B);
			values.add(value_C);

			String values_data[] = { "1440", "1440", "1440" };

			// dataName.length - 1 gives 4 passes and stops before "data", which is filled from
			// values_data below. The inner bound value_A.length, 13, applies to all four tables.
			for (int i = 0; i < dataName.length - 1; i++) {
				ArrayList arrsub = new ArrayList();
				for (int j = 0; j < value_A.length; j++) {
					MyMap mapVA = new MyMap();
					mapVA.put("Time", (((String[]) values.get(i))[j]));
					arrsub.add(mapVA);
				}
				intent.putExtra(dataName[i], arrsub);
			}

			ArrayList arr = new ArrayList();

			// Three rows, each {section1: "1440"}.
			for (int j = 0; j < values_data.length; j++) {
				MyMap mapdata = new MyMap();
				mapdata.put("section1", values_data[j]);
				arr.add(mapdata);
			}

			intent.putExtra("data", arr);

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTPowerQualityDetails")) {
			String userid = (String) paramMap.get("userid");
			String mpointid = (String) paramMap.get("mpointid");
			String deviceid = (String) paramMap.get("deviceid");
			String XRCLICK = (String) paramMap.get("XRCLICK");

			// data数据
			ArrayList arr_data = new ArrayList();
			MyMap map = new MyMap();

			map.put("XRElectricHarmonicContent_A", "12");
			map.put("XRElectricHarmonicContent_A_time", "1439616416978");
			map.put("XRElectricHarmonicContent_B", "13");
			map.put("XRElectricHarmonicContent_B_time", "1439620016978");
			map.put("XRElectricHarmonicContent_C", "20");
			map.put("XRElectricHarmonicContent_C_time", "1439623616978");

			map.put("XRMaximumElectricHarmonic_A", "45");
			map.put("XRMaximumElectricHarmonic_A_time", "1439627216978");
			map.put("XRMaximumElectricHarmonic_B", "33");
			map.put("XRMaximumElectricHarmonic_B_time", "1439616416978");
			map.put("XRMaximumElectricHarmonic_C", "22");
			map.put("XRMaximumElectricHarmonic_C_time", "1439630816978");

			arr_data.add(map);
			
			//VoltageCount和ElectricityCount填充数据
			ArrayList arr_VoltageCount = new ArrayList();
			ArrayList arr_ElectricityCount = new ArrayList();

			ArrayList arr_maximum_V = new ArrayList();
			ArrayList arr_maximum_Vtime = new ArrayList();
			ArrayList arr_maximum_A = new ArrayList();
			ArrayList arr_maximum_Atime = new ArrayList();

			String valueA1[] = { "44", "55", "66", "77", "88", "33", "44", "77", "55", "22", "66", "77", "33", "44", "55", "66", "77", "44", "55" };
			String valueA2[] = { "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978",
					"1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978" };
			String valueA3[] = { "11", "12", "21", "33", "18", "19", "20", "15", "33", "26", "18", "55", "23", "14", "24", "36", "42", "19", "27" };
			String valueA4[] = { "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978",
					"1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978" };

			String valueB1[] = { "44", "77", "55", "22", "33", "66", "77", "44", "55", "66", "66", "77", "33", "44", "55", "44", "55", "66", "77" };
			String valueB2[] = { "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978",
					"1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978" };
			String valueB3[] = { "11", "12", "21", "33", "18", "19", "20", "15", "33", "26", "18", "55", "23", "14", "24", "36", "42", "19", "27" };
			String valueB4[] = { "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978",
					"1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978" };

			// C
			String valueC1[] = { "44", "77", "33", "44", "55", "66", "77", "44", "55", "66", "77", "88", "33", "44", "77", "55", "22", "66", "55" };
			String valueC2[] = { "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978",
					"1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978" };
			String valueC3[] = { "11", "12", "21", "33", "18", "19", "20", "15", "33", "26", "18", "55", "23", "14", "24", "36", "42", "19", "27" };
			String valueC4[] = { "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978",
					"1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978", "1439602016978" };

			// The four lists keep phase order A, B, C, so index i in each refers to the same phase
			// and to maps_V[i] or maps_A[i].
			arr_maximum_V.add(valueA1);
			arr_maximum_V.add(valueB1);
			arr_maximum_V.add(valueC1);
			arr_maximum_Vtime.add(valueA2);
			arr_maximum_Vtime.add(valueB2);
			arr_maximum_Vtime.add(valueC2);
			arr_maximum_A.add(valueA3);
			arr_maximum_A.add(valueB3);
			arr_maximum_A.add(valueC3);
			arr_maximum_Atime.add(valueA4);
			arr_maximum_Atime.add(valueB4);
			arr_maximum_Atime.add(valueC4);

			MyMap map_maximum_A_V = new MyMap();
			MyMap map_maximum_B_V = new MyMap();
			MyMap map_maximum_C_V = new MyMap();
			// The array holds references to the named maps, so entries written through maps_V[i]
			// below show up in the named maps that are added to the reply lists at the end.
			MyMap[] maps_V = new MyMap[] { map_maximum_A_V, map_maximum_B_V, map_maximum_C_V };

			MyMap map_maximum_A_A = new MyMap();
			MyMap map_maximum_B_A = new MyMap();
			MyMap map_maximum_C_A = new MyMap();
			MyMap[] maps_A = new MyMap[] { map_maximum_A_A, map_maximum_B_A, map_maximum_C_A };

			// Voltage maps take entries 0 to 2 and current maps take entries 3 to 5. Example:
			// map_maximum_B_V gets "980", and map_maximum_B_A gets "1700" through the i + 3
			// offset.
			String Totaldis_times[] = { "1140", "980", "780", "1300", "1700", "1400" };

			// VA,VB,VC三项循环
			for (int i = 0; i < arr_maximum_V.size(); i++) {
				ArrayList arr_temp = new ArrayList();
				for (int j = 0; j < ((String[]) arr_maximum_V.get(i)).length; j++) {
					MyMap map_maximum_V = new MyMap();
					map_maximum_V.put("value", ((String[]) arr_maximum_V.get(i))[j]);
					arr_temp.add(map_maximum_V);
				}
				maps_V[i].put("Totaldis_time", Totaldis_times[i]);
				maps_V[i].put("maximum", arr_temp);
				Log.e("zy_09091", maps_V[i].toString());
			}

			// VA,VB,VC三项时间循环
			for (int i = 0; i < arr_maximum_Vtime.size(); i++) {
				ArrayList arr_temp = new ArrayList();
				for (int j = 0; j < ((String[]) arr_maximum_Vtime.get(i)).length; j++) {
					MyMap map_maximum_time_V = new MyMap();
					map_maximum_time_V.put("time", ((String[]) arr_maximum_Vtime.get(i))[j]);
					arr_temp.add(map_maximum_time_V);
				}
				maps_V[i].put("maximum_time", arr_temp);
				Log.e("zy_09092", maps_V[i].toString());
			}
			// AA,AB,AC三项循环
			for (int i = 0; i < arr_maximum_A.size(); i++) {
				ArrayList arr_temp = new ArrayList();
				for (int j = 0; j < ((String[]) arr_maximum_A.get(i)).length; j++) {
					MyMap map_maximum_A = new MyMap();
					map_maximum_A.put("value", ((String[]) arr_maximum_A.get(i))[j]);
					arr_temp.add(map_maximum_A);
				}
				maps_A[i].put("Totaldis_time", Totaldis_times[i + 3]);
				maps_A[i].put("maximum", arr_temp);
				Log.e("zy_09093", maps_A[i].toString());
			}
			// AA,AB,AC三项时间循环
			for (int i = 0; i < arr_maximum_Atime.size(); i++) {
				ArrayList arr_temp = new ArrayList();
				for (int j = 0; j < ((String[]) arr_maximum_Atime.get(i)).length; j++) {
					MyMap map_maximum_time_A = new MyMap();
					map_maximum_time_A.put("time", ((String[]) arr_maximum_Atime.get(i))[j]);
					arr_temp.add(map_maximum_time_A);
				}
				maps_A[i].put("maximum_time", arr_temp);
				Log.e("zy_09094", maps_A[i].toString());
			}

			// The maps are added after all four loops have filled them; ArrayList keeps the A, B,
			// C insertion order.
			arr_VoltageCount.add(map_maximum_A_V);
			arr_VoltageCount.add(map_maximum_B_V);
			arr_VoltageCount.add(map_maximum_C_V);
			arr_ElectricityCount.add(map_maximum_A_A);
			arr_ElectricityCount.add(map_maximum_B_A);
			arr_ElectricityCount.add(map_maximum_C_A);

			intent.putExtra("data", arr_data);
			intent.putExtra("VoltageCount", arr_VoltageCount);
			intent.putExtra("ElectricityCount", arr_ElectricityCount);
			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRTPasswordchange")) {
			String userid = (String) paramMap.get("userid");
			String orpassword = (String) paramMap.get("orpassword");
			String changepass = (String) paramMap.get("changepass");
			intent.putExtra("error-msg", "修改密码失败请重试");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRLogin_phone")) {
			intent.putExtra("result", "400-555-0100");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTAbnormalelectricity")) {
			ArrayList arr_exception = new ArrayList();
			MyMap map1 = new MyMap();

			map1.put("eventid", "4");
			map1.put("isready", "1");
			map1.put("mpointname", "用电设备8");
			map1.put("Exceptionname", "电压越界");
			map1.put("Exception_time", "1440213776000");
			map1.put("Exceptiondetails",
					"使用Vista或Win7操作系统的用户在不断增加，用Win7旗舰版开发测试程序程");

			MyMap map2 = new MyMap();
			map2.put("eventid", "2");
			map2.put("isready", "1");
			map2.put("mpointname", "用电设备7");
			map2.put("Exceptionname", "电压越界");
			map2.put("Exception_time", "1440213776000");
			map2.put("Exceptiondetails",
					"使用Vista或Win7操作系统的用户在不断增加，用Win7旗舰版开发测试程序程序人员也与日俱增，Win7下测试程序时，如果程序出 错，IIS7会提示HTTP Error 500 - Internal Server Error (500 - 内部服务器错误) 的简单错误信息。这些简单信息对应用户来说比较友好，但是却使开发测试人员不清楚具体明确的错误信息。该如何让Win7下显示详细的错误信息呢？可以通过 配置IIS7 以输出详细错误信息");

			MyMap map3 = new MyMap();
			map3.put("eventid", "1");
			map3.put("isready", "0");
			map3.put("mpointname", "用电设备6");
			map3.put("Exceptionname", "电压越界");
			map3.put("Exception_time", "180213776000");
			map3.put("Exceptiondetails",
					"使用Vista或Win7操作系统的用户在不断增加，用Win7旗舰版开发测试程序程序人员也与日俱增，Win7下测试程序时，如果程序出 错，IIS7会提示HTTP Error 500 - Internal Server Error (500 - 内部服务器错误) 的简单错误信息。这些简单信息对应用户来说比较友好，但是却使开发测试人员不清楚具体明确的错误信息。该如何让Win7下显示详细的错误信息呢？可以通过 配置IIS7 以输出详细错误信息");

			MyMap map4 = new MyMap();
			map4.put("eventid", "5");
			map4.put("isready", "1");
			map4.put("mpointname", "用电设备6");
			map4.put("Exceptionname", "电压越界");
			map4.put("Exception_time", "180213776000");
			map4.put("Exceptiondetails",
					"使用Vista或Win7操作系统的用户在不断增加，用Win7旗舰版开发测试程序程序人员也与日俱增，Win7下测试程序时，如果程序出 错，IIS7会提示HTTP Error 500 - Internal Server Error (500 - 内部服务器错误) 的简单错误信息。这些简单信息对应用户来说比较友好，但是却使开发测试人员不清楚具体明确的错误信息。该如何让Win7下显示详细的错误信息呢？可以通过 配置IIS7 以输出详细错误信息");

			MyMap map5 = new MyMap();
			map5.put("eventid", "3");
			map5.put("isready", "0");
			map5.put("mpointname", "用电设备6");
			map5.put("Exceptionname", "电压越界");
			map5.put("Exception_time", "180213776000");
			map5.put("Exceptiondetails",
					"使用Vista或Win7操作系统的用户在不断增加，用Win7旗舰版开发测试程序程序人员也与日俱增，Win7下测试程序时，如果程序出 错，IIS7会提示HTTP Error 500 - Internal Server Error (500 - 内部服务器错误) 的简单错误信息。这些简单信息对应用户来说比较友好，但是却使开发测试人员不清楚具体明确的错误信息。该如何让Win7下显示详细的错误信息呢？可以通过 配置IIS7 以输出详细错误信息");

			arr_exception.add(map1);
			arr_exception.add(map2);
			arr_exception.add(map3);
			arr_exception.add(map4);
			arr_exception.add(map5);

			intent.putExtra("XRTException", arr_exception);
			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("XRTSelectMyattention")) {
			String userid = (String) paramMap.get("userid");
			// The cast throws ClassCastException if the entry is not an ArrayList, and toString
			// below throws NullPointerException if the map has no "MyAttentionChange" entry; the
			// change is only logged.
			ArrayList arr = (ArrayList) paramMap.get("MyAttentionChange");
			Log.e("zy_0901", arr.toString());
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTAbnormalelectricity_select")) {
			// Reads the event id and acknowledges with result "YES" only.
			String eventid = (String) paramMap.get("eventid");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTAbnormalnum")) {
			// A fixed count, independent of the rows sent for XRTAbnormalelectricity.
			intent.putExtra("Abnormalnum", "5");
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTSystemsettings")) {
			// Reports both sync switches as "1". The history switch goes out under the key
			// "synhistordata", while the _select request reads its input under "synhistorydata".
			intent.putExtra("synnowdata", "1");
			intent.putExtra("synhistordata", "1");
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTSystemsettings_select")) {
			if (paramMap.containsKey("synnowdata")) {
				// int plus String is string concatenation, so the log line is the tag digit
				// followed by the value. Example: synnowdata "0" logs "10".
				Log.i("zy_0902", 1 + (String) paramMap.get("synnowdata"));
			}
			if (paramMap.containsKey("synhistorydata")) {
				Log.i("zy_0902", 2 + (String) paramMap.get("synhistorydata"));
			}
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRFSumList")) {
			// Builds the summary page from host device info, host values, 31 daily, 12 monthly and
			// two 96-point series of random numbers, and a sub-device list. The values list holds
			// 18 tables: indexes 0 to 5 match the first six dataName entries, and indexes 6 to 17
			// are the four device tables repeated three times.
			String timeinterval = (String) paramMap.get("timeinterval");
			String dataName[] = { "Hostdeviceinfo", "HostValue", "HDayelectricity", "HMonthelectricity", "HYesterdayPower", "HCurrentPower", "subdevice" };

			List values = new ArrayList();
			String value1[] = { "1", "XLD", "设备1", "1", "1", "设备1" };
			String value2[] = { "6765", "16757", "88888" };
			String value3[] = new String[31];
			for (int i = 0; i < 31; i++) {
				Random rand = new Random();
				int randNum1 = rand.nextInt(1000);
				// rand.nextInt(1000) gives 0 to 999, and adding 100 then taking % 100 keeps the
				// last two digits, so entries run from 0 to 990 in steps of 10. Example: 457
				// becomes 557, then 57, then "570".
				String mrandstr = String.valueOf((randNum1 + 100) % 100 * 10);
				value3[i] = mrandstr;
			}
			String value4[] = new String[12];
			for (int i = 0; i < 12; i++) {
				Random rand = new Random();
				int randNum1 = rand.nextInt(1000);
				// Adding 100 and taking % 1000 maps 0..899 to 100..999 and 900..999 to 0..99, so
				// entries run from 0 to 99900 in steps of 100. Example: 950 becomes 1050, then 50,
				// then "5000".
				String mrandstr = String.valueOf((randNum1 + 100) % 1000 * 100);
				value4[i] = mrandstr;
			}
			String value5[] = new String[96];
			for (int i = 0; i < 96; i++) {
				Random rand = new Random();
				int randNum1 = rand.nextInt(1000);
				// Same mapping scaled by 10, giving 0 to 9990 in steps of 10. Example: 123 becomes
				// 223, then "2230".
				String mrandstr = String.valueOf((randNum1 + 100) % 1000 * 10);
				value5[i] = mrandstr;
			}

			String value6[] = new String[96];
			for (int i = 0; i < 96; i++) {
				Random rand = new Random();
				int randNum1 = rand.nextInt(1000);
				// Second 96-entry series, built the same way as the one above.
				String mrandstr = String.valueOf((randNum1 + 100) % 1000 * 10);
				value6[i] = mrandstr;
			}

			// Seventeen entries are read by position into the keys username through Celectirc.
			// Entry 7 is skipped because that slot gets a fixed one-row list instead, so
			// powervalue comes from entry 8, for example "3435.25".
			String value7[] = { "1", "XLD", "设备1", "1", "1", "设备1", "1", "Maxdemand", "3435.25", "645.25", "555.25", "685.25", "125.25", "315.25", "685.25", "615.25", "685.25", };
			String value8[] = { "1", "XLD", "设备2", "1", "1", "设备2", "0", "Maxdemand", "3435.25", "645.25", "555.25", "685.25", "125.25", "315.25", "685.25", "615.25", "685.25", };
			String value9[] = { "1", "XLD", "设备3", "1", "1", "设备3", "0", "Maxdemand", "3435.25", "645.25", "555.25", "685.25", "125.25", "315.25", "685.25", "615.25", "685.25", };
			String value10[] = { "1", "XLD", "设备4", "1", "1", "设备4", "0", "Maxdemand", "3835.25", "665.25", "555.25", "685.25", "125.25", "315.25", "685.25", "685.25", "685.25", };

			values.add(value1);
			values.add(value2);
			values.add(value3);
			values.add(value4);
			values.add(value5);
			values.add(value6);
			values.add(value7);
			values.add(value8);
			values.add(value9);
			values.add(value10);
			values.add(value7);
			values.add(value8);
			values.add(value9);
			values.add(value10);
			values.add(value7);
			values.add(value8);
			values.add(value9);
			values.add(value10);

			ArrayList arr = new ArrayList();
			MyMap map = new MyMap();

			// One pass per dataName entry. How the inner loop walks a table depends on j, and the
			// code moves i inside the body, so the number of passes does not equal the table
			// length.
			for (int j = 0; j < dataName.length; j++) {
				ArrayList arr1 = new ArrayList();
				ArrayList arrsub = null;
				ArrayList arrmax = null;
				String keystr1 = "";
				String keystr2 = "";
				String keystr3 = "";
				String keystr4 = "";
				String keystr5 = "";
				String keystr6 = "";
				String keystr7 = "";
				String keystr8 = "";
				String keystr9 = "";
				String keystr10 = "";
				String keystr11 = "";
				String keystr12 = "";
				String keystr13 = "";
				String keystr14 = "";
				String keystr15 = "";
				String keystr16 = "";
				String keystr17 = "";
				// keystr1 to keystr17 name the row fields for the current j: j 0 uses six host
				// fields, j 1 to 5 use a single "Value" field, and j 6 uses all seventeen device
				// fields.
				if (j == 0) {
					keystr1 = "username";
					keystr2 = "userid";
					keystr3 = "devicename";
					keystr4 = "deviceid";
					keystr5 = "mpointid";
					keystr6 = "mpointname";

				} else if (j == 1) {
					keystr1 = "Value";
				} else if (j == 2) {
					keystr1 = "Value";
				} else if (j == 3) {
					keystr1 = "Value";
				} else if (j == 4) {
					keystr1 = "Value";
				} else if (j == 5) {
					keystr1 = "Value";
				} else {
					keystr1 = "username";
					keystr2 = "userid";
					keystr3 = "devicename";
					keystr4 = "deviceid";
					keystr5 = "mpointid";
					keystr6 = "mpointname";
					keystr7 = "identifier";
					keystr8 = "Maxdemand";
					keystr9 = "powervalue";
					keystr10 = "powerfactor";
					keystr11 = "power";
					keystr12 = "Avoltage";
					keystr13 = "Bvoltage";
					keystr14 = "Cvoltage";
					keystr15 = "Aelectirc";
					keystr16 = "Belectirc";
					keystr17 = "Celectirc";
				}
				for (int i = 0; i < ((String[]) values.get(j)).length; i++) {

					MyMap Maptest = new MyMap();

					// For j 0, one row consumes all six entries of value1 by stepping i inside the
					// body. i ends at 5, the loop step makes it 6, and the loop stops after that
					// single row.
					if (j == 0) {
						Maptest.put(keystr1, ((String[]) values.get(j))[i]);
						i++;
						Maptest.put(keystr2, ((String[]) values.get(j))[i]);
						i++;
						Maptest.put(keystr3, ((String[]) values.get(j))[i]);
						i++;
						Maptest.put(keystr4, ((String[]) values.get(j))[i]);
						i++;
						Maptest.put(keystr5, ((String[]) values.get(j))[i]);
						i++;
						Maptest.put(keystr6, ((String[]) values.get(j))[i]);

					} else if (j == 1 || j == 2 || j == 3 || j == 4 || j == 5) {
						// j 1 to 5 give one {Value: entry} row per table entry, for example 31
						// rows for the daily series.
						Maptest.put(keystr1, ((String[]) values.get(j))[i]);
					} else {
						// 子设备列表，每个子设备占一行数据，共12个
						arrsub = new ArrayList();
						// mm walks values indexes 6 to 17, one device row each. i is reset to 0
						// and advanced field by field, ending at 16. Back in the outer loop its
						// step makes i 17, the length of values.get(6), so this whole block runs
						// once for j 6.
						for (int mm = 0; mm < 12; mm++) {

							Maptest = new MyMap();
							i = 0;
							Maptest.put(keystr1, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr2, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr3, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr4, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr5, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr6, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr7, ((String[]) values.get(j + mm))[i]);
							i++;

							// Maxdemand holds a list with one fixed {Value, Time} row; the i++
							// after it skips the placeholder string at entry 7.
							arrmax = new ArrayList<>();
							MyMap Mmaxvalue = new MyMap();
							Mmaxvalue.put("Value", "633.25");
							Mmaxvalue.put("Time", "1423906850978");
							arrmax.add(Mmaxvalue);
							Maptest.put(keystr8, arrmax);
							i++;
							Maptest.put(keystr9, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr10, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr11, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr12, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr13, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr14, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr15, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr16, ((String[]) values.get(j + mm))[i]);
							i++;
							Maptest.put(keystr17, ((String[]) values.get(j + mm))[i]);

							arrsub.add(Maptest);

						}
					}

					// For j below 6, rows collect one at a time; for j 6 the list is replaced by
					// the twelve device rows just built.
					if (j < 6) {
						arr1.add(Maptest);
					} else {
						arr1 = arrsub;
					}

				}

				// The host row goes out under "Hostdeviceinfo", and the device list for the last
				// index, 6, goes out under "subdevice".
				intent.putExtra(dataName[j], arr1);
			}

			intent.putExtra("error-msg", "");
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);

		} else if (requestID.equals("test")) {
			// Each toString throws NullPointerException if its entry is absent. The "request-type"
			// entry is "test" here, since handleTheRequest routes only that type to this method.
			Log.e("testtestupdata", paramMap.get("xl-name").toString());
			Log.e("testtestupdata", paramMap.get("request-type").toString());
			Log.e("testtestupdata", paramMap.get("testname").toString());
			intent.putExtra("resulCodeStr", "22");
			intent.putExtra("f", "dafafsfsdfsfdsf");
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the worker thread started by commonRequest. It builds one reply Intent up front,
	 * lets the login and test request types exit early, and then picks a handler by the "XRPageID"
	 * entry. Manager branches receive only paramMap; the Intent built here is broadcast only by
	 * the branches that answer directly.
	 */
	private void handleTheRequest(HashMap<String, Object> paramMap) {
		String requestType = (String) paramMap.get("request-type");
		HashMap map = (HashMap) paramMap.get("data");

		String requestID;
		Intent intent = new Intent(XLViewCommonNotification);
		// Carries the request map back under "parameter" so receivers can match each reply to its
		// request.
		intent.putExtra("parameter", paramMap);
		// Default Boolean result. Most branches that reply here overwrite it with the String
		// "YES"; XRLogin_phone replaces it with a number string, and XRBar leaves it as Boolean
		// true.
		intent.putExtra("result", true);
		// The login and test pages name their request by request-type and carry no XRPageID.
		if ("login".equals(requestType)) {
			// Login goes to LoginManager without the reply Intent built above. It returns before
			// the XRPageID lookup and the mpoint-list download below.
			LoginManager.getInstance().processForLogin(paramMap);
			return;
		} else if ("test".equals(requestType)) {
			xrHandleRequest(paramMap, intent, requestType);
			return;
		}
		// Every other request must carry a String "XRPageID". When it is missing, requestID is
		// null and the first equals call below throws NullPointerException, after
		// beginDownloadMpointList has already run.
		requestID = (String) paramMap.get("XRPageID");
		Log.e("loadData", requestID + "------start");
		// Runs for every page request before dispatch, including simple ones like XRBar, and
		// before the page's own handler.
		AutoTimerTaskManager.getInstance().beginDownloadMpointList(paramMap);

		// An ID that matches none of these branches gets no reply here, only the start and finish
		// log lines.
		if (requestID.equals("XRLogin")) {
			AuthorizeManager.getInstance().loginMainStation(paramMap);
		} else if (requestID.equals("XRHome") || requestID.equals("XRTSortingmethod")) {
			XLMPointListManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRElectricQuantity")) {
			XLQualityElecManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRPower")) {
			XLPowerManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRVoltageCurrent")) {
			XLVoltCurManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRPowerFactor")) {
			XLPowerFactorManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRPowerquality")) {
			XLEnergyQualityManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRTPowerDetail")) {
			XLThreePowerManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XREmpty")) {
			// Clears the current user's cached data through CacheManager with the whole request
			// map.
			CacheManager.getInstance().removeCurrentUserData(paramMap);
		} else if (requestID.equals("XRUpdate")) {
			NewDownloadDataManager.getInstance().downloadData(paramMap);
		} else if (requestID.equals("XRBar")) {
			// Answers directly with the current loading percentage from NewDownloadDataManager,
			// converted to text.
			intent.putExtra("XRRate", String.valueOf(NewDownloadDataManager.getInstance().getLoadingPercent()));
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRPowerConsumptionDetails")) {
			XLThreeQualityElecManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRTVoltageCurrentFig")) {
			XLThreeVoltCurManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRTPowerFactorDetails")) {
			XLThreePowerFactorManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRTPowerQualityDetails")) {
			XLThreeEnergyQualityManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRLogin_phone")) {
			// Replies directly with a fixed number string under "result".
			intent.putExtra("result", "4005550123");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRFSumList")) {
			XLUserTotalManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRLogin_phone")) {
			intent.putExtra("result", "4005550123");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTPasswordchange")) {
			ModifyPasswordManager.getInstance().modify(paramMap);
		} else if (requestID.equals("XRTAbnormalelectricity")) {
			XLEventManager.getInstance().loadData(paramMap);
		} else if (requestID.equals("XRTSelectMyattention")) {
			// Acknowledges with "YES" once updateAttentionStatus returns, without reading any
			// outcome from it.
			XLMPointListManager.getInstance().updateAttentionStatus(paramMap);
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTAbnormalelectricity_select")) {
			XLEventManager.getInstance().setReadFlag(paramMap);
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTAbnormalnum")) {
			// The unread count is converted to text with String.valueOf before it goes out under
			// "Abnormalnum".
			intent.putExtra("Abnormalnum", String.valueOf(XLEventManager.getInstance().getUnreadCount(paramMap)));
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTSystemsettings")) {
			// Both switches default to "0". A second putExtra with the same key replaces the
			// value, so a switch that is on ends as "1". The history key is spelled
			// "synhistordata".
			intent.putExtra("synnowdata", "0");
			intent.putExtra("synhistordata", "0");
			if (LoginAccountInfo.getSyncCurrentDataSwitch()) {
				intent.putExtra("synnowdata", "1");
			}
			if (LoginAccountInfo.getSyncHistoryDataSwitch()) {
				intent.putExtra("synhistordata", "1");
			}
			intent.putExtra("result", "YES");
			intent.putExtra("error-msg", "");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRTSystemsettings_select")) {
			// Passes the raw strings from the map to LoginAccountInfo; the history value is read
			// from "synhistorydata".
			LoginAccountInfo.setSyncCurrentDataSwitch((String) paramMap.get("synnowdata"));
			LoginAccountInfo.setSyncHistoryDataSwitch((String) paramMap.get("synhistorydata"));
			intent.putExtra("result", "YES");
			mLocalBroadcastManager.sendBroadcast(intent);
		} else if (requestID.equals("XRConsDemand")) {
			XLSyncThreeMaxNeedsForEveryManager.getInstance().loadData(paramMap);
		}
		// For manager branches, this logs after their call has returned on this same thread.
		Log.e("loadData", requestID + "-----finish");
	}

	/**
	 * Returns at once. Each call starts its own new Thread with no pool or queue, so concurrent
	 * requests run in parallel and their replies can arrive in any order. paramMap is captured as
	 * final and read later on that thread, so the caller must not change it after the call.
	 */
	public void commonRequest(final HashMap<String, Object> paramMap) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				handleTheRequest(paramMap);
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Integer codes for plot time spans, rising from 1 for none through the minute spans to 10 for
	 * a year.
	 */
	public static final class PlotTimeType {
		public static final int PlotTimeNone = 1;
		public static final int PlotTime1Min = 2;
		public static final int PlotTime5Min = 3;
		public static final int PlotTime15Min = 4;
		public static final int PlotTime30Min = 5;
		public static final int PlotTime60Min = 6;
		public static final int PlotTimeDay = 7;
		public static final int PlotTimeWeek = 8;
		public static final int PlotTimeMonth = 9;
		public static final int PlotTimeYear = 10;
	}

	// 当前对象修改监听者
	public interface OnCurrentObjectChangedListener {
		void onCurrentUserChanged();

		void onCurrentLineChanged();

		void onCurrentDeviceChanged();
	}
}

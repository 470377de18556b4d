/*
 * Downloads the current account's measure-point list from the web service and stores it in the
 * local database. downloadMpointList sends a getLDMData request, parses each "mped" element into a
 * map of strings, and then, inside one transaction, may rebuild the user, device, measure-point
 * and group tables in syncProfile before saveData upserts each point's real-time values. The
 * inherited isloading flag is true while this runs, and currentUser records the account whose
 * profile was last rebuilt.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.solmerex.app.model.XLViewDataDevice;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GetMPointListManager extends BaseSyncManager
{
	public static GetMPointListManager instance;

	/**
	 * Lazy singleton; the class lock makes concurrent first calls share one instance.
	 */
	public static synchronized GetMPointListManager getInstance()
	{

		if (instance == null)
		{

			instance = new GetMPointListManager();

		}

		return instance;
	}

	/**
	 * isloading stays true for the whole request and database work, and is reset when it ends,
	 * also by an exception, which rolls the database work back.
	 */
	public void downloadMpointList()
	{
		isloading = true;

		HashMap<String, String> eachServerInfo = new HashMap<String, String>();
		eachServerInfo.put("method_name", "getLDMData");

		HashMap<String, String> parameter = new HashMap<String, String>();
		// The only request argument is the current main account.
		parameter.put("arg1", LoginAccountInfo.getInstance().currentMainAccount);

		String xmlRequestStr = generateXmlStringWithDictionary(parameter, eachServerInfo.get("method_name"));

		HashMap<String, Object> parseInfo = new HashMap<String, Object>();
		// The parser is told the parent node ("mped") and the attribute names (id, assetNo) to
		// pass to XMLDocumentAnalysis.
		parseInfo.put("parentNode", "mped");

		ArrayList<String> itemsInParent = new ArrayList<String>(Arrays.asList(new String[] { "id", "assetNo" }));
		parseInfo.put("attributes", itemsInParent);
		String xmlResultStr = sendRequestWithXmlString(xmlRequestStr, eachServerInfo);
		ArrayList<HashMap<String, String>> resultArray = new ArrayList<HashMap<String, String>>();
		// A missing or empty reply leaves resultArray empty, so nothing is written below but the
		// transaction still commits.
		if (PublicDefine.isStringLengthMoreThanZero(xmlResultStr))
		{

			resultArray = XMLDocumentAnalysis.analysisXML(xmlResultStr, parseInfo);

		}
		DBManager database = DBManager.getInstance();
		database.openDatabase();
		// One transaction covers syncProfile and saveData; setTransactionSuccessful is reached
		// only if both return, so any exception rolls back every write made in between.
		database.mDatabase.beginTransaction();
		try
		{
			// The profile is rebuilt only when checkIfNeedMoreDataForAccount allows it and the
			// reply has rows, so an empty reply never clears local tables. currentUser is set only
			// after syncProfile returns.
			if (checkIfNeedMoreDataForAccount())
			{
				if (resultArray.size() > 0)
				{
					syncProfile(resultArray, database);
					currentUser = LoginAccountInfo.getInstance().currentMainAccount;

				}
			}
			saveData(resultArray, database);
			database.mDatabase.setTransactionSuccessful();
		}
		finally
		{
			database.mDatabase.endTransaction();
			database.closeDatabase();
			isloading = false;
		}
	}

	/**
	 * Marks the account's local users, devices, measure points and groups as local only, writes the
	 * downloaded list back and deletes whatever is still marked as local only.
	 */
	@SuppressWarnings("deprecation")
	private void syncProfile(ArrayList<HashMap<String, String>> resultArray, DBManager database)
	{
		HashMap<String, String> requestInfo = new HashMap<String, String>();
		ContentValues updateValue = new ContentValues();
		// This marker goes onto every row the account owns first; rows confirmed by the reply are
		// rewritten with KFile_InBoth below, so only unconfirmed rows keep it.
		updateValue.put("isDownload", String.valueOf(PublicDefine.FileInServer.KFile_InLocal.value()));
		if (PublicDefine.isStringLengthMoreThanZero(LoginAccountInfo.getInstance().currentMainAccount))
		{
			// Marking walks ownership downward: users by account, each user's groups and devices
			// by user id, then each device's measure points by epid.
			database.update("UserInfo", updateValue, "accountid = ?",
					new String[] { LoginAccountInfo.getInstance().currentMainAccount });

			Cursor cursor = database.query("UserInfo", new String[] { "id" }, "accountid = ?",
					new String[] { LoginAccountInfo.getInstance().currentMainAccount }, null, null, null, null);

			ArrayList<Object> reCuser = PublicDefine.readAllValue(cursor);
			cursor.close();
			for (Object userRow : reCuser)
			{
				ContentValues valuesUser = (ContentValues) userRow;
				String userid = (String) valuesUser.get("id");
				if (!PublicDefine.isStringLengthMoreThanZero(userid))
				{

					Log.d("error", "userid null");
					continue;
				}

				database.update("GroupInfo", updateValue, "userid = ?", new String[] { userid });

				database.update("DeviceInfo", updateValue, "userId = ?", new String[] { userid });

				Cursor cursor2 = database.query("DeviceInfo", new String[] { "id" }, "userId = ?",
						new String[] { userid }, null, null, null, null);

				ArrayList<Object> reCdevice = PublicDefine.readAllValue(cursor2);
				cursor2.close();
				for (Object deviceRow : reCdevice)
				{
					ContentValues valuesDevice = (ContentValues) deviceRow;
					String deviceid = (String) valuesDevice.get("id");
					if (!PublicDefine.isStringLengthMoreThanZero(deviceid))
					{

						Log.d("error", "deviceid null");
						continue;
					}
					database.update("MPointInfo", updateValue, "epid = ?", new String[] { deviceid });
				}
			}

			// Each reply row carries one point with its user (consNo, consName), device (assetNo)
			// and point (id, name, type). A missing key skips the rest of that row, but upserts
			// already made for it stay.
			for (HashMap<String, String> eachMpointData : resultArray)
			{
				if (!PublicDefine.isStringLengthMoreThanZero(eachMpointData.get("consNo")))
				{
					Log.d("error", "consNo null");
					continue;
				}

				cursor = database.query("UserInfo", new String[] { "id" }, "accountid = ? and id = ?",
						new String[] { LoginAccountInfo.getInstance().currentMainAccount,
								eachMpointData.get("consNo") }, null, null, null, null);

				ArrayList<Object> reCaccountUser = PublicDefine.readAllValue(cursor);
				cursor.close();
				// An existing user gets its name and marker refreshed; otherwise a new user row is
				// inserted for this account.
				if (PublicDefine.isArrListLengthMoreThanZero(reCaccountUser))
				{

					ContentValues updateData = new ContentValues();
					updateData.put("isDownload", String.valueOf(PublicDefine.FileInServer.KFile_InBoth.value()));
					updateData.put("name", eachMpointData.get("consName"));
					database.update("UserInfo", updateData, "accountid = ? and id = ?",
							new String[] { LoginAccountInfo.getInstance().currentMainAccount,
									eachMpointData.get("consNo") });
				}
				else
				{
					ContentValues insertData = new ContentValues();
					insertData.put("isDownload", String.valueOf(PublicDefine.FileInServer.KFile_InBoth.value()));
					insertData.put("name", eachMpointData.get("consName"));
					insertData.put("accountid", LoginAccountInfo.getInstance().currentMainAccount);
					insertData.put("id", eachMpointData.get("consNo"));
					database.insert("UserInfo", insertData);
				}

				if (!PublicDefine.isStringLengthMoreThanZero(eachMpointData.get("assetNo")))
				{
					Log.d("error", "deviceid null");
					continue;
				}

				cursor = database.query("DeviceInfo", new String[] { "id" }, "userId = ? and id = ?",
						new String[] { eachMpointData.get("consNo"), eachMpointData.get("assetNo") }, null, null,
						null, null);

				ArrayList<Object> resultAlDeviceCount = PublicDefine.readAllValue(cursor);
				cursor.close();

				if (!PublicDefine.isArrListLengthMoreThanZero(resultAlDeviceCount))
				{
					ContentValues insertData = new ContentValues();
					insertData.put("isDownload", String.valueOf(PublicDefine.FileInServer.KFile_InBoth.value()));
					insertData.put("id", eachMpointData.get("assetNo"));
					insertData.put("userId", eachMpointData.get("consNo"));
					// Both the insert and the update set the device type to DeviceTypeJP, whatever
					// it was before.
					insertData.put("pmEpType", String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));
					database.insert("DeviceInfo", insertData);
				}
				else
				{
					ContentValues updateData = new ContentValues();
					updateData.put("isDownload", String.valueOf(PublicDefine.FileInServer.KFile_InBoth.value()));
					updateData.put("pmEpType", String.valueOf(XLViewDataDevice.DeviceType.DeviceTypeJP.value()));
					database.update("DeviceInfo", updateData, "userId = ? and id = ?",
							new String[] { eachMpointData.get("consNo"), eachMpointData.get("assetNo") });
				}

				if (!PublicDefine.isStringLengthMoreThanZero(eachMpointData.get("id")))
				{
					Log.d("error", "mpointid null");
					continue;
				}

				cursor = database.query("MPointInfo", new String[] { "id" }, "epid = ? and id = ?",
						new String[] { eachMpointData.get("assetNo"), eachMpointData.get("id") }, null, null, null,
						null);

				ArrayList<Object> resultAlHistorydataCount = PublicDefine.readAllValue(cursor);
				cursor.close();

				// Only the insert sets isFocused to "0"; the update leaves it alone, so an
				// existing point keeps its value.
				if (!PublicDefine.isArrListLengthMoreThanZero(resultAlHistorydataCount))
				{
					ContentValues insertData = new ContentValues();
					insertData.put("isDownload", String.valueOf(PublicDefine.FileInServer.KFile_InBoth.value()));
					insertData.put("name", eachMpointData.get("name"));
					insertData.put("isHost", eachMpointData.get("type"));
					insertData.put("id", eachMpointData.get("id"));
					insertData.put("epid", eachMpointData.get("assetNo"));
					insertData.put("isFocused", "0");
					database.insert("MPointInfo", insertData);
				}
				else
				{
					ContentValues updateData = new ContentValues();
					updateData.put("isDownload", String.valueOf(PublicDefine.FileInServer.KFile_InBoth.value()));
					updateData.put("name", eachMpointData.get("name"));
					updateData.put("isHost", eachMpointData.get("type"));
					database.update("MPointInfo", updateData, "epid = ? and id = ?",
							new String[] { eachMpointData.get("assetNo"), eachMpointData.get("id") });
				}

				// A row whose type is "1" has group members in total_mped. A row with no type
				// throws here, which skips setTransactionSuccessful and rolls back the whole sync.
				if (eachMpointData.get("type").equals("1"))
				{
					String resultStr = eachMpointData.get("total_mped");

					if (PublicDefine.isStringLengthMoreThanZero(resultStr))
					{
						String userId = eachMpointData.get("consNo");
						String deviceId = eachMpointData.get("assetNo");
						String groupId = eachMpointData.get("id");

						// Example: total_mped "11,12" inserts two GroupInfo rows under this user,
						// device and group id, each named by getName from the same reply.
						String[] mPointIds = resultStr.split(",");
						for (int z = 0; z < mPointIds.length; z++)
						{
							ContentValues insertData = new ContentValues();
							insertData.put("isDownload",
									String.valueOf(PublicDefine.FileInServer.KFile_InBoth.value()));
							insertData.put("groupid", groupId);
							insertData.put("userid", userId);
							insertData.put("epid", deviceId);
							insertData.put("mpointname", getName(resultArray, mPointIds[z]));
							insertData.put("mpointid", mPointIds[z]);
							// Group rows are always inserted here, never matched against existing
							// rows.
							database.insert("GroupInfo", insertData);
						}
					}
				}
			}

			// clean things.
			database.delete("UserInfo", "isDownload = '1'", null);
			database.delete("DeviceInfo", "isDownload = '1'", null);
			database.delete("MPointInfo", "isDownload = '1'", null);
			database.delete("GroupInfo", "isDownload = '1'", null);
		}
		else
		{
			Log.d("error", "account null");
		}
	}

	/**
	 * Linear search of the reply for the first row whose id equals mPointId; returns its name, or
	 * "" when no row matches.
	 */
	private String getName(ArrayList<HashMap<String, String>> resultArray, String mPointId)
	{
		String result = "";
		for (HashMap<String, String> eachMpointData : resultArray)
		{
			if (mPointId.equals(eachMpointData.get("id")))
			{
				result = eachMpointData.get("name");
				break;
			}
		}
		return result;
	}

	/**
	 * Upserts one RealTimeData_WebService row per reply row, keyed by measure-point id
	 * (rtMeasureNo) and device (epid). It runs even when syncProfile was skipped.
	 */
	private void saveData(ArrayList<HashMap<String, String>> resultArray, DBManager database)
	{
		for (HashMap<String, String> eachMpointData : resultArray)
		{
			// update the record if it exists, otherwise insert it.

			Cursor cursor = database.query("RealTimeData_WebService", new String[] { "epid" },
					"rtMeasureNo = ? and epid = ?", new String[] { PublicDefine.nullStringReturn(eachMpointData.get("id")),
							PublicDefine.nullStringReturn(eachMpointData.get("assetNo")) }, null, null, null, null);

			ArrayList<Object> resultAlRealtimedatainfoCount = PublicDefine.readAllValue(cursor);
			cursor.close();
			ContentValues updateData = new ContentValues();
			boolean isInsert = true;
			if (PublicDefine.isArrListLengthMoreThanZero(resultAlRealtimedatainfoCount))
			{
				// The existing row, read with only the epid column, becomes the base map; the
				// update then writes the keys and the five measures below.
				updateData = (ContentValues) resultAlRealtimedatainfoCount.get(0);
				isInsert = false;
			}

			updateData.put("rtMeasureNo", PublicDefine.nullStringReturn(eachMpointData.get("id")));
			updateData.put("epid", PublicDefine.nullStringReturn(eachMpointData.get("assetNo")));

			// Reply fields map to columns: e_cycle, e_cycle_m, apwt, apwt_max and rate fill the
			// five rt columns, and a field that is absent is written as null.
			updateData.put("rtPosAEPowerValue", eachMpointData.get("e_cycle"));

			updateData.put("rtMPosAEPowerValue", eachMpointData.get("e_cycle_m"));

			updateData.put("rtNowActivePower", eachMpointData.get("apwt"));

			updateData.put("rtDayMaxActivePower", eachMpointData.get("apwt_max"));

			updateData.put("rtPowerRatio", eachMpointData.get("rate"));

			if (isInsert)
			{
				database.insert("RealTimeData_WebService", updateData);
			}
			else
			{
				// The update's where-arguments come from the values just put, which equal the
				// lookup keys.
				database.update("RealTimeData_WebService", updateData, "rtMeasureNo = ? and epid = ?",
						new String[] { updateData.getAsString("rtMeasureNo"), updateData.getAsString("epid") });
			}
		}
	}
}

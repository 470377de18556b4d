/*
 * Wraps SQLiteOpenHelper as a lazily built singleton. The schema is a list of CREATE TABLE
 * statements generated from column names. The query, insert, update and delete helpers forward
 * straight to mDatabase, so they work only between an openDatabase and its matching closeDatabase.
 */
package com.solmerex.business.manager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solmerex.app.XLApplication;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;

/**
 * The app's SQLite database. One connection is shared by every thread: openDatabase counts its
 * users and closeDatabase releases one, closing the connection when none is left. Neither holds a
 * lock or a transaction for the caller; callers that want a transaction take it on mDatabase.
 */
public class DBManager extends SQLiteOpenHelper {

	private static DBManager instance = null;

	public SQLiteDatabase mDatabase;
	/**
	 * Number of openDatabase calls not yet matched by closeDatabase; only the synchronized open
	 * and close change it, under the instance lock.
	 */
	private int openCount = 0;

	/**
	 * Synchronized so that two threads asking at the same moment cannot build two helpers for the
	 * same file.
	 */
	public static synchronized DBManager getInstance() {
		if (instance == null) {
			instance = new DBManager();
		}
		return instance;
	}

	private DBManager() {
		// Needs XLApplication.onCreate to have run, since the context comes from its static
		// instance.
		super(XLApplication.getInstance().getApplicationContext(), PublicDefine.KDBNAME, null, PublicDefine.KVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database is first created, so every table
		// is built once, in this list's order.
		for (String table : schema()) {
			db.execSQL(table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void openDatabase() {
		// A connection closed by the last closeDatabase is reopened here, so open and close can
		// cycle any number of times.
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		openCount++;
	}

	/**
	 * For readers that never close: the connection stays open for them.
	 */
	public void openDatabaseWithoutTransaction() {
		openDatabase();
	}

	public synchronized void closeDatabase() {
		// The count is checked before it drops, so a close with no open outstanding does nothing
		// and the count never goes below zero; only the close that brings it to zero closes the
		// connection.
		if (openCount > 0 && --openCount == 0) {
			mDatabase.close();
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, ContentValues values) {
		return mDatabase.insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDatabase.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDatabase.delete(table, whereClause, whereArgs);
	}

	/**
	 * The tables and columns the managers write and read. Every value is text; hdDataType is
	 * compared with numbers, which TEXT affinity allows.
	 */
	private static ArrayList<String> schema() {
		ArrayList<String> tables = new ArrayList<String>();
		tables.add(table("AccountInfo", "id", "name", "password"));
		tables.add(table("Permission", "id", "type", "name", "password", "queryPermission", "setPermission",
				"controlPermission", "authorizationPermission", "data_down", "data_up", "archive_down", "archive_up"));
		tables.add(table("UserInfo", "id", "name", "accountid", "isDownload"));
		tables.add(table("DeviceInfo", "id", "userId", "name", "pmEpType", "isDownload"));
		tables.add(table("MPointInfo", "id", "epid", "name", "isHost", "isFocused", "isDownload"));
		tables.add(table("GroupInfo", "groupid", "userid", "epid", "mpointid", "mpointname", "isDownload"));
		tables.add(table("FlagInfo", "type", "time", "epid", "mpointid"));
		tables.add(table("EventDataNew", "accountid", "evNo", "epname", "evName", "evDetail", "evTime", "evReadFlag"));
		tables.add(table("RealTimeData_WebService", "rtMeasureNo", "epid", "rtPosAEPowerValue", "rtMPosAEPowerValue",
				"rtNowActivePower", "rtDayMaxActivePower", "rtPowerRatio", "rtdiannengshizhi", "rtgonglvyinshu",
				"rtAVolt", "rtBVolt", "rtCVolt", "rtACurrent", "rtBCurrent", "rtCCurrent"));
		tables.add(table("HistoryData_PowerValue", "hdDataType", "hdDataTime", "epid", "hdMeasureNo", "hdPowerValuePosAEZ"));
		tables.add(table("HistoryData_PowerNeeds", "hdDataType", "hdDataTime", "epid", "hdMeasureNo", "hdPosADMaxZ",
				"hdPosADMaxZTm", "hdZuiDaGonglv", "hdZuiDaGonglvTime"));
		tables.add(table("HistoryData_MeasurePoint_Sta_Harmonic", "hdDataType", "hdDataTime", "epid", "hdMeasureNo",
				"hdPhaseType", "hdHarmoVoltOverLimitZTm", "hdHarmoCurOverLimitZTm"));

		ArrayList<String> curve = list("cvCurveType", "cvDataTime", "epid", "cvMeasureNo", "cvAvg", "cvMax", "cvMin");
		// Adds cvPoint1 to cvPoint96 after the seven fixed columns, giving 103 data columns
		// besides keyId.
		for (int i = 1; i <= 96; i++) {
			curve.add("cvPoint" + i);
		}
		tables.add(table("CurveData", curve));

		ArrayList<String> sta = list("hdDataType", "hdDataTime", "epid", "hdMeasureNo", "hdPfSector1AccTm",
				"hdPfSector2AccTm", "hdPfSector3AccTm");
		// Each of the three phases gets the fourteen names with hd and the phase letter in front,
		// such as hdACurOverHHAccTm, adding 42 columns to the seven fixed ones.
		for (String phase : new String[] { "A", "B", "C" }) {
			for (String name : new String[] { "CurOverHHAccTm", "CurOverHAccTm", "CurMax", "CurMaxTm", "VoltOverHHAccTm",
					"VoltDownLLAccTm", "VoltOverHAccTm", "VoltDownLAccTm", "VoltRegularAccTm", "VoltMax", "VoltMaxTm",
					"VoltMin", "VoltMinTm", "VoltAvg" }) {
				sta.add("hd" + phase + name);
			}
		}
		tables.add(table("HistoryData_MeasurePoint_Sta", sta));

		// Builds the voltage and current harmonic tables from one pattern: for each phase, a Z
		// value and its time, then the numbers 2 to 19, each with a time. For phase A of Volt this
		// gives hdHarmoAVoltMaxZ, hdHarmoAVoltMaxZTm, hdHarmoAVoltMax2, hdHarmoAVoltMax2Tm and so
		// on, 114 columns after the four fixed ones.
		for (String kind : new String[] { "Volt", "Cur" }) {
			ArrayList<String> harmonic = list("hdDataType", "hdDataTime", "epid", "hdMeasureNo");
			for (String phase : new String[] { "A", "B", "C" }) {
				String prefix = "hdHarmo" + phase + kind + "Max";
				harmonic.add(prefix + "Z");
				harmonic.add(prefix + "ZTm");
				for (int i = 2; i < 20; i++) {
					harmonic.add(prefix + i);
					harmonic.add(prefix + i + "Tm");
				}
			}
			tables.add(table(kind.equals("Volt") ? "HistoryData_VHarmonic" : "HistoryData_CHarmonic", harmonic));
		}
		return tables;
	}

	private static ArrayList<String> list(String... columns) {
		ArrayList<String> list = new ArrayList<String>();
		for (String column : columns) {
			list.add(column);
		}
		return list;
	}

	private static String table(String name, String... columns) {
		return table(name, list(columns));
	}

	private static String table(String name, ArrayList<String> columns) {
		// For table("UserInfo", "id", "name", "accountid", "isDownload") this yields CREATE TABLE
		// UserInfo (keyId INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT, accountid TEXT,
		// isDownload TEXT).
		StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (keyId INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : columns) {
			sql.append(", ").append(column).append(" TEXT");
		}
		return sql.append(")").toString();
	}
}

/*
 * Exercises the shared DBManager instance against its tables: a second open on one thread inside a
 * transaction, a write from another thread while the first holds the database open, and rows
 * written to the history and curve tables read back through query and PublicDefine.readAllValue.
 * Each test balances every openDatabase with a closeDatabase, because all tests share the same
 * instance.
 */
package com.solmerex.business.manager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.app.SharedHessianRunner;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SharedHessianRunner.class)
public class DBManagerTest {

	/**
	 * Pairs up alternating column names and values, so row("epid", "D1", "mpointid", "1") sets
	 * epid to D1 and mpointid to 1; an odd count throws on the last name.
	 */
	private static ContentValues row(String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/**
	 * Counts matching rows on the already opened database and closes the cursor before returning.
	 */
	private static int count(String table, String selection, String... args) {
		Cursor cursor = DBManager.getInstance().query(table, null, selection, args, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void nestedOpenOnOneThreadKeepsTheDatabaseUsable() {
		DBManager db = DBManager.getInstance();
		db.openDatabase();
		db.mDatabase.beginTransaction();
		// The inner open and the close after the first insert must leave the connection usable, or
		// the second insert inside the same transaction fails.
		db.openDatabase();
		db.insert("FlagInfo", row("type", "getPFData", "time", "20240501", "epid", "D1", "mpointid", "1"));
		db.closeDatabase();
		db.insert("FlagInfo", row("type", "getPFData", "time", "20240502", "epid", "D1", "mpointid", "1"));
		db.mDatabase.setTransactionSuccessful();
		db.mDatabase.endTransaction();
		assertEquals(2, count("FlagInfo", "epid = ?", "D1"));
		// Two closes match the two opens.
		db.closeDatabase();
		db.closeDatabase();

		// After a full close, reopening shows both rows were kept.
		db.openDatabase();
		assertEquals(2, count("FlagInfo", "epid = ?", "D1"));
		db.closeDatabase();
	}

	@Test
	public void anotherThreadWritesWhileTheFirstHoldsItOpen() throws Exception {
		final DBManager db = DBManager.getInstance();
		db.openDatabase();
		Thread sync = new Thread(new Runnable() {
			@Override
			public void run() {
				db.openDatabase();
				db.mDatabase.beginTransaction();
				db.insert("UserInfo", row("id", "1001", "name", "North", "accountid", "demo01", "isDownload", "2"));
				db.mDatabase.setTransactionSuccessful();
				db.mDatabase.endTransaction();
				db.closeDatabase();
			}
		});
		sync.start();
		// Waits at most 5000 ms; a writer blocked by the first thread's open database stays alive
		// and fails the next check.
		sync.join(5000);
		assertFalse(sync.isAlive());
		// Read on the main thread, which still holds the database open.
		assertEquals(1, count("UserInfo", "accountid = ?", "demo01"));
		db.closeDatabase();
	}

	@Test
	public void theSchemaGivesBackWhatTheManagersWrite() {
		DBManager db = DBManager.getInstance();
		db.openDatabase();
		db.insert("HistoryData_PowerValue", row("hdDataType", "1", "hdDataTime", "2024-05-01", "epid", "D1",
				"hdMeasureNo", "1", "hdPowerValuePosAEZ", "120.5"));
		db.insert("CurveData", row("cvCurveType", "81", "cvDataTime", "2024-05-01", "epid", "D1", "cvMeasureNo", "1",
				"cvPoint96", "3.25"));
		db.insert("HistoryData_VHarmonic", row("hdDataTime", "2024-05-01", "epid", "D1", "hdMeasureNo", "1",
				"hdHarmoCVoltMax19Tm", "2024-05-01 10:15:00"));

		Cursor cursor = db.query("HistoryData_PowerValue", new String[] { "hdDataTime", "hdPowerValuePosAEZ" },
				"hdDataType = 1 and epid = ? and hdMeasureNo = ?", new String[] { "D1", "1" }, null, null, null, null);
		// Each cursor row comes back as a ContentValues keyed by column name.
		ArrayList<Object> days = PublicDefine.readAllValue(cursor);
		cursor.close();
		assertEquals("120.5", ((ContentValues) days.get(0)).getAsString("hdPowerValuePosAEZ"));

		cursor = db.query("CurveData", null, "cvCurveType in (\"81\",\"82\") and epid = ?", new String[] { "D1" }, null,
				null, "cvDataTime", null);
		ContentValues curve = (ContentValues) PublicDefine.readAllValue(cursor).get(0);
		cursor.close();
		assertEquals("3.25", curve.getAsString("cvPoint96"));
		// The row read with all columns carries no keyId entry.
		assertFalse(curve.containsKey("keyId"));
		assertEquals(1, count("HistoryData_VHarmonic", "hdHarmoCVoltMax19Tm = ?", "2024-05-01 10:15:00"));
		db.closeDatabase();
	}
}

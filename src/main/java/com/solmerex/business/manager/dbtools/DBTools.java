/*
 * Inserts or updates one account row in the AccountInfo table, keyed by the account's id. It
 * queries by id and inserts id, name and password when no row matches; otherwise it rewrites only
 * name and password. The shared DBManager is opened before the query and closed at the end, so
 * each call is one open/close cycle.
 */
package com.solmerex.business.manager.dbtools;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.app.model.XLAccountInfo;
import com.solmerex.business.manager.database.DBManager;

public class DBTools {

    public static void saveAccountInfo(XLAccountInfo xlAccountInfo) {

        DBManager dbManager = DBManager.getInstance();

        dbManager.openDatabase();
        Cursor cursor = dbManager.query("AccountInfo", null, "id = ?", new String[] {xlAccountInfo.id}, null , null, null,null);
        if (cursor == null || cursor.getCount() == 0) {

            ContentValues accountinfo = new ContentValues();
            accountinfo.put("id",xlAccountInfo.id);
            accountinfo.put("name",xlAccountInfo.name);
            accountinfo.put("password",xlAccountInfo.password);

            dbManager.insert("AccountInfo", accountinfo);
        }
        else {

            ContentValues accountinfo = new ContentValues();
            accountinfo.put("name",xlAccountInfo.name);
            accountinfo.put("password",xlAccountInfo.password);

            // The id is only the match key here and is never rewritten, so an existing row keeps
            // its id.
            dbManager.update("AccountInfo", accountinfo, "id = ?", new String[] {xlAccountInfo.id});
        }
        cursor.close();

        dbManager.closeDatabase();
    }

}

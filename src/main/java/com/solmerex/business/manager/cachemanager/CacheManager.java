/*
 * Clears locally cached data per user and per device, and changes the stored account name and
 * password. Clearing a user looks up the user's device IDs in DeviceInfo, clears each device's
 * rows across the data tables, then broadcasts completion locally. While an ID is being cleared it
 * sits in the shared arrUser list, guarded by synchronizing on that list, so checkUserIsInClearing
 * can report work in progress. The single instance comes from getInstance, which also runs init;
 * arrUser stays null until then.
 */
package com.solmerex.business.manager.cachemanager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief 缓存清除管理类，用于清除用户的基本信息，数据信息
 */
public class CacheManager extends BaseSyncManager {
    private String TAG = this.toString();
    public static CacheManager instance;

    /**
     * Synchronized so two first callers cannot each build an instance; init runs here so arrUser
     * exists before any method locks on it.
     */
    public static synchronized CacheManager getInstance() {
        if (CacheManager.instance == null) {
            CacheManager.instance = new CacheManager();
            CacheManager.instance.init();
        }

        return CacheManager.instance;
    }

    /**
     *  初始化
     */
    public void init() {
        arrUser = new ArrayList<>();
    }

    public void removeCurrentUserData(HashMap paramMap) {
        String userNO = (String) paramMap.get("userid");

        synchronized (arrUser) {
            // A null or empty id is never added, so checkUserIsInClearing cannot see such a clear.
            if (PublicDefine.isStringLengthMoreThanZero(userNO))
                arrUser.add(userNO);
        }
        Log.d(TAG, String.format("user %s clear start", userNO));


        DBManager dbManager = DBManager.getInstance();
        dbManager.openDatabaseWithoutTransaction();

        //在清除userinfo 时先读取里面 的 deviceinfo 表获取deviceid，把相应的数据清除
        Cursor cursor = dbManager.query("DeviceInfo",
                new String[]{"id"},
                "userId = ?",
                new String[]{userNO},
                null,
                null,
                null,
                null);

        ArrayList<Object> arr = PublicDefine.readAllValue(cursor);

        cursor.close();

        // Each device is cleared fully, including its own add and remove in arrUser, before the
        // next one starts.
        for (Object device : arr) {
            String deviceid = (String) ((ContentValues) device).get("id");
            removeCurrentDeviceData(deviceid);
        }

        synchronized (arrUser) {
            // ArrayList.remove drops only the first matching entry, so an id added by two
            // overlapping clears stays listed until both finish.
            if (PublicDefine.isStringLengthMoreThanZero(userNO))
                arrUser.remove(userNO);
        }

        // Completion is broadcast next with result "YES" and no error text.
        Log.d(TAG, String.format("user %s clear finished", userNO));

        // 发送通知
        sendNoti(paramMap, "YES", null);
    }
    /**
     * @brief 清除设备的信息，包括设备用户对应的信息，设备对应的所有配置信息
     */
    public void removeCurrentDeviceData(String deviceId) {
        synchronized (arrUser) {
            // Device IDs share arrUser with user IDs, so checkUserIsInClearing also returns true
            // for a device being cleared.
            if (PublicDefine.isStringLengthMoreThanZero(deviceId))
                arrUser.add(deviceId);
        }

        Log.d(TAG, String.format("device %s clear start", deviceId));


        DBManager dbManager = DBManager.getInstance();
        dbManager.openDatabase();


        //移除用户配置信息
        DBManager.getInstance().delete("FlagInfo", "epid = ?", new String[]{deviceId});
        DBManager.getInstance().delete("RealTimeData_WebService", "epid = ?", new String[]{deviceId});
        // These rows are chosen by the current main account, not by deviceId, so clearing any one
        // device empties them for that whole account.
        dbManager.delete("EventDataNew", "accountid = ?", new String[]{LoginAccountInfo.getInstance().currentMainAccount});

        dbManager.delete("CurveData", "epid = ?", new String[]{deviceId});
        dbManager.delete("HistoryData_PowerNeeds", "epid = ?", new String[]{deviceId});
        dbManager.delete("HistoryData_PowerValue", "epid = ?", new String[]{deviceId});
        dbManager.delete("HistoryData_MeasurePoint_Sta", "epid = ?", new String[]{deviceId});
        dbManager.delete("HistoryData_VHarmonic", "epid = ?", new String[]{deviceId});
        dbManager.delete("HistoryData_CHarmonic", "epid = ?", new String[]{deviceId});
        dbManager.delete("HistoryData_MeasurePoint_Sta_Harmonic", "epid = ?", new String[]{deviceId});

        dbManager.closeDatabase();

        synchronized (arrUser) {
            if (PublicDefine.isStringLengthMoreThanZero(deviceId))
                arrUser.remove(deviceId);
        }
        Log.d(TAG, String.format("device %s clear finished", deviceId));
    }

    /**
     * @brief 判断用户是否在清除中
     * @param userNo 用户编号
     * @return true正在清除中，false闲置
     */
    public boolean checkUserIsInClearing(String userNo) {
        synchronized (arrUser) {
            return arrUser.contains(userNo);
        }
    }

    /**
     * 修改账户名和密码
     */
    public boolean modifyUserNameAndPassword(HashMap<String, Object> paramMap) {
        // paramMap must hold a "data" map with keys "old", "account-name" and "new"; a missing map
        // throws here, before the try.
        HashMap<String, String> param = (HashMap<String, String>) paramMap.get("data");

        String oldPassword = param.get("old");
        String name = param.get("account-name");
        String newPassword = param.get("new");

        DBManager dbManager = DBManager.getInstance();
        try {
            dbManager.openDatabase();

            Cursor cursor = dbManager.query("AccountInfo",
                    null,
                    "name = ?",
                    new String[]{LoginAccountInfo.getInstance().currentAccount},
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()){
                String password = cursor.getString(cursor.getColumnIndex("password"));
                cursor.close();

                // On a match the row is replaced by delete then insert; the new row holds only
                // name and password, so other columns of the old row are lost.
                if (password != null && password.equals(oldPassword)){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("name", name);
                    contentValues.put("password", newPassword);

                    dbManager.delete("AccountInfo", "name = ?", new String[]{LoginAccountInfo.getInstance().currentAccount});

                    dbManager.insert("AccountInfo", contentValues);
                    return true;
                }else {
                    return false;
                }

            }else {
                if (cursor != null){
                    cursor.close();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            // Runs on every return, including the true and false ones inside the try.
            dbManager.closeDatabase();
        }

        return false;
    }

    /**
     * @brief 发送广播，告知清除用户数据成功
     * @param paramMap 参数
     * @param result 结果
     * @param errormsg 错误信息
     */
    private void sendNoti(HashMap paramMap, String result, String errormsg) {
        Intent intent = new Intent("XLViewCommonNotification");

        intent.putExtra("XRAccomplish", result);
        // The caller's own paramMap is sent back, so receivers can tell which request this
        // answers.
        intent.putExtra("parameter", paramMap);

        // mLocalBroadcastManager is inherited from BaseSyncManager.
        mLocalBroadcastManager.sendBroadcast(intent);


        Intent intent1 = new Intent("clearflag");
        mLocalBroadcastManager.sendBroadcast(intent1);
    }

    /**
     * IDs of users and devices currently being cleared; duplicates are allowed, and every access
     * synchronizes on the list.
     */
    ArrayList<String> arrUser;
}

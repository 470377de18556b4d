/*
 * Builds the power-factor view data for one measure point on the clicked day and broadcasts it
 * locally. loadData reads mpointid, deviceid and XRCLICK (epoch milliseconds as a string) from the
 * request map. If the day is not yet recorded as downloaded, it waits while the power-factor sync
 * is loading, then reads the day's statistics row and curve types 105 to 108 from the local
 * database. getDiffFormatDateSetWithType supplies the "yyyy-MM-dd" day key that both queries
 * share, and sendNoti packs the request map and every result list into one broadcast Intent.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.NewDownloadDataManager;
import com.solmerex.business.manager.webservice.SyncThreePowerFactorManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XLThreePowerFactorManager extends BaseSyncManager {

    public final static String TAG = XLThreePowerFactorManager.class.getSimpleName();

    private static XLThreePowerFactorManager instance;

    /**
     * synchronized so two threads calling this first at the same moment cannot each create an
     * instance.
     */
    public static synchronized XLThreePowerFactorManager getInstance() {

        if (instance == null) {

            instance = new XLThreePowerFactorManager();

        }
        return instance;
    }

    /**
     * Runs entirely on the caller's thread, including the polling wait and the database reads;
     * when it completes it always broadcasts result "YES" with a null error message.
     */
    public void  loadData(HashMap paramMap) {

        String userId = (String) paramMap.get("userid");

        String mpointid = (String) paramMap.get("mpointid");

        String deviceid = (String) paramMap.get("deviceid");

        String  XRCLICK = (String)paramMap.get("XRCLICK");

        // XRCLICK must parse as a long; the same instant is formatted as "yyyyMMdd" for the
        // download check and later as "yyyy-MM-dd" for table keys, so month 3 day 5 gives "…0305"
        // here and "…-03-05" there.
        Date clickDate = new Date(Long.parseLong(XRCLICK));

        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMdd");

        String  start = dateFormat1.format(clickDate);

        // Waits only when the day is not yet recorded as downloaded, polling the sync manager's
        // loading flag every 20 ms; an interruption is printed and ends the wait, and reading then
        // goes ahead with whatever is stored.
        if(!NewDownloadDataManager.getInstance().isSomeHasDownload("getPFData", start, deviceid, mpointid)){

            try {

                while (SyncThreePowerFactorManager.getInstance().getIsloading()) {

                    Thread.sleep(20);

                }
            }catch (Exception e){

                e.printStackTrace();

            }
        }

        // Opened before any query and closed just before the broadcast; each cursor is closed
        // right after it is read.
        DBManager.getInstance().openDatabase();

        HashMap<String ,ArrayList>  hashMap = new HashMap<String ,ArrayList>();

        ArrayList<Object> dataTimeScale = getDiffFormatDateSetWithType(XRCLICK);

        String dateStr = "";

        if(PublicDefine.isArrListLengthMoreThanZero(dataTimeScale)){

            // The list holds at most one element; if it is empty, dateStr stays empty and no curve
            // key below can carry a real date.
            dateStr = (String)dataTimeScale.get(dataTimeScale.size() - 1);

        }

        Cursor cursor3 = DBManager.getInstance().query("HistoryData_MeasurePoint_Sta", null, "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dateStr, mpointid, deviceid}, null, null, null, null);

        ArrayList<Object> staArr = PublicDefine.readAllValue(cursor3);

        cursor3.close();

        // Starts empty, so when no statistics row exists the three sector reads below put null
        // instead of failing; only the first matching row is used.
        ContentValues contentValues = new ContentValues();

        if(PublicDefine.isArrListLengthMoreThanZero(staArr)){

            contentValues = (ContentValues)staArr.get(0);
        }

        // Three single-entry maps, each under the key section1, holding hdPfSector1AccTm,
        // hdPfSector2AccTm and hdPfSector3AccTm in that order.
        ArrayList sectionArr = new ArrayList();

        MyMap sectionMap = new MyMap();

        sectionMap.put("section1", contentValues.get("hdPfSector1AccTm"));

        sectionArr.add(sectionMap);

        MyMap sectionMap1 = new MyMap();

        sectionMap1.put("section1", contentValues.get("hdPfSector2AccTm"));

        sectionArr.add(sectionMap1);

        MyMap sectionMap2 = new MyMap();

        sectionMap2.put("section1", contentValues.get("hdPfSector3AccTm"));

        sectionArr.add(sectionMap2);

        hashMap.put("data", sectionArr);

        // Curve types 105, 106, 107 and 108 feed XRSData, XRAAData, XRABData and XRACData
        // respectively.
        ArrayList typeList = new ArrayList();

        typeList.add("105");

        typeList.add("106");

        typeList.add("107");

        typeList.add("108");

        //请求曲线
        Cursor cursor2 = DBManager.getInstance().query("CurveData", null, "cvCurveType in (" + PublicDefine.stringArrayListToString(typeList) +
                ")and cvDataTime in (" + PublicDefine.stringArrayListToString(dataTimeScale) + ") and epid = ? and cvMeasureNo = ?", new String[]{deviceid, mpointid}, null, null, "cvDataTime", null);

        ArrayList<Object> requestCurveResult = PublicDefine.readAllValue(cursor2);

        cursor2.close();

        HashMap<String ,Object> powerValueDic = new HashMap<>();

        // Keys each row by date followed by curve type, e.g. dateStr + "106"; a duplicate key
        // keeps the last row read.
        for(int loopIndex = 0; loopIndex < requestCurveResult.size(); loopIndex++){

            ContentValues temp = (ContentValues)requestCurveResult.get(loopIndex);

            powerValueDic.put(String.format("%s", (String)temp.get("cvDataTime") + temp.get("cvCurveType")), temp);
        }

        ArrayList pfz = new ArrayList();

        ArrayList pfa = new ArrayList();

        ArrayList pfb = new ArrayList();

        ArrayList pfc = new ArrayList();

        // Reads columns cvPoint1 to cvPoint96, so every list gets exactly 96 maps; a missing curve
        // row leaves Time empty instead of dropping the point, which keeps the four lists
        // index-aligned.
        for (int  cvPoint = 1; cvPoint < 97; cvPoint ++){

            MyMap myMap = new MyMap();

            myMap.put("Time", "");

            ContentValues temp = (ContentValues)powerValueDic.get(dateStr + "105");

            if(null != temp){

                String tempId = (String)temp.get(String.format("%s%d","cvPoint", cvPoint));

                myMap.put("Time",PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pfz.add(myMap);

            MyMap myMap1 = new MyMap();

            myMap1.put("Time", "");

            ContentValues temp1 = (ContentValues)powerValueDic.get(dateStr + "106");

            if(null != temp1){

                String tempId = (String)temp1.get(String.format("%s%d","cvPoint", cvPoint));

                myMap1.put("Time",PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pfa.add(myMap1);

            MyMap myMap2 = new MyMap();

            myMap2.put("Time", "");

            ContentValues temp2 = (ContentValues)powerValueDic.get(dateStr + "107");

            if(null != temp2){

                String tempId = (String)temp2.get(String.format("%s%d","cvPoint", cvPoint));

                myMap2.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pfb.add(myMap2);

            MyMap myMap3 = new MyMap();

            myMap3.put("Time", "");

            ContentValues temp3 = (ContentValues)powerValueDic.get(dateStr + "108");

            if(null != temp3){

                String tempId = (String)temp3.get(String.format("%s%d","cvPoint", cvPoint));

                myMap3.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pfc.add(myMap3);
        }

        hashMap.put("XRSData", pfz);

        hashMap.put("XRAAData", pfa);

        hashMap.put("XRABData", pfb);

        hashMap.put("XRACData", pfc);


        DBManager.getInstance().closeDatabase();

        sendNoti(paramMap, "YES", null, hashMap);

    }

    /**
     * Returns a list with only the clicked day, padded to two digits, e.g. month 3 day 5 gives
     * year + "-03-05"; on any exception it prints the trace and returns an empty list.
     */
    protected ArrayList getDiffFormatDateSetWithType(String XRCLICK) {
        ArrayList<Object> clickDayArray = new ArrayList<>();
        try {
            Date refDate = new Date(Long.parseLong(XRCLICK));
            int year = PublicDefine.getYearWithDate(refDate);
            String partYear = year + "-";
            //月
            int monthOfClickDate = PublicDefine.getMonthWithDate(refDate);
            String partMonth = partYear + String.format("%02d", monthOfClickDate) + "-";
            //天
            int clickDay = PublicDefine.getDayWithDate(refDate);
            clickDayArray.add(partMonth + String.format("%02d", clickDay));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clickDayArray;
    }

    /**
     * Each response list is added under its own key, so receivers of XLViewCommonNotification read
     * XRSData and the others straight from the Intent; HashMap and ArrayList go in as Serializable
     * extras.
     */
    private void  sendNoti(HashMap paramMap, String result, String errormsg, HashMap<String ,ArrayList> responseDic){

        Intent intent1 = new Intent("XLViewCommonNotification");

        intent1.putExtra("parameter", paramMap);

        intent1.putExtra("result", result);

        intent1.putExtra("error-msg", errormsg);

        for(Map.Entry<String ,ArrayList> entry: responseDic.entrySet()){

            intent1.putExtra(entry.getKey(),  entry.getValue());
        }

        mLocalBroadcastManager.sendBroadcast(intent1);

    }
}

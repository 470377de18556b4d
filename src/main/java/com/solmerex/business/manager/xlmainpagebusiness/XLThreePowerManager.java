/*
 * Builds the power view data for one measure point and broadcasts it locally. The view data covers
 * maximum demand for each month of the clicked year up to the current month, daily maximum,
 * average and minimum for the clicked month, and four 96-point curves for the clicked day.
 * getDiffFormatDateSetWithType first derives three key lists from XRCLICK: the months of the year,
 * the days of the month and the clicked day. loadData uses them for three queries: curve types 81
 * to 84 for the day, HistoryData_PowerNeeds for the months, and curve type 81 summaries for the
 * month's days. It then indexes each result by date and fills fixed-length lists in which a
 * missing row becomes empty strings. sendNoti sends every list in one Intent.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.NewDownloadDataManager;
import com.solmerex.business.manager.webservice.SyncThreePowerWithPointManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XLThreePowerManager extends BaseSyncManager {

    public final static String TAG = XLThreePowerManager.class.getSimpleName();

    private static XLThreePowerManager instance;

    /**
     * synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized XLThreePowerManager getInstance() {

        if (instance == null) {

            instance = new XLThreePowerManager();
        }
        return instance;

    }


    /**
     * Runs synchronously on the caller's thread; when it completes it always broadcasts result
     * "YES" with a null error message, even if every query came back empty.
     */
    public void loadData(HashMap paramMap) {

        String userId = (String) paramMap.get("userid");

        String mpointid = (String) paramMap.get("mpointid");

        String deviceid = (String) paramMap.get("deviceid");

        String  XRCLICK = (String)paramMap.get("XRCLICK");

        // Opened before the download wait and kept open through it until closeDatabase near the
        // end.
        DBManager.getInstance().openDatabase();

        // Always has the keys month, day and clickDay, though the lists are empty if XRCLICK
        // failed to parse there.
        HashMap dateMap = getDiffFormatDateSetWithType(XRCLICK);

        ArrayList monthArr = (ArrayList) dateMap.get("month");

        ArrayList dayArr = (ArrayList) dateMap.get("day");

        ArrayList clickDayArr = (ArrayList) dateMap.get("clickDay");

        Date clickDate = new Date(Long.parseLong(XRCLICK));

        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMdd");

        String  start = dateFormat1.format(clickDate);

        // Polls the three-power sync manager's loading flag every 20 ms, but only when this day is
        // not yet recorded as downloaded; an interruption is printed and reading goes ahead with
        // whatever is stored.
        if(!NewDownloadDataManager.getInstance().isSomeHasDownload("getEinstDataThirdPage", start, deviceid, mpointid)){

            try {

                while (SyncThreePowerWithPointManager.getInstance().getIsloading()) {

                    Thread.sleep(20);
               }
            }catch (Exception e){

                e.printStackTrace();

            }

        }

        // Types 81, 82, 83 and 84 for the clicked day become XRSData, XRAAData, XRABData and
        // XRACData respectively.
        ArrayList typeListDay = new ArrayList();

        typeListDay.add("81");

        typeListDay.add("82");

        typeListDay.add("83");

        typeListDay.add("84");

        //请求曲线
        Cursor cursor2 = DBManager.getInstance().query("CurveData", null, "cvCurveType in (" + PublicDefine.stringArrayListToString(typeListDay) +
                ")and cvDataTime in (" + PublicDefine.stringArrayListToString(clickDayArr) + ") and epid = ? and cvMeasureNo = ?", new String[]{deviceid, mpointid}, null, null, "cvDataTime", null);

        ArrayList<Object> requestCurveResult = PublicDefine.readAllValue(cursor2);

        cursor2.close();

        HashMap<String ,Object> requestCurveDic = new HashMap<>();

        for(int loopIndex = 0; loopIndex < requestCurveResult.size(); loopIndex++){

            ContentValues temp = (ContentValues)requestCurveResult.get(loopIndex);

            // Keys are date followed by curve type, e.g. clickDay + "82"; a duplicate key keeps
            // the last row read.
            requestCurveDic.put(String.format("%s", (String)temp.get("cvDataTime") + temp.get("cvCurveType")), temp);
        }

        // The chosen column names are used both in the query and when reading values later:
        // mpointid "0" selects hdZuiDaGonglv and its time, and any other point selects hdPosADMaxZ
        // and its time.
        String zuida = "hdPosADMaxZ";
        String zuidaTm = "hdPosADMaxZTm";
        if(mpointid.equals("0")){
            zuida = "hdZuiDaGonglv";
            zuidaTm = "hdZuiDaGonglvTime";
        }

        // Only hdDataType = 2 rows for the twelve "yyyy-MM" month keys are read; they are indexed
        // by hdDataTime so the month loop can look each one up.
        Cursor cursor3 = DBManager.getInstance().query("HistoryData_PowerNeeds", new String[]{"hdDataTime",
                        zuida, zuidaTm},
                "hdDataType = 2 and hdDataTime in (" + PublicDefine.stringArrayListToString(monthArr) + ") and epid = ? and hdMeasureNo = ?", new String[]{PublicDefine.nullStringReturn(deviceid), PublicDefine.nullStringReturn(mpointid)}, null, null, null, null);

        ArrayList<Object> powerValueArray = PublicDefine.readAllValue(cursor3);

        cursor3.close();

        HashMap<String ,Object> powerValueDic = new HashMap<>();

        for( int loopIndex = 0; loopIndex < powerValueArray.size(); loopIndex++){

            ContentValues temp = (ContentValues)powerValueArray.get(loopIndex);

            powerValueDic.put(String.format("%s", temp.get("hdDataTime")), temp);
        }

        ArrayList typeList = new ArrayList();

        typeList.add("81");

        //请求曲线
        Cursor cursor1 = DBManager.getInstance().query("CurveData",  new String[]{"cvDataTime", "cvAvg", "cvMax", "cvMin"}, "cvCurveType in (" + PublicDefine.stringArrayListToString(typeList) + ")and cvDataTime in (" + PublicDefine.stringArrayListToString(dayArr) + ") and epid = ? and cvMeasureNo = ?", new String[]{deviceid, mpointid}, null, null, "cvDataTime", null);

        ArrayList<Object> requestDaysCurveResult = PublicDefine.readAllValue(cursor1);

        cursor1.close();


        HashMap<String ,Object> curveValueDic = new HashMap<>();

        for(int loopIndex = 0; loopIndex < requestDaysCurveResult.size(); loopIndex++){

            ContentValues temp = (ContentValues)requestDaysCurveResult.get(loopIndex);

            curveValueDic.put(String.format("%s",  (String)temp.get("cvDataTime")), temp);
        }

        HashMap<String ,ArrayList>  hashMap = new HashMap<String ,ArrayList>();


        int yearOfClickDate = PublicDefine.getYearWithDate(clickDate);

        int monthOfClickDate = PublicDefine.getMonthWithDate(clickDate);

        String partYear = yearOfClickDate + "-";

        ArrayList monthValueArr = new ArrayList();

        Date now = new Date(System.currentTimeMillis());

        int realmonth = 12;

        // Past years list all 12 months; for the current year (or a later one), the list stops at
        // the current month, e.g. 4 entries when getMonthWithDate reports 4 for now.
        if(yearOfClickDate >= PublicDefine.getYearWithDate(now)){

            realmonth = PublicDefine.getMonthWithDate(now);

        }

        // Builds keys "yyyy-01" onward to match hdDataTime; a month without a row keeps both
        // Maximumdemand fields as empty strings, so entry i-1 is always month i.
        for(int i = 1; i <= realmonth; i++) {

           String month =  partYear + String.format("%02d", i);

            ContentValues temp = (ContentValues)powerValueDic.get(month);

            MyMap  myMap = new MyMap();

            myMap.put("Maximumdemand", "");

            myMap.put("Maximumdemand_time", "");

            if(null != temp){

                String tempId = (String)temp.get(zuida);

                myMap.put("Maximumdemand", PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));

                // The stored time string is converted by getMilisecondStr before it is sent, while
                // the demand value goes through stringForSomePointWithMultiple like every other
                // numeric field here.
                myMap.put("Maximumdemand_time", PublicDefine.getMilisecondStr((String)temp.get(zuidaTm)));
            }

            monthValueArr.add(myMap);
        }

        hashMap.put("data", monthValueArr);

        ArrayList maxValueArr = new ArrayList();

        ArrayList avgValueArr = new ArrayList();

        ArrayList minValueArr = new ArrayList();

        // One entry per day of the clicked month, so the three daily lists are parallel and index
        // i-1 is day i; days without a type 81 row get empty strings in all three.
        int days =  PublicDefine.daysOfMonthWithDate(clickDate);

        String partMonth = partYear + String.format("%02d", monthOfClickDate) + "-";


        for (int i = 1; i <= days; i++){

            String tmpday = partMonth + String.format("%02d", i);

            ContentValues temp = (ContentValues)curveValueDic.get(tmpday);

            MyMap myMapMax = new MyMap();

            MyMap myMapAvg = new MyMap();

            MyMap myMapMin = new MyMap();

            myMapMax.put("DMaxpower", "");

            myMapAvg.put("Daverpower", "");

            myMapMin.put("DMinpower", "");

            if(null != temp){

                String tempMax = (String)temp.get("cvMax");

                myMapMax.put("DMaxpower", PublicDefine.stringForSomePointWithMultiple(tempMax, 2, 1));

                String tempAvg = (String)temp.get("cvAvg");

                myMapAvg.put("Daverpower", PublicDefine.stringForSomePointWithMultiple(tempAvg, 2, 1));

                String tempMin = (String)temp.get("cvMin");

                myMapMin.put("DMinpower", PublicDefine.stringForSomePointWithMultiple(tempMin, 2, 1));
            }

            maxValueArr.add(myMapMax);

            avgValueArr.add(myMapAvg);

            minValueArr.add(myMapMin);
        }

        hashMap.put("Dailymaximumpower", maxValueArr);


        hashMap.put("Dailyaveragepower", avgValueArr);


        hashMap.put("Dailyminimumpower", minValueArr);

        ArrayList pz = new ArrayList();

        ArrayList pa = new ArrayList();

        ArrayList pb = new ArrayList();

        ArrayList pc = new ArrayList();

        // Columns cvPoint1 to cvPoint96 give exactly 96 entries per list; every curve is looked up
        // with the single clicked-day key, so an empty clickDay list leaves all Time values empty.
        for (int  cvPoint = 1; cvPoint < 97; cvPoint ++){

            String dateStr = "";

            if(PublicDefine.isArrListLengthMoreThanZero(clickDayArr)){

                dateStr = (String)clickDayArr.get(0);
            }

            MyMap myMap = new MyMap();

            myMap.put("Time", "");

            ContentValues temp = (ContentValues)requestCurveDic.get(dateStr + "81");

            if(null != temp){

                String tempId = (String)temp.get(String.format("%s%d","cvPoint", cvPoint));

                myMap.put("Time",PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pz.add(myMap);

            MyMap myMap1 = new MyMap();

            myMap1.put("Time", "");

            ContentValues temp1 = (ContentValues)requestCurveDic.get(dateStr + "82");

            if(null != temp1){

                String tempId = (String)temp1.get(String.format("%s%d","cvPoint", cvPoint));

                myMap1.put("Time",PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pa.add(myMap1);

            MyMap myMap2 = new MyMap();

            myMap2.put("Time", "");

            ContentValues temp2 = (ContentValues)requestCurveDic.get(dateStr + "83");

            if(null != temp2){

                String tempId = (String)temp2.get(String.format("%s%d","cvPoint", cvPoint));

                myMap2.put("Time",PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pb.add(myMap2);

            MyMap myMap3 = new MyMap();

            myMap3.put("Time", "");

            ContentValues temp3 = (ContentValues)requestCurveDic.get(dateStr + "84");

            if(null != temp3){

                String tempId = (String)temp3.get(String.format("%s%d","cvPoint", cvPoint));

                myMap3.put("Time",PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1));
            }

            pc.add(myMap3);
        }

        hashMap.put("XRSData", pz);

        hashMap.put("XRAAData", pa);

        hashMap.put("XRABData", pb);

        hashMap.put("XRACData", pc);


        DBManager.getInstance().closeDatabase();

        sendNoti(paramMap, "YES", null, hashMap);

    }


    /**
     * Example for a click on month 2, day 5 of year Y: month holds "Y-01" to "Y-12", day holds
     * "Y-02-01" through the last day that daysOfMonthWithDate reports, and clickDay holds
     * "Y-02-05". Any exception is printed, and lists filled before it keep their entries.
     */
    protected HashMap getDiffFormatDateSetWithType(String XRCLICK) {
        HashMap hashMap = new HashMap();
        ArrayList<Object> monthArray = new ArrayList<>();
        ArrayList<Object> dayArray = new ArrayList<>();
        ArrayList<Object> clickDayArray = new ArrayList<>();
        try {
           Date refDate = new Date(Long.parseLong(XRCLICK));
            //月和天数  成为需要查询的月时间段
            int year = PublicDefine.getYearWithDate(refDate);
            String partYear = year + "-";
            for (int i = 1; i < 13; i++) {
                monthArray.add(partYear + String.format("%02d", i));
            }
            //月
            int monthOfClickDate = PublicDefine.getMonthWithDate(refDate);
            int days = PublicDefine.daysOfMonthWithDate(refDate);
            String partMonth = partYear + String.format("%02d", monthOfClickDate) + "-";
            for (int i = 1; i <= days; i++) {
                dayArray.add(partMonth + String.format("%02d", i));
            }
            //天
            int clickDay = PublicDefine.getDayWithDate(refDate);
            clickDayArray.add(partMonth + String.format("%02d", clickDay));
        } catch (Exception e) {
            e.printStackTrace();
        }
        hashMap.put("month", monthArray);
        hashMap.put("day", dayArray);
        hashMap.put("clickDay", clickDayArray);
        return hashMap;
    }

    /**
     * Each response list goes in as a Serializable extra under its own key, so receivers read
     * Dailymaximumpower and the others straight from the Intent; it is delivered through the local
     * broadcast manager only.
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

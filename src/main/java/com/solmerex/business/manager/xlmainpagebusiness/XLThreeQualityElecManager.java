/*
 * Gathers energy and power figures for one measuring point of one device from the local database
 * and broadcasts them in a local intent. loadData reads its inputs from a parameter map and asks
 * getDiffFormatDateSetWithTypeNew for the date keys to query. If the clicked month has not been
 * downloaded, it first waits for the point sync manager to finish loading. It then runs two
 * queries, indexes the rows by date string and builds fixed-length lists in which missing dates
 * become empty strings. sendNoti places each list in the intent under its own key, and the
 * database is opened at the start of loadData and closed just before that broadcast.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.NewDownloadDataManager;
import com.solmerex.business.manager.webservice.SyncThreeEQulityWithPointManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XLThreeQualityElecManager extends BaseSyncManager
{

    public static final String TAG = XLThreeQualityElecManager.class.getSimpleName();

    private static XLThreeQualityElecManager instance;

    /**
     * Creates the single shared instance on first use; synchronized so that concurrent first calls
     * end up with the same object.
     */
    public static synchronized XLThreeQualityElecManager getInstance()
    {
        if (instance == null)
        {
            instance = new XLThreeQualityElecManager();
        }
        return instance;
    }

    /**
     * Expects "XRMEDay" and "XRCLICK" as millisecond timestamps and "numberofrecords" as an
     * integer, all as strings; the parse calls below throw on anything else.
     */
    @SuppressWarnings(
    {
            "rawtypes", "unchecked"
    })
    public void loadData(HashMap paramMap)
    {
        String userId = (String) paramMap.get("userid");
        String mpointid = (String) paramMap.get("mpointid");
        String deviceid = (String) paramMap.get("deviceid");
        String XRMEDay = (String) paramMap.get("XRMEDay");
        String XRCLICK = (String) paramMap.get("XRCLICK");
        String numberofrecords = (String) paramMap.get("numberofrecords");

        DBManager.getInstance().openDatabase();

        // dateArr holds year, month and day keys for the energy query, while dayArr holds only the
        // day keys for the curve query.
        HashMap dayResult = getDiffFormatDateSetWithTypeNew(XRMEDay, numberofrecords, XRCLICK);
        ArrayList dateArr = (ArrayList) dayResult.get("all");
        ArrayList dayArr = (ArrayList) dayResult.get("day");
        Date clickDate = new Date(Long.parseLong(XRCLICK));
        int num = Integer.parseInt(numberofrecords);
        // days is the full length of the clicked month, so the daily lists always have that many
        // entries; in a 30-day month viewed on the 10th, entries 11 to 30 stay empty because those
        // keys were never queried.
        int days = PublicDefine.daysOfMonthWithDate(clickDate);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        String dateStr = dateFormat.format(clickDate);
        // The wait happens only when the clicked month, formatted as yyyyMM, is not marked as
        // downloaded for this device and point; it polls every 20 ms until loading ends, so the
        // queries below see the synced rows.
        if (!NewDownloadDataManager.getInstance().isSomeHasDownload("getEacctDataThirdPage", dateStr, deviceid, mpointid))
        {
            try
            {
                while (SyncThreeEQulityWithPointManager.getInstance().getIsloading())
                {
                    Thread.sleep(20);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The date keys are joined into the SQL text, while the device and point ids are passed as
        // bound arguments after nullStringReturn.
        Cursor cursorPower = DBManager.getInstance().query("HistoryData_PowerValue", new String[]
        {
                "hdDataTime", "hdPowerValuePosAEZ"
        }, "hdDataTime in (" + PublicDefine.stringArrayListToString(dateArr) + ") and epid = ? and hdMeasureNo = ?", new String[]
        {
                PublicDefine.nullStringReturn(deviceid), PublicDefine.nullStringReturn(mpointid)
        }, null, null, null, null);
        ArrayList<Object> powerValueArray = PublicDefine.readAllValue(cursorPower);
        cursorPower.close();

        ArrayList typeList = new ArrayList();
        typeList.add("81");
        // Only curve type "81" is read, and rows are ordered by cvDataTime.
        Cursor cursor1 = DBManager.getInstance().query("CurveData", new String[]
        {
                "cvDataTime", "cvAvg", "cvMax", "cvMin"
        }, "cvCurveType in (" + PublicDefine.stringArrayListToString(typeList) + ")" + "and cvDataTime in (" + PublicDefine.stringArrayListToString(dayArr) + ")"
                + " and epid = ? and cvMeasureNo = ?", new String[]
        {
                PublicDefine.nullStringReturn(deviceid), PublicDefine.nullStringReturn(mpointid)
        }, null, null, "cvDataTime", null);
        ArrayList<Object> requestDaysCurveResult = PublicDefine.readAllValue(cursor1);
        cursor1.close();

        // Indexing rows by their time string turns each later lookup into one map get; if two rows
        // share a time, the one read last wins.
        HashMap<String, Object> powerValueDic = new HashMap<String, Object>();
        int loopCount = powerValueArray.size();
        for (int loopIndex = 0; loopIndex < loopCount; loopIndex++)
        {

            ContentValues temp = (ContentValues) powerValueArray.get(loopIndex);
            powerValueDic.put(String.format("%s", temp.get("hdDataTime")), temp);
        }
        HashMap<String, Object> curveValueDic = new HashMap<String, Object>();
        int curveloopCount = requestDaysCurveResult.size();
        for (int loopIndex = 0; loopIndex < curveloopCount; loopIndex++)
        {
            ContentValues temp = (ContentValues) requestDaysCurveResult.get(loopIndex);
            curveValueDic.put(String.format("%s", (String) temp.get("cvDataTime")), temp);
        }

        HashMap<String, ArrayList> resultMap = new HashMap<String, ArrayList>();
        // Year keys are plain years, so a start in 2021 with numberofrecords 3 looks up "2021",
        // "2022" and "2023", the same keys the helper queried.
        int year = PublicDefine.getYearWithDate(new Date(Long.parseLong(XRMEDay)));

        ArrayList yearArr = new ArrayList();
        for (int i = 0; i < num; i++)
        {
            String yearStr = "" + (year + i);
            ContentValues temp = (ContentValues) powerValueDic.get(yearStr);
            MyMap myMap = new MyMap();
            // Each entry starts as an empty string, so a date with no row keeps its position in
            // the list; energy values use the arguments 0 and 1.0, and curve values below use 2.
            myMap.put("Yearelectricity", "");
            if (temp != null)
            {
                String tempId = (String) temp.get("hdPowerValuePosAEZ");
                myMap.put("Yearelectricity", PublicDefine.stringForSomePointWithMultiple(tempId, 0, 1.0));
            }
            yearArr.add(myMap);
        }
        resultMap.put("XRTYearelectricity", yearArr);

        int yearOfClickDate = PublicDefine.getYearWithDate(clickDate);
        String partYear = yearOfClickDate + "-";
        ArrayList monthArr = new ArrayList();
        // This always yields twelve month keys, such as "2024-01" to "2024-12", even when the
        // query stopped at the current month.
        for (int i = 1; i < 13; i++)
        {
            String month = partYear + String.format("%02d", i);
            ContentValues temp = (ContentValues) powerValueDic.get(month);
            MyMap myMap = new MyMap();
            myMap.put("Monthelectricity", "");
            if (temp != null)
            {
                String tempId = (String) temp.get("hdPowerValuePosAEZ");
                myMap.put("Monthelectricity", PublicDefine.stringForSomePointWithMultiple(tempId, 0, 1.0));
            }

            monthArr.add(myMap);
        }
        resultMap.put("XRTMonthelectricity", monthArr);

        int monthOfClickDate = PublicDefine.getMonthWithDate(clickDate);
        // partMonth looks like "2024-03-", so the day keys become "2024-03-01" and onward.
        String partMonth = partYear + String.format("%02d", monthOfClickDate) + "-";
        ArrayList daysArr = new ArrayList();
        for (int i = 1; i <= days; i++)
        {
            String dayStr = partMonth + String.format("%02d", i);
            ContentValues temp = (ContentValues) powerValueDic.get(dayStr);
            MyMap myMap = new MyMap();
            myMap.put("Dayelectricity", "");
            if (temp != null)
            {
                String tempId = (String) temp.get("hdPowerValuePosAEZ");
                myMap.put("Dayelectricity", PublicDefine.stringForSomePointWithMultiple(tempId, 0, 1.0));
            }

            daysArr.add(myMap);
        }
        resultMap.put("XRTDayelectricity", daysArr);

        ArrayList maxValueArr = new ArrayList();
        ArrayList avgValueArr = new ArrayList();
        ArrayList minValueArr = new ArrayList();
        // The three lists are filled in step, so index i-1 in each refers to the same day.
        for (int i = 1; i <= days; i++)
        {
            String tmpday = partMonth + String.format("%02d", i);
            ContentValues temp = (ContentValues) curveValueDic.get(tmpday);
            MyMap myMapMax = new MyMap();
            MyMap myMapAvg = new MyMap();
            MyMap myMapMin = new MyMap();
            myMapMax.put("DMaxpower", "");
            myMapAvg.put("Daverpower", "");
            myMapMin.put("DMinpower", "");
            if (temp != null)
            {
                String tempMax = (String) temp.get("cvMax");
                myMapMax.put("DMaxpower", PublicDefine.stringForSomePointWithMultiple(tempMax, 2, 1.0));
                String tempAvg = (String) temp.get("cvAvg");
                myMapAvg.put("Daverpower", PublicDefine.stringForSomePointWithMultiple(tempAvg, 2, 1.0));
                String tempMin = (String) temp.get("cvMin");
                myMapMin.put("DMinpower", PublicDefine.stringForSomePointWithMultiple(tempMin, 2, 1.0));
            }

            maxValueArr.add(myMapMax);
            avgValueArr.add(myMapAvg);
            minValueArr.add(myMapMin);
        }
        resultMap.put("Dailymaximumpower", maxValueArr);
        resultMap.put("Dailyaveragepower", avgValueArr);
        resultMap.put("Dailyminimumpower", minValueArr);

        // Closed only after every row has been copied into the result lists, since nothing after
        // this reads the database.
        DBManager.getInstance().closeDatabase();

        // Success is always reported as "YES" with a null error message.
        sendNoti(paramMap, "YES", null, resultMap);

    }

    // 返回年、月、日三组日期字符串，"all" 为全部，"day" 仅为日
    protected HashMap getDiffFormatDateSetWithTypeNew(String XRMEDay, String numberofrecords, String XRCLICK)
    {
        // Any parse failure is caught, and the keys added before it are still returned, so "all"
        // and "day" may be partial or empty.
        HashMap hashMap = new HashMap();
        ArrayList<Object> resultArray = new ArrayList<Object>();
        ArrayList<Object> dayresultArray = new ArrayList<Object>();
        try
        {
            int i = 0;

            // 查询年：从起始年开始共 num 年
            int year = PublicDefine.getYearWithDate(new Date(Long.parseLong(XRMEDay)));
            int num = Integer.parseInt(numberofrecords);
            for (i = 0; i < num; i++)
            {
                resultArray.add("" + (year + i));
            }

            // 查询月：点击年份的1月起，到12月或当前月
            Date clickDate = new Date(Long.parseLong(XRCLICK));
            Date currentDate = new Date(System.currentTimeMillis());
            int months = 12;
            int clickY = PublicDefine.getYearWithDate(clickDate);
            int currentY = PublicDefine.getYearWithDate(currentDate);
            // For the current or a later year, months are cut to the current month; in May that
            // gives "YYYY-01" to "YYYY-05".
            if (clickY >= currentY)
            {
                months = PublicDefine.getMonthWithDate(currentDate); // 返回当前的月或者12月
            }

            int yearOfClickDate = PublicDefine.getYearWithDate(clickDate);
            String partYear = yearOfClickDate + "-";
            for (i = 1; i <= months; i++)
            {

                resultArray.add(partYear + String.format("%02d", i));
            }

            // 查询日：点击月份的1日起，到月底或当天
            int monthOfClickDate = PublicDefine.getMonthWithDate(clickDate);
            int days = PublicDefine.daysOfMonthWithDate(clickDate);
            // When the clicked month is not before the current one, days become today's day of the
            // month, and that also holds for a month in the future.
            if (!PublicDefine.isBeforeMonth(clickDate, currentDate))
            { // 如果点击的不早于本月
                days = PublicDefine.getDayWithDate(currentDate); // 返回当前的日期
            }
            String partMonth = partYear + String.format("%02d", monthOfClickDate) + "-";
            for (i = 1; i <= days; i++)
            {
                resultArray.add(partMonth + String.format("%02d", i));
                // Each day key goes into both lists, so "all" holds years, then months, then days,
                // in that order.
                dayresultArray.add(partMonth + String.format("%02d", i));
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        hashMap.put("day", dayresultArray);
        hashMap.put("all", resultArray);
        return hashMap;
    }

    /**
     * The intent carries the action "XLViewCommonNotification" with extras "parameter", "result"
     * and "error-msg", plus one extra per responseDic entry, and it is sent through the
     * mLocalBroadcastManager inherited from BaseSyncManager.
     */
    private void sendNoti(HashMap paramMap, String result, String errormsg, HashMap<String, ArrayList> responseDic)
    {

        Intent intent = new Intent("XLViewCommonNotification");
        intent.putExtra("parameter", paramMap);
        intent.putExtra("result", result);
        intent.putExtra("error-msg", errormsg);
        Iterator<Map.Entry<String, ArrayList>> it = responseDic.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, ArrayList> entry = it.next();
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        mLocalBroadcastManager.sendBroadcast(intent);
    }

}

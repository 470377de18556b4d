/*
 * Builds the data for the user-total page from the local database and delivers it as one local
 * broadcast. loadData waits for the sync manager to finish loading, then walks the users of the
 * current main account, their devices and each device's measuring points. A host point goes to
 * formatTotalMeters, which fills the host totals, the daily and monthly energy lists and the
 * two-day curves. Every other point becomes a sub-device entry with real-time readings and this
 * month's maximum demand. Date keys come from getDiffFormatDateSetWithType and getTwoDays, and
 * sendNoti sends the filled result map; the database stays open from the start of loadData until
 * just before that send.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.SyncUserTotalManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XLUserTotalManager extends BaseSyncManager
{
    /**
     * Lazily created single instance, shared by every caller of getInstance.
     */
    private static XLUserTotalManager instance;
    public static final String TAG = XLUserTotalManager.class.getSimpleName();

    /**
     * Synchronized so that callers racing on the first call all get the same instance rather than
     * each creating one.
     */
    public synchronized static XLUserTotalManager getInstance ()
    {
        if (instance == null)
        {
            instance = new XLUserTotalManager();
        }

        return instance;
    }

    /**
     * paramMap is not read here; it is passed back unchanged as the "parameter" extra of the
     * broadcast. Results go out under "subdevice", "Hostdeviceinfo", "HostValue",
     * "HDayelectricity", "HMonthelectricity", "HYesterdayPower" and "HCurrentPower", the last six
     * only when a host point is found.
     */
    public void loadData(HashMap paramMap){
        HashMap<String,ArrayList> resultMap = new HashMap<String, ArrayList>();
        // Opened before the wait so that every query below runs on this connection; it is closed
        // only after the sort, just before the broadcast.
        DBManager.getInstance().openDatabase();
        //此线程结束后开始加载数据库。
        try {
            // Busy-polls every 20 ms until the sync manager reports it is no longer loading, so
            // the rows read below are the ones the sync wrote. An interruption of the sleep lands
            // in the catch, which ends the wait early and goes on reading.
            while (SyncUserTotalManager.getInstance().getIsloading()) {
                Thread.sleep(20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only UserInfo rows whose accountid matches the current main account are processed.
        Cursor cursor = DBManager.getInstance().query("UserInfo", new String[] {"id", "name"},
                "accountid = ?", new String[] {PublicDefine.nullStringReturn(LoginAccountInfo.getInstance().currentMainAccount) }, null, null, null, null);
        ArrayList<Object> arrayList = PublicDefine.readAllValue(cursor);
        cursor.close();
        //保存子电能表。
        ArrayList subarrayList = new ArrayList();

        // Stored up front so the "subdevice" key is present even when no sub-device point is
        // found.
        resultMap.put("subdevice",subarrayList);

        Iterator<Object> iterableResult = arrayList.iterator();
        while (iterableResult.hasNext()) {
            ContentValues hashMap = (ContentValues) iterableResult.next();
            String userid = (String)hashMap.get("id");
            String username = (String)hashMap.get("name");
            //该用户分组下的回路
            cursor = DBManager.getInstance().query("GroupInfo", new String[] {"mpointid"},
                    "userId = ?", new String[] {userid}, null, null, null, null);
            ArrayList<Object> arrayListZong = PublicDefine.readAllValue(cursor);
            cursor.close();

            // Collects the mpointid of every GroupInfo row for this user; it is used below to
            // decide each sub-device's "identifier".
            ArrayList pointZong = new ArrayList();
            Iterator<Object> zongIter = arrayListZong.iterator();
            while (zongIter.hasNext()) {
                 hashMap = (ContentValues) zongIter.next();


                 pointZong.add(PublicDefine.nullStringReturn((String)hashMap.get("mpointid")));
            }

            cursor = DBManager.getInstance().query("DeviceInfo", new String[] {"id"},
                    "userId = ?", new String[] {userid}, null, null, null, null);
            ArrayList<Object> arrayList1 = PublicDefine.readAllValue(cursor);
            cursor.close();

            Iterator<Object> iterator = arrayList1.iterator();
            while (iterator.hasNext()) {
                hashMap = (ContentValues) iterator.next();
                String deviceid = (String)hashMap.get("id");
                // Each point row supplies id, isHost and name; the device id is reused with the
                // point id as the key for the real-time, demand and history tables.
                cursor = DBManager.getInstance().query("MPointInfo", new String[] {"id, isHost, name, isFocused"},
                        "epid = ?", new String[] {deviceid}, null, null, null, null);
                ArrayList<Object> arrayList2 = PublicDefine.readAllValue(cursor);
                cursor.close();
                Iterator<Object> i = arrayList2.iterator();
                while (i.hasNext()) {
                    final ContentValues mpoint = (ContentValues) i.next();
                    String  mpointid=(String)mpoint.get("id");
                    // Real-time row for this point on this device; its values are used only in the
                    // sub-device branch, because formatTotalMeters runs its own query for a host
                    // point.
                    cursor = DBManager.getInstance().query("RealTimeData_WebService", null,
                            "rtMeasureNo = ? and epid = ?", new String[] {mpointid,deviceid}, null, null, null, null);
                    ArrayList<Object> arrayList3 = PublicDefine.readAllValue(cursor);
                    cursor.close();
                    MyMap myMap = new MyMap();
                    // Only the exact string "1" marks a host (summary) point; any other value
                    // makes it a sub-device.
                    boolean ishost = mpoint.get("isHost").equals("1");
                    if( ishost )  //汇总表
                    {
                        myMap.put("username",PublicDefine.nullStringReturn(username)); //客户名称
                        myMap.put("userid",PublicDefine.nullStringReturn(userid));


                        myMap.put("mpointname",PublicDefine.nullStringReturn((String)mpoint.get("name")));
                        myMap.put("mpointid",PublicDefine.nullStringReturn((String)mpoint.get("id")));
                        myMap.put("devicename","");
                        myMap.put("deviceid",PublicDefine.nullStringReturn(deviceid));

                        ArrayList arrayList4 = new ArrayList();
                        arrayList4.add(myMap);
                        // Each host point replaces "Hostdeviceinfo" with a new one-element list,
                        // so when several host points exist the last one processed wins. The same
                        // holds for the keys formatTotalMeters writes.
                        resultMap.put("Hostdeviceinfo",arrayList4);

                        //根据下面每条电能表信息在数据库中查找电量信息
                        formatTotalMeters(resultMap,
                                PublicDefine.nullStringReturn(deviceid),
                                PublicDefine.nullStringReturn((String)mpoint.get("id")),DBManager.getInstance());
                        // Skips the sub-device fields, so a host point never appears in the
                        // "subdevice" list.
                        continue;
                    }
                    // The map is added before it is filled; the list holds the same object, so the
                    // puts below still show up in it.
                    subarrayList.add(myMap);
                    resultMap.put("subdevice",subarrayList);

                    myMap.put("username",PublicDefine.nullStringReturn(username)); //客户名称
                    myMap.put("userid",PublicDefine.nullStringReturn(userid));


                    myMap.put("mpointname",PublicDefine.nullStringReturn((String)mpoint.get("name")));
                    myMap.put("mpointid",PublicDefine.nullStringReturn((String)mpoint.get("id")));
                    myMap.put("devicename","");
                    myMap.put("deviceid",PublicDefine.nullStringReturn(deviceid));
                    //1 表示该回路属于用户分组，2 表示不属于
                    myMap.put("identifier","2");
                    // A point named in one of the user's groups gets "1"; for example, if
                    // pointZong holds the mpointid of this point, "2" is overwritten with "1".
                    if (pointZong.contains(mpointid)){
                        myMap.put("identifier","1");
                    }
                    // Blank defaults stay in place when no real-time row exists for the point.
                    myMap.put("power","");  //实时功率 rtNowActivePower
                    myMap.put("powervalue","");  //电能示值 rtdiannengshizhi
                    myMap.put("powerfactor",""); //功率因数 rtgonglvyinshu
                    myMap.put("Aelectirc","");    //A相电流
                    myMap.put("Belectirc","");    //B相电流
                    myMap.put("Celectirc","");    //C相电流

                    myMap.put("Avoltage","");    //A相电压
                    myMap.put("Bvoltage","");    //B相电压
                    myMap.put("Cvoltage","");    //C相电压
                    Iterator<Object> iterableResult2 = arrayList3.iterator();
                    // Only the first real-time row is used. Power, energy reading and power factor
                    // keep 2 decimals, currents 3 and voltages 1.
                    if (iterableResult2.hasNext()) {
                        final ContentValues hashMap2 = (ContentValues) iterableResult2.next();

                        myMap.put("power", PublicDefine.stringForSomePoint((String) hashMap2.get("rtNowActivePower"),2));
                        myMap.put("powervalue", PublicDefine.stringForSomePoint((String) hashMap2.get("rtdiannengshizhi"),2));
                        myMap.put("powerfactor", PublicDefine.stringForSomePoint((String) hashMap2.get("rtgonglvyinshu"),2));
                        myMap.put("Aelectirc", PublicDefine.stringForSomePoint((String) hashMap2.get("rtACurrent"),3));
                        myMap.put("Belectirc", PublicDefine.stringForSomePoint((String) hashMap2.get("rtBCurrent"),3));
                        myMap.put("Celectirc", PublicDefine.stringForSomePoint((String) hashMap2.get("rtCCurrent"),3));
                        myMap.put("Avoltage", PublicDefine.stringForSomePoint((String) hashMap2.get("rtAVolt"),1));
                        myMap.put("Bvoltage", PublicDefine.stringForSomePoint((String) hashMap2.get("rtBVolt"),1));
                        myMap.put("Cvoltage", PublicDefine.stringForSomePoint((String) hashMap2.get("rtCVolt"),1));
                    }
                    //历史最大需量
                    String zuida = "hdPosADMaxZ";
                    String zuidaTm = "hdPosADMaxZTm";
                    Date nowDate = new Date( System.currentTimeMillis() );
                    // The current month in "yyyy-MM" form, compared with hdDataTime to pick this
                    // month's demand record.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");


                    String month = sdf.format( nowDate);

                    // Only rows with hdDataType = 2 for this month, device and point are read.
                    cursor = DBManager.getInstance().query("HistoryData_PowerNeeds", new String[] {"hdDataTime",zuida,zuidaTm},
                            "hdDataType = 2 and hdDataTime = ? and epid = ? and hdMeasureNo = ?",
                            new String[] {month, PublicDefine.nullStringReturn(deviceid),PublicDefine.nullStringReturn(mpointid)}, null, null, null, null);
                    ArrayList<Object> powerValueArray = PublicDefine.readAllValue(cursor);
                    cursor.close();

                    MyMap xuliangMap = new MyMap();
                    xuliangMap.put("Value","");
                    xuliangMap.put("Time",""); //时间

                    // Maxdemand is always a one-element list, so the receiver finds an entry even
                    // when no demand row exists, with blank Value and Time.
                    ArrayList arrayListxuliang = new ArrayList();
                    arrayListxuliang.add(xuliangMap);


                    Iterator<Object> iterableResult1 = powerValueArray.iterator();
                    if (iterableResult1.hasNext()){
                        final ContentValues temp = (ContentValues) iterableResult1.next();
                        String tempId = (String) temp.get(zuida);

                        // The first matching row gives the value with 2 decimals and multiplier
                        // 1.0; its time column is converted by getMilisecondStr.
                        xuliangMap.put("Value",PublicDefine.stringForSomePointWithMultiple(tempId,2,1.0));
                        xuliangMap.put("Time",PublicDefine.getMilisecondStr((String) temp.get(zuidaTm)));
                    }
                    myMap.put("Maxdemand",arrayListxuliang);//历史最大需量

                }
            }
        }
        // Ascending by "identifier", so points in the user's groups ("1") come before the others
        // ("2").
        Collections.sort(subarrayList,new MyComparator("identifier", true));
        DBManager.getInstance().closeDatabase();
        // Always reports "YES" with a null error message; nothing in this method sends a failure.
        sendNoti(paramMap, "YES", null, resultMap);
    }

    //电能量
    private void formatTotalMeters(HashMap resultMap,String epid,String mpointid,DBManager dbManager){
        Cursor cursor1 = null;
        Cursor cursor3 = null;


        cursor3 = dbManager.query("RealTimeData_WebService", null,
                "rtMeasureNo = ? and epid = ?", new String[] {mpointid,epid}, null, null, null, null);
        ArrayList<Object> arrayList3 = PublicDefine.readAllValue(cursor3);
        cursor3.close();

        ArrayList arrayList = new ArrayList();
        // HostValue has a fixed order: index 0 real-time power, index 1 today's energy, index 2
        // this month's energy. The maps are filled below through the references already in the
        // list.
        resultMap.put("HostValue",arrayList);
        MyMap gonglv = new MyMap();
        gonglv.put("Value",""); //实时功率
        arrayList.add(gonglv);

        MyMap ridianliang = new MyMap();
        ridianliang.put("Value",""); //今日电量
        arrayList.add(ridianliang);

        MyMap yuedianliang = new MyMap();
        yuedianliang.put("Value",""); //本月电量
        arrayList.add(yuedianliang);


        Iterator<Object> iterableResult2 = arrayList3.iterator();
        // Only the first real-time row counts; both energies are rounded to 0 decimals and power
        // to 2.
        if (iterableResult2.hasNext()) {
            final ContentValues hashMap2 = (ContentValues) iterableResult2.next();
            ridianliang.put("Value", PublicDefine.stringForSomePoint((String) hashMap2.get("rtPosAEPowerValue"),0)); //今日电量
            yuedianliang.put("Value", PublicDefine.stringForSomePoint((String) hashMap2.get("rtMPosAEPowerValue"),0)); //本月电量
            gonglv.put("Value", PublicDefine.stringForSomePoint((String) hashMap2.get("rtNowActivePower"),2)); //实时功率
        }


        HashMap hashMap = getDiffFormatDateSetWithType();
        ArrayList dateArr = (ArrayList) hashMap.get("zong");
        // The IN list is built by concatenating all 43 strings of "zong" (31 days plus 12 months),
        // so day and month rows come back in one query; only device and point are bound as
        // arguments.
        cursor3 = dbManager.query("HistoryData_PowerValue", new String[]{"hdDataTime", "hdPowerValuePosAEZ"},
                "hdDataTime in (" + PublicDefine.stringArrayListToString(dateArr) + ") and epid = ? and hdMeasureNo = ?",
                new String[]{
                        PublicDefine.nullStringReturn(epid), PublicDefine.nullStringReturn(mpointid)},
                null, null,
                null, null);
        ArrayList<Object> powerValueArray = PublicDefine.readAllValue(cursor3);
        cursor3.close();
        HashMap<String, Object> powerValueDic = new HashMap<String, Object>();
        ContentValues temp;
        String dateStr;
        String tempId;

        // Rows are keyed by their hdDataTime text, so both day keys and month keys can be looked
        // up below; a later row with the same time replaces an earlier one.
        int loopCount = powerValueArray.size();
        int loopIndex = 0;
        for (loopIndex = 0; loopIndex < loopCount; ++loopIndex)
        {
            temp = (ContentValues) powerValueArray.get(loopIndex);
            powerValueDic.put(String.format("%s", temp.get("hdDataTime")), temp);
        }


        ArrayList resultArr = new ArrayList();
        ArrayList ridate = (ArrayList) hashMap.get("ri");
        int i;
        // Relies on "ri" holding 31 entries: index 0 is 30 days ago and index 30 is today, each
        // blank when no row matched that day.
        for (i = 0; i < 31; ++i)
        {
            MyMap myMap = new MyMap();
            myMap.put("Value", "");
            dateStr = (String) ridate.get(i);
            temp = (ContentValues) powerValueDic.get(dateStr);
            if (temp != null)
            {
                tempId = (String) temp.get("hdPowerValuePosAEZ");
                myMap.put("Value", PublicDefine.stringForSomePointWithMultiple(tempId, 0, 1.0));
            }
            resultArr.add(myMap);
        }
        resultMap.put("HDayelectricity",resultArr);

        ArrayList monthArr = new ArrayList();
        ArrayList monthdate = (ArrayList) hashMap.get("yue");
        // Relies on "yue" holding 12 entries, from 11 months ago at index 0 to the current month
        // at index 11.
        for (i = 0; i < 12; ++i)
        {
            MyMap myMap = new MyMap();
            myMap.put("Value", "");
            dateStr = (String) monthdate.get(i);
            temp = (ContentValues) powerValueDic.get(dateStr);
            if (temp != null)
            {
                tempId = (String) temp.get("hdPowerValuePosAEZ");
                myMap.put("Value", PublicDefine.stringForSomePointWithMultiple(tempId, 0, 1.0));
            }
            monthArr.add(myMap);
        }
        resultMap.put("HMonthelectricity",monthArr);

        //插入昨日--今日
        ArrayList<Object> dataTimeScale = getTwoDays();
        ArrayList typeList = new ArrayList();

        // Only curve type "81" is requested.
        typeList.add("81");
        // The curve rows are indexed by cvDataTime below, so the ordering by cvDataTime does not
        // change the result.
        cursor1 = DBManager.getInstance().query("CurveData", null,

                "cvCurveType in (" + PublicDefine.stringArrayListToString(typeList) + ")and cvDataTime in (" + PublicDefine.stringArrayListToString(dataTimeScale) + ") and epid = ? and cvMeasureNo = ?",
                new String[] {epid, mpointid}, null, null, "cvDataTime", null);
        ArrayList<Object> requestCurveResult = PublicDefine.readAllValue(cursor1);
        cursor1.close();

        HashMap<String, Object> powerValueDic1 = new HashMap<String, Object>();
        ContentValues temp1;

        int loopCount1 = requestCurveResult.size();
        int loopIndex1 = 0;
        for (loopIndex1 = 0; loopIndex1 < loopCount1; ++loopIndex1)
        {
            temp1 = (ContentValues) requestCurveResult.get(loopIndex1);
            powerValueDic1.put(String.format("%s", temp1.get("cvDataTime")), temp1);
        }
        ArrayList yesresultArr = new ArrayList();
        ArrayList todayresultArr = new ArrayList();
        // getTwoDays returns yesterday at index 0 and today at index 1; a day without a curve row
        // leaves its lookup null.
        String yesdateStr = (String) dataTimeScale.get(0);
        ContentValues yestemp = (ContentValues) powerValueDic1.get(yesdateStr);
        String todaydateStr = (String) dataTimeScale.get(1);
        ContentValues todaytemp = (ContentValues) powerValueDic1.get(todaydateStr);
        // i runs from 1 to 96, reading columns cvPoint1 to cvPoint96, so both output lists always
        // have 96 entries; every entry of a day with no row stays blank.
        for (i = 1; i < 97; ++i)
        {
            MyMap yesmyMap = new MyMap();
            MyMap todaymyMap = new MyMap();


            yesmyMap.put("Value", "");
            todaymyMap.put("Value", "");


            if (yestemp != null)
            {
                tempId = (String) yestemp.get(String.format("cvPoint%d", i));
                yesmyMap.put("Value", PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1.0));

            }
            yesresultArr.add(yesmyMap);

            if (todaytemp != null)
            {
                tempId = (String) todaytemp.get(String.format("cvPoint%d", i));
                todaymyMap.put("Value", PublicDefine.stringForSomePointWithMultiple(tempId, 2, 1.0));

            }
            todayresultArr.add(todaymyMap);
        }
        resultMap.put("HYesterdayPower",yesresultArr);
        resultMap.put("HCurrentPower",todayresultArr);
    }


    /**
     * Returns "ri" (31 day strings, oldest first), "yue" (12 month strings, oldest first) and
     * "zong" (the same 43 strings in one list, days first). On an exception the lists keep only
     * what was added before it.
     */
    protected HashMap getDiffFormatDateSetWithType()
    {
        HashMap resultMap = new HashMap();
        ArrayList<Object> resultArray = new ArrayList<Object>();
        ArrayList<Object> riArr = new ArrayList<Object>();
        ArrayList<Object> yueArr = new ArrayList<Object>();
        resultMap.put("ri", riArr);
        resultMap.put("yue", yueArr);
        resultMap.put("zong", resultArray);

        try
        {
            Date refDate = new Date(System.currentTimeMillis());
            // Formatting today's date with a 00:00:00 time and parsing it back gives today's
            // midnight as the base for the offsets.
            String startDateString = String.format("%04d-%02d-%02d 00:00:00", PublicDefine.getYearWithDate(refDate), PublicDefine.getMonthWithDate(refDate), PublicDefine.getDayWithDate(refDate));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            refDate = format.parse(startDateString);

            int i;
            Date tempDate;
            // Offsets -30 to 0 give 31 days ending today, written as yyyy-MM-dd.
            for (i = -30; i < 1; ++i)
            {
                tempDate = PublicDefine.nsdateAddDayWithDate(refDate, i, 7);
                resultArray.add(String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(tempDate), PublicDefine.getMonthWithDate(tempDate), PublicDefine.getDayWithDate(tempDate)));
                riArr.add(String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(tempDate), PublicDefine.getMonthWithDate(tempDate), PublicDefine.getDayWithDate(tempDate)));
            }

            // Offsets -11 to 0 give 12 entries ending with the current one, written as yyyy-MM.
            for (i = -11; i < 1; ++i)
            {
                tempDate = PublicDefine.nsdateAddDayWithDate(refDate, i, 9);
                resultArray.add(String.format("%04d-%02d", PublicDefine.getYearWithDate(tempDate), PublicDefine.getMonthWithDate(tempDate)));
                yueArr.add(String.format("%04d-%02d", PublicDefine.getYearWithDate(tempDate), PublicDefine.getMonthWithDate(tempDate)));
            }
        }
        catch (Exception e)
        {
            // The error is only printed; the partially filled map is still returned.
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * Returns two yyyy-MM-dd strings from offsets -1 and 0, yesterday first and today second, for
     * the curve query.
     */
    protected ArrayList getTwoDays()
    {
        ArrayList<Object> resultArray = new ArrayList<Object>();

        try
        {
            Date refDate = new Date(System.currentTimeMillis());
            String startDateString = String.format("%04d-%02d-%02d 00:00:00", PublicDefine.getYearWithDate(refDate), PublicDefine.getMonthWithDate(refDate), PublicDefine.getDayWithDate(refDate));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            refDate = format.parse(startDateString);

            int i;
            Date tempDate;
            for (i = -1; i < 1; ++i)
            {
                tempDate = PublicDefine.nsdateAddDayWithDate(refDate, i, 7); // 昨日,今日
                resultArray.add(String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(tempDate), PublicDefine.getMonthWithDate(tempDate), PublicDefine.getDayWithDate(tempDate)));
            }
        }
        catch (Exception e)
        {
            // On failure the list may hold fewer than two strings.
            e.printStackTrace();
        }

        return resultArray;
    }

    /**
     * Sends one broadcast with action "XLViewCommonNotification" carrying the request map, the
     * result flag, the error text and one extra for each result map key.
     */
    private void sendNoti(HashMap paramMap, String result, String errormsg,HashMap<String, ArrayList> responseDic)
    {
      Intent intent = new Intent("XLViewCommonNotification");
      intent.putExtra("parameter", paramMap);
      intent.putExtra("result", result);
      intent.putExtra("error-msg", errormsg);
      // Each ArrayList is added as a Serializable extra under the same key it had in the result
      // map.
      for (Map.Entry<String, ArrayList> entry : responseDic.entrySet())
        {
          intent.putExtra(entry.getKey(), entry.getValue());
        }
      // Uses the mLocalBroadcastManager inherited from BaseSyncManager, so only receivers
      // registered with that local manager get the result.
      mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Orders maps by the integer value stored under one key, with empty values counted as 0.
     */
    private static class MyComparator implements Comparator<HashMap<String, Object>>
    {
        String mCompareKey;
        boolean mAscending;
        public MyComparator(String key, boolean ascending)
        {
            // The key is stored wrapped in double quotes, so lookups in compare use the quoted
            // form, not the bare key passed in.
            mCompareKey = "\"" + key + "\"";
            mAscending = ascending;
        }

        public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs)
        {
            String lObj = (String) lhs.get(mCompareKey);
            String rObj = (String) rhs.get(mCompareKey);
            // Quote characters are removed from both values before parsing, so a value of "2" in
            // quotes parses as 2.
            lObj = lObj.replace("\"", "");
            rObj = rObj.replace("\"", "");
            int l, r;
            // An empty value counts as 0, so such entries sort as if their identifier were 0.
            if(PublicDefine.isStringLengthMoreThanZero(lObj))
               l = Integer.parseInt(lObj);
            else
               l = 0;
            if(PublicDefine.isStringLengthMoreThanZero(rObj))
                r = Integer.parseInt(rObj);
            else
                r = 0;

            if (l == r)
                return 0;

            // For descending order the operands are swapped, which flips the sign of the result.
            if (!mAscending)
            {
                int temp = l;
                l = r;
                r = temp;
            }

            // For example, with ascending order, l = 1 and r = 2 gives -1, so the entry with 1
            // sorts first.
            return l > r ? 1 : -1;
        }
    }
}

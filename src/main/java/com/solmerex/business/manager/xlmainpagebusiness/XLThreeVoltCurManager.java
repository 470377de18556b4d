/*
 * Gathers one day of three-phase voltage and current data for a single measure point and device,
 * then broadcasts it to the view. loadData drives the whole path. If the clicked day is not yet
 * downloaded, it waits for a running sync to finish. It then opens the shared database, reads one
 * daily statistics row and six curve rows, and reshapes them into per-phase lists.
 * getDiffFormatDateSetWithType supplies the dashed day string that both queries match on. staData
 * turns the statistics row into summary maps. sendNoti copies every list from the result map into
 * the extras of one Intent. Calls into DBManager are bracketed by openDatabase and closeDatabase
 * within each loadData run.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.solmerex.app.util.MyMap;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.BaseSyncManager;
import com.solmerex.business.manager.webservice.NewDownloadDataManager;
import com.solmerex.business.manager.webservice.SyncThreeVoltCurManager;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 获取电压电流页面数据逻辑类
 */
public class XLThreeVoltCurManager extends BaseSyncManager {
    /**
     * Lazily created shared instance; getInstance is its only writer.
     */
    private static XLThreeVoltCurManager instance = null;
    public static final String TAG = XLThreeVoltCurManager.class.getSimpleName();

    /**
     * Synchronized so that two threads making the first call at the same time still end up with a
     * single instance.
     */
    public synchronized static XLThreeVoltCurManager getInstance() {
        if (null == instance) {
            instance = new XLThreeVoltCurManager();
        }

        return instance;
    }

    /**
     * paramMap must carry "mpointid", "deviceid" and "XRCLICK", where XRCLICK is epoch
     * milliseconds as a decimal string. Long.parseLong throws if that value is missing or not
     * numeric. The method can block the calling thread while it waits for a sync.
     */
    public void loadData(HashMap paramMap) {
        String userId = (String) paramMap.get("userid");
        String mpointid = (String) paramMap.get("mpointid");
        String deviceid = (String) paramMap.get("deviceid");
        String XRCLICK = (String) paramMap.get("XRCLICK");

        //点击的日期
        Date clickDate = new Date(Long.parseLong(XRCLICK));
        // Builds the compact eight-digit day key with no separators that the download check
        // expects, unlike the dashed day string used in the database queries below. Both forms use
        // the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String start = dateFormat.format(clickDate);
        //第一步、判断数据是否已经同步
        boolean isHaveDowanload = NewDownloadDataManager.getInstance().isSomeHasDownload("getVCDataThird",start, deviceid, mpointid);
        // Polls every 20 ms only while the sync manager reports it is loading. If no sync is
        // running, the loop exits at once and whatever is already stored gets read. An interrupted
        // sleep is printed and loading continues.
        if (!isHaveDowanload) {
            try {
                //继续等待同步
                while (SyncThreeVoltCurManager.getInstance().getIsloading()) {
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //第二步、数据已经准备好,加载数据
        //第2.1步、打开数据库
        DBManager.getInstance().openDatabase();
        //第2.2步、加载实际有数据的数据
        HashMap<String, ArrayList> resultMap = new HashMap<String, ArrayList>();
        //第2.2.1步、加载电流过高过低时间
        //获取时间数组
        ArrayList<Object> dataTimeScale = getDiffFormatDateSetWithType(XRCLICK);
        // dateStr takes the last entry of the list, which holds at most the single dashed day
        // string. It stays empty if the helper caught an exception and returned an empty list.
        String dateStr = "";
        if (PublicDefine.isArrListLengthMoreThanZero(dataTimeScale))
            dateStr = (String) dataTimeScale.get(dataTimeScale.size() - 1);
        // Statistics are keyed by day, measure point and device; only the first matching row is
        // used below.
        Cursor dcursor = DBManager.getInstance().query("HistoryData_MeasurePoint_Sta", null,
                "hdDataTime = ? and hdMeasureNo = ? and epid = ?", new String[]{dateStr, mpointid, deviceid}, null, null, null, null);
        // readAllValue copies the rows into ContentValues, so the cursor can be closed right
        // after.
        ArrayList<Object> staArr = PublicDefine.readAllValue(dcursor);
        dcursor.close();
        ContentValues dcv;
        // With no statistics row, an empty ContentValues makes staData pass null for every column
        // to the PublicDefine formatters.
        if (PublicDefine.isArrListLengthMoreThanZero(staArr)) {
            dcv = (ContentValues) staArr.get(0);
        } else {
            dcv = new ContentValues();
        }
        //加载第一帧数据
        staData(resultMap, dcv);
        //第2.2.2步、加载电流、电压数据
        //构建类型
        ArrayList typeList = new ArrayList();
        // In the loop below, types 89, 90 and 91 are read as A, B and C phase voltage, and 92, 93
        // and 94 as A, B and C phase current. This list and those lookups must stay in step.
        typeList.add("89");
        typeList.add("90");
        typeList.add("91");
        typeList.add("92");
        typeList.add("93");
        typeList.add("94");
        // 第三步 查询指定类型和日期的曲线数据
        Cursor pcursor = DBManager.getInstance().query("CurveData", null,
                "cvCurveType in (" + PublicDefine.stringArrayListToString(typeList) + ") and cvDataTime in (" + PublicDefine.stringArrayListToString(dataTimeScale) + ") and epid = ? and cvMeasureNo = ?", new String[]{deviceid, mpointid}, null, null, "cvDataTime", null);
        // Reads every curve row from the query above, which inlines the type and day lists into
        // its IN clauses, binds device and measure point as parameters, and orders the rows by
        // cvDataTime.
        ArrayList<Object> requestCurveResult = PublicDefine.readAllValue(pcursor);
        pcursor.close();
        /*
         * 生成一个键为时间加曲线类型的字典
         */
        HashMap<String, Object> powerValueDic = new HashMap<String, Object>();
        ContentValues pv;
        int loopCount = requestCurveResult.size();
        for (int loopIndex = 0; loopIndex < loopCount; loopIndex++) {
            pv = (ContentValues) requestCurveResult.get(loopIndex);
            // Key is cvDataTime followed by cvCurveType, so a row for day D of type 90 is stored
            // as "D90". A later row with the same day and type overwrites the earlier one.
            powerValueDic.put(String.format("%s", pv.get("cvDataTime") + "" + pv.get("cvCurveType")), pv);
        }
        /*
         * 第四步、提取分相电压电流数据
         */
        ArrayList curArrA = new ArrayList();
        ArrayList curArrB = new ArrayList();
        ArrayList curArrC = new ArrayList();
        ArrayList voltArrA = new ArrayList();
        ArrayList voltArrB = new ArrayList();
        ArrayList voltArrC = new ArrayList();
        // i runs from 1 to 96, reading columns cvPoint1 to cvPoint96, so each of the six lists
        // always gets exactly 96 maps. A map keeps an empty "Time" when its curve row is missing.
        // Despite its name, the "Time" key carries the formatted measured value.
        for (int i = 1; i < 97; i++) {
            int cvPoint = i;
            //1、A相电压
            MyMap myMap = new MyMap();
            myMap.put("Time", "");
            pv = (ContentValues) powerValueDic.get(dateStr + "89");
            if (pv != null) {
                String tempId = (String) pv.get(String.format("cvPoint%d", cvPoint));
                // Voltage points use 1 as the second formatter argument and current points use 3,
                // the same pairing staData uses for voltage and current maxima.
                myMap.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 1, 1.0));
            }
            voltArrA.add(myMap);
            //2、B相电压
            MyMap myMap1 = new MyMap();
            myMap1.put("Time", "");
            pv = (ContentValues) powerValueDic.get(dateStr + "90");
            if (pv != null) {
                String tempId = (String) pv.get(String.format("cvPoint%d", cvPoint));
                myMap1.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 1, 1.0));
            }
            voltArrB.add(myMap1);
            //3、C相电压
            MyMap myMap2 = new MyMap();
            myMap2.put("Time", "");
            pv = (ContentValues) powerValueDic.get(dateStr + "91");
            if (pv != null) {
                String tempId = (String) pv.get(String.format("cvPoint%d", cvPoint));
                myMap2.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 1, 1.0));
            }
            voltArrC.add(myMap2);
            //1、A相电流
            MyMap myMap3 = new MyMap();
            myMap3.put("Time", "");
            pv = (ContentValues) powerValueDic.get(dateStr + "92");
            if (pv != null) {
                String tempId = (String) pv.get(String.format("cvPoint%d", cvPoint));
                myMap3.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 3, 1.0));
            }
            curArrA.add(myMap3);
            //2、B相电流
            MyMap myMap4 = new MyMap();
            myMap4.put("Time", "");
            pv = (ContentValues) powerValueDic.get(dateStr + "93");
            if (pv != null) {
                String tempId = (String) pv.get(String.format("cvPoint%d", cvPoint));
                myMap4.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 3, 1.0));
            }
            curArrB.add(myMap4);
            //3、C相电流
            MyMap myMap5 = new MyMap();
            myMap5.put("Time", "");
            pv = (ContentValues) powerValueDic.get(dateStr + "94");
            if (pv != null) {
                String tempId = (String) pv.get(String.format("cvPoint%d", cvPoint));
                myMap5.put("Time", PublicDefine.stringForSomePointWithMultiple(tempId, 3, 1.0));
            }
            curArrC.add(myMap5);
        }
        //数据 电流电压
        resultMap.put("XRAAData", curArrA);
        resultMap.put("XRBAData", curArrB);
        resultMap.put("XRCAData", curArrC);
        resultMap.put("XRAVData", voltArrA);
        resultMap.put("XRBVData", voltArrB);
        resultMap.put("XRCVData", voltArrC);
        // The database is closed before the broadcast, so receivers get only the in-memory lists
        // built above.
        DBManager.getInstance().closeDatabase();//关闭数据库
        // Always reports "YES" with a null error message once the data is assembled.
        sendNoti(paramMap, "YES", null, resultMap);
    }

    /**
     * 加载最早一帧数据 <br/>
     */
    private void staData(HashMap resultMap, ContentValues contentValues) {
        // Fills two entries of resultMap. XRCountAdata gets three current maps and XRCountVdata
        // gets three voltage maps, each in A, B, C order. All phases share the same keys, so a
        // receiver can tell the phase only by list position. Accumulated-time columns are
        // formatted with 0, current maxima with 3 and voltage values with 1. Every timestamp
        // column goes through getMilisecondStr.
        ArrayList currentArr = new ArrayList();
        MyMap mapa = new MyMap();
        mapa.put("Aupptime", PublicDefine.stringForSomePointWithMultiple((String) contentValues.get("hdACurOverHHAccTm"), 0, 1.0)); //电流超上上限累计时间
        String tempa = (String) contentValues.get("hdACurOverHAccTm");
        mapa.put("Auptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));  //电流超上限累计时间
        //最大值
        tempa = (String) contentValues.get("hdACurMax");
        mapa.put("AMaxvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 3, 1.0));
        tempa = (String) contentValues.get("hdACurMaxTm");
        //最大值时间 需要转换为毫秒
        mapa.put("AMaxvalue_time", PublicDefine.getMilisecondStr(tempa));
        currentArr.add(mapa);
        MyMap mapa1 = new MyMap();
        tempa = (String) contentValues.get("hdBCurOverHHAccTm");
        mapa1.put("Aupptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        tempa = (String) contentValues.get("hdBCurOverHAccTm");
        mapa1.put("Auptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //最大值
        tempa = (String) contentValues.get("hdBCurMax");
        mapa1.put("AMaxvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 3, 1.0));
        tempa = (String) contentValues.get("hdBCurMaxTm");
        //最大值时间 需要转换为毫秒
        mapa1.put("AMaxvalue_time", PublicDefine.getMilisecondStr(tempa));
        currentArr.add(mapa1);
        MyMap mapa2 = new MyMap();
        tempa = (String) contentValues.get("hdCCurOverHHAccTm");
        mapa2.put("Aupptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        tempa = (String) contentValues.get("hdCCurOverHAccTm");
        mapa2.put("Auptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //最大值
        tempa = (String) contentValues.get("hdCCurMax");
        mapa2.put("AMaxvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 3, 1.0));
        tempa = (String) contentValues.get("hdCCurMaxTm");
        //最大值时间 需要转换为毫秒
        mapa2.put("AMaxvalue_time", PublicDefine.getMilisecondStr(tempa));
        currentArr.add(mapa2);
        // The current list is complete with three maps before the voltage maps are built.
        resultMap.put("XRCountAdata", currentArr);

        // Voltage maps add lower-limit and lower-lower-limit times, qualified time, minimum and
        // average to the fields used for current.
        ArrayList voltArr = new ArrayList();
        MyMap mapa3 = new MyMap();
        tempa = (String) contentValues.get("hdAVoltOverHHAccTm");
        mapa3.put("Vupptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入下下限时间
        tempa = (String) contentValues.get("hdAVoltDownLLAccTm");
        mapa3.put("Vdowndtime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        tempa = (String) contentValues.get("hdAVoltOverHAccTm");
        mapa3.put("Vuptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入下限时间
        tempa = (String) contentValues.get("hdAVoltDownLAccTm");
        mapa3.put("Vdowntime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入合格时间
        tempa = (String) contentValues.get("hdAVoltRegularAccTm");
        mapa3.put("Vqualifiedtime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //最大值
        tempa = (String) contentValues.get("hdAVoltMax");
        mapa3.put("VMaxvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        tempa = (String) contentValues.get("hdAVoltMaxTm");
        //最大值时间 需要转换为毫秒
        mapa3.put("VMaxvalue_time", PublicDefine.getMilisecondStr(tempa));
        //最小值
        tempa = (String) contentValues.get("hdAVoltMin");
        mapa3.put("VMinvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        tempa = (String) contentValues.get("hdAVoltMinTm");
        //最小值时间
        mapa3.put("VMinvalue_time", PublicDefine.getMilisecondStr(tempa));
        tempa = (String) contentValues.get("hdAVoltAvg");
        //平均值
        mapa3.put("Vavarage", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        //添加该对象
        voltArr.add(mapa3);
        MyMap mapa4 = new MyMap();
        tempa = (String) contentValues.get("hdBVoltOverHHAccTm");
        mapa4.put("Vupptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入下下限时间
        tempa = (String) contentValues.get("hdBVoltDownLLAccTm");
        mapa4.put("Vdowndtime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        tempa = (String) contentValues.get("hdBVoltOverHAccTm");
        mapa4.put("Vuptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入下限时间
        tempa = (String) contentValues.get("hdBVoltDownLAccTm");
        mapa4.put("Vdowntime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入合格时间
        tempa = (String) contentValues.get("hdBVoltRegularAccTm");
        mapa4.put("Vqualifiedtime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //最大值
        tempa = (String) contentValues.get("hdBVoltMax");
        mapa4.put("VMaxvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        tempa = (String) contentValues.get("hdBVoltMaxTm");
        //最大值时间 需要转换为毫秒
        mapa4.put("VMaxvalue_time", PublicDefine.getMilisecondStr(tempa));
        //最小值
        tempa = (String) contentValues.get("hdBVoltMin");
        mapa4.put("VMinvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        tempa = (String) contentValues.get("hdBVoltMinTm");
        //最小值时间
        mapa4.put("VMinvalue_time", PublicDefine.getMilisecondStr(tempa));
        tempa = (String) contentValues.get("hdBVoltAvg");
        //平均值
        mapa4.put("Vavarage", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        //添加该对象
        voltArr.add(mapa4);
        MyMap mapa5 = new MyMap();
        tempa = (String) contentValues.get("hdCVoltOverHHAccTm");
        mapa5.put("Vupptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入下下限时间
        tempa = (String) contentValues.get("hdCVoltDownLLAccTm");
        mapa5.put("Vdowndtime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        tempa = (String) contentValues.get("hdCVoltOverHAccTm");
        mapa5.put("Vuptime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入下限时间
        tempa = (String) contentValues.get("hdCVoltDownLAccTm");
        mapa5.put("Vdowntime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //需要加入合格时间
        tempa = (String) contentValues.get("hdCVoltRegularAccTm");
        mapa5.put("Vqualifiedtime", PublicDefine.stringForSomePointWithMultiple(tempa, 0, 1.0));
        //最大值
        tempa = (String) contentValues.get("hdCVoltMax");
        mapa5.put("VMaxvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        tempa = (String) contentValues.get("hdCVoltMaxTm");
        //最大值时间 需要转换为毫秒
        mapa5.put("VMaxvalue_time", PublicDefine.getMilisecondStr(tempa));
        //最小值
        tempa = (String) contentValues.get("hdCVoltMin");
        mapa5.put("VMinvalue", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        tempa = (String) contentValues.get("hdCVoltMinTm");
        //最小值时间
        mapa5.put("VMinvalue_time", PublicDefine.getMilisecondStr(tempa));
        tempa = (String) contentValues.get("hdCVoltAvg");
        //平均值
        mapa5.put("Vavarage", PublicDefine.stringForSomePointWithMultiple(tempa, 1, 1.0));
        //添加该对象
        voltArr.add(mapa5);
        // After this call, resultMap holds both summary lists alongside the six point series that
        // loadData adds.
        resultMap.put("XRCountVdata", voltArr);
    }

    /**
     * 获取所有的日期节点集合<br/>
     *
     * @return 返回类型的日期集合
     */
    protected ArrayList getDiffFormatDateSetWithType(String XRCLICK) {
        // 日期集合
        ArrayList<Object> clickDayArray = new ArrayList<Object>();
        // Builds one "year-MM-dd" string from the PublicDefine year, month and day helpers. Month
        // and day are zero-padded to two digits, so month 3 and day 7 give "-03-07" after the
        // year. The returned list holds this single entry and is inlined into the curve query's
        // cvDataTime IN clause.
        try {
            //点击的日期
            Date refDate = new Date(Long.parseLong(XRCLICK));
            // 保存日期
            int year = PublicDefine.getYearWithDate(refDate);
            String partYear = year + "-";
            // 获取month
            int monthOfClickDate = PublicDefine.getMonthWithDate(refDate);
            String partMonth = partYear + String.format("%02d", monthOfClickDate) + "-";
            // 获取day
            int clickDay = PublicDefine.getDayWithDate(refDate);
            clickDayArray.add(partMonth + String.format("%02d", clickDay));
        } catch (Exception e) {
            // Any failure is printed and an empty list is returned, which leaves dateStr empty in
            // loadData.
            e.printStackTrace();
        }
        return clickDayArray;
    }

    private void sendNoti(HashMap paramMap, String result, String errormsg, HashMap<String, ArrayList> responseDic) {
        // Receivers match on this action string and can read back the original request through the
        // "parameter" extra.
        Intent intent = new Intent("XLViewCommonNotification");
        intent.putExtra("parameter", paramMap);
        intent.putExtra("result", result);
        intent.putExtra("error-msg", errormsg);
        //以上是返回
        Iterator iter = responseDic.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            intent.putExtra((String) entry.getKey(), (ArrayList) entry.getValue());
        }
        // mLocalBroadcastManager is inherited from BaseSyncManager.
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}

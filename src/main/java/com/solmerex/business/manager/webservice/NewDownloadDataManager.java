/*
 * Downloads historical measurement data from a SOAP web service for every measuring point tied to
 * the logged-in main account, and tracks download progress. downloadData turns a millisecond range
 * into yyyyMMdd day strings and builds the point list from the UserInfo, DeviceInfo and MPointInfo
 * tables through calcDataNo, which also adds the expected request count to dataTotalCount. It then
 * queues one monthly series and four daily series per point on a five-thread pool. Each task
 * builds an envelope and posts it, and a 200 response is parsed and saved on a single save thread.
 * Every request, whether skipped, finished or given up after retries, reports once to the
 * synchronized sendProgress, which drives loadpercent and isDownloading until dataCount reaches
 * dataTotalCount.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.app.XLApplication;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Used through the lazy singleton in getInstance; init must run before downloadData, because
 * downloadData broadcasts through mLocalBroadcastManager.
 */
public class NewDownloadDataManager {

    /**
     * Number of date entries covered by one request; a value of 1 gives each request exactly one
     * day or one month.
     */
    private static final int KREQUESTINTERVAL=1;


    /**
     * Set by init; stays null until then.
     */
    public LocalBroadcastManager mLocalBroadcastManager;

    public HashMap<String, Object> dataResponseMap;




    /**
     * Carries one request's target point, series kind and period. downloadType 2 selects month
     * entries and any other value selects day entries.
     */
    class DownloadDataModel {
        String epid;
        String epType;
        String mpointid;
        String userID;
        String userName;
        int downloadType;
        boolean isBigData;
        String start;
        String end;

        String methodName;
        /**
         * With a maximum of 3 retries, a request that keeps failing is attempted at most four
         * times before it is counted as done.
         */
        int retryCount = 0;
        int maxRetryCount = 3;
    }

    /**
     * dataTotalCount is the number of requests expected for the current run and dataCount the
     * number reported so far; sendProgress resets both to 0 when they meet.
     */
    int dataTotalCount = 0;
    int dataCount = 0;
    /**
     * While true, further downloadData calls keep the current loadpercent and add their requests
     * to the running total instead of starting a new count.
     */
    boolean isDownloading = false;
    /**
     * Runs the blocking HTTP requests, so at most five are in flight at once and the rest wait in
     * the pool queue.
     */
    ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);
    /**
     * A single thread, so parsing and database saving of responses happen one at a time, in the
     * order the responses arrived.
     */
    ExecutorService saveFixedThreadPool = Executors.newFixedThreadPool(1);
    /**
     * Fair semaphore with five permits that links request threads to the save thread; see the
     * acquire in sendRequestWithXmlString.
     */
    Semaphore semaphore = new Semaphore(5,true);

    public void init(Context context){

        mLocalBroadcastManager= LocalBroadcastManager.getInstance(context);

    }


    /**
     * Callers in this class pass 1 as bigDataType, the value of KRequest_NotBigData.
     */
    public static final class RequestForBigDataParam {
        public static final int KRequest_isBigData = 0;
        public static final int KRequest_NotBigData = 1;
        public static final int KRequest_NoThisparam = 2;
        public static final int KRequest_Both = 3;
    }
    //单管物理单例模式
    public static NewDownloadDataManager instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized  NewDownloadDataManager getInstance(){
        if (instance==null){
            instance=new NewDownloadDataManager();
        }
        return instance;

    }

    /**
     * Expects "XRBeginTime" and "XREndTime" as strings holding epoch milliseconds; a non-numeric
     * value throws NumberFormatException out of this method before any request is queued.
     */
    public void downloadData(HashMap<String, Object> parameter) {

        // Only the first call of a run resets the percentage; a call made during a download joins
        // the run already in progress.
        if (!isDownloading) {
            loadpercent = 0;
            isDownloading = true;
        }

        Intent intent=new Intent("XLViewCommonNotification");
        intent.putExtra("parameter",parameter);
        intent.putExtra("XRUNetwork","YES");
        mLocalBroadcastManager.sendBroadcast(intent);

        String userId = (String) parameter.get("userid");
        String deviceId = (String) parameter.get("deviceid");
        String XRBeginTime = (String) parameter.get("XRBeginTime");
        String XREndTime = (String) parameter.get("XREndTime");
        // Both ends are reduced to whole days in the default time zone, so any time-of-day part is
        // dropped before the range is used.
        Date startDate= new Date(Long.parseLong(XRBeginTime));
        Date endDate= new Date(Long.parseLong(XREndTime));

        SimpleDateFormat formatter2= new SimpleDateFormat("yyyyMMdd");
        XRBeginTime=formatter2.format(startDate);
        XREndTime=formatter2.format(endDate);

        // Fixed-width yyyyMMdd strings sort the same way as the dates, so a plain string
        // comparison detects a begin day after the end day.
        if(XRBeginTime.compareTo(XREndTime)>0){
            quitForAbnormal(false);
            return;
        }

        // Must run before the loops, because it is where dataTotalCount grows by the number of
        // requests the loops will queue.
        ArrayList<DownloadDataModel> downloadArr =calcDataNo(XRBeginTime,XREndTime);

        // No points, or a date range that failed to parse, leaves nothing to wait for;
        // quitForAbnormal then reports completion only if no other run is still counting.
        if (downloadArr.size() == 0||dataTotalCount==0) {
            quitForAbnormal(false);
        }
        else {

            // The monthly series (downloadType 2) is queued first, so its tasks reach the pool
            // ahead of all four daily series; each loop copies the point into a fresh model so no
            // model is shared between series.
            for (final DownloadDataModel downloadtemp : downloadArr) {

                final DownloadDataModel temp = new DownloadDataModel();
                temp.epid = downloadtemp.epid;
                temp.epType = downloadtemp.epType;
                temp.userID = downloadtemp.userID;
                temp.userName = downloadtemp.userName;
                temp.isBigData = false;
                temp.mpointid = downloadtemp.mpointid;
                temp.downloadType = 2;
                downloadDataCommonMethodWithAssetNo(XRBeginTime, XREndTime, "getEacctDataThirdPage", 1, temp);

            }


            // Daily series; one request per day per point is queued for this method and for each
            // of the three loops below.
            for (final DownloadDataModel downloadtemp : downloadArr) {
                final DownloadDataModel temp = new DownloadDataModel();
                temp.epid = downloadtemp.epid;
                temp.epType = downloadtemp.epType;
                temp.userID = downloadtemp.userID;
                temp.userName = downloadtemp.userName;
                temp.isBigData = false;
                temp.mpointid = downloadtemp.mpointid;
                temp.downloadType = 1;
                downloadDataCommonMethodWithAssetNo(XRBeginTime, XREndTime, "getEinstDataThirdPage", 1, temp);

            }


            for (final DownloadDataModel downloadtemp : downloadArr) {
                final DownloadDataModel temp = new DownloadDataModel();
                temp.epid = downloadtemp.epid;
                temp.epType = downloadtemp.epType;
                temp.userID = downloadtemp.userID;
                temp.userName = downloadtemp.userName;
                temp.isBigData = false;
                temp.mpointid = downloadtemp.mpointid;
                temp.downloadType = 1;
                downloadDataCommonMethodWithAssetNo(XRBeginTime, XREndTime, "getVCDataThird", 1, temp);

            }


            for (final DownloadDataModel downloadtemp : downloadArr) {
                final DownloadDataModel temp = new DownloadDataModel();
                temp.epid = downloadtemp.epid;
                temp.epType = downloadtemp.epType;
                temp.userID = downloadtemp.userID;
                temp.userName = downloadtemp.userName;
                temp.isBigData = false;
                temp.mpointid = downloadtemp.mpointid;
                temp.downloadType = 1;
                downloadDataCommonMethodWithAssetNo(XRBeginTime, XREndTime, "getPFData", 1, temp);

            }


            for (final DownloadDataModel downloadtemp : downloadArr) {
                final DownloadDataModel temp = new DownloadDataModel();
                temp.epid = downloadtemp.epid;
                temp.epType = downloadtemp.epType;
                temp.userID = downloadtemp.userID;
                temp.userName = downloadtemp.userName;
                temp.isBigData = false;
                temp.mpointid = downloadtemp.mpointid;
                temp.downloadType = 1;
                downloadDataCommonMethodWithAssetNo(XRBeginTime, XREndTime, "getHarmonicDataNew", 1, temp);

            }
        }
    }

    /**
     * Returns one model per valid measuring point and adds the expected request count to
     * dataTotalCount. For example, 2 points over a 3-day range inside one month add 2*4*3 = 24
     * daily and 2*1*1 = 2 monthly requests, 26 in all.
     */
    ArrayList<DownloadDataModel> calcDataNo(String XRBeginTime,String XREndTime) {

        ArrayList<DownloadDataModel> downloadInfoArr=new ArrayList<DownloadDataModel>();

        Cursor cursor;
        ArrayList<Object> resultArr;
        DBManager manager= DBManager.getInstance();
        try {
            manager.openDatabase();

            // Walks the account's users, then each user's devices, then each device's points; a
            // blank user or device id skips that branch of the walk.
            cursor= DBManager.getInstance().query("UserInfo", new String[]{"id"}, "accountid = ?", new String[]{LoginAccountInfo.getInstance().currentMainAccount}, null, null, null, null);
            resultArr=PublicDefine.readAllValue(cursor);
            cursor.close();

            // The enhanced for keeps its own iterator over the user list, so reassigning resultArr
            // inside the loop does not change which users are visited.
            for (Object userRow : resultArr) {
                ContentValues userValue=(ContentValues)userRow;
                String userid=(String)userValue.get("id");

                if (!PublicDefine.isStringLengthMoreThanZero(userid)){
                    Log.d("error","userid null");
                    continue;
                }

                cursor= DBManager.getInstance().query("DeviceInfo", new String[]{"id","pmEpType"}, "userId = ?", new String[]{userid}, null, null, null, null);
                resultArr=PublicDefine.readAllValue(cursor);
                cursor.close();

                for (Object deviceRow : resultArr) {
                    ContentValues deviceValue=(ContentValues)deviceRow;
                    String deviceid=(String)deviceValue.get("id");
                    String devicetype=(String)deviceValue.get("pmEpType");
                    if (!PublicDefine.isStringLengthMoreThanZero(deviceid)){
                        Log.d("error","deviceid null");
                        continue;
                    }

                    cursor= DBManager.getInstance().query("MPointInfo", new String[]{"id", "name"}, "epid = ?", new String[]{deviceid}, null, null, null, null);
                    ArrayList<Object> arrayList=PublicDefine.readAllValue(cursor);
                    cursor.close();

                    for (Object pointObj : arrayList) {
                        ContentValues pointValue=(ContentValues)pointObj;
                        String pointid=(String)pointValue.get("id");
                        // A point id of "0" is treated like a blank one and gets no downloads.
                        if (!PublicDefine.isStringLengthMoreThanZero(pointid)||pointid.equals("0")){
                            Log.d("error","pointid null");
                            continue;
                        }
                        DownloadDataModel temp = new DownloadDataModel();
                        temp.epid = deviceid;
                        temp.epType = devicetype;
                        temp.mpointid = pointid;
                        downloadInfoArr.add(temp);
                    }
                }
            }



            // Ceiling division of the number of entries by downloadDayNo; with downloadDayNo at 1
            // it equals the entry count, matching one request per entry in
            // downloadDataCommonMethodWithAssetNo.
            int downloadDayNo = 1;

            ArrayList<String> dateArr = parseToEveryDay(XRBeginTime, XREndTime);

            int reqInDate = 0;
            if (dateArr.size() % downloadDayNo != 0) {
                reqInDate = dateArr.size() / downloadDayNo + 1;
            } else {
                reqInDate = dateArr.size() / downloadDayNo;
            }

            int downloadTypeNo = 4;

            // Adds to the existing total rather than replacing it, so a run started while another
            // is in progress extends the same count.
            dataTotalCount = dataTotalCount + downloadInfoArr.size() * downloadTypeNo * reqInDate;

            downloadTypeNo = 1;

            // The single monthly series needs one request per calendar month touched by the range,
            // which parseToEveryMonth lists.
            dateArr = parseToEveryMonth(XRBeginTime, XREndTime);


            if (dateArr.size() % downloadDayNo != 0) {
                reqInDate = dateArr.size() / downloadDayNo + 1;
            } else {
                reqInDate = dateArr.size() / downloadDayNo;
            }

            // Only NumberFormatException is caught here; the finally block still closes the
            // database for any exception that propagates.
            dataTotalCount = dataTotalCount + downloadInfoArr.size() * downloadTypeNo * reqInDate;




        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            manager.closeDatabase();
        }

        return downloadInfoArr;

    }
    //按每月计算
    ArrayList<String> parseToEveryMonth(String XRBeginTime, String XREndTime) {

        // Lists each yyyyMM month touched by the yyyyMMdd range, in order and without duplicates;
        // a parse failure returns whatever was collected, possibly nothing.
        ArrayList<String> dateArr = new ArrayList<String>();
        SimpleDateFormat formatter;

        try {
            formatter = new SimpleDateFormat("yyyyMM");
            SimpleDateFormat formatter2= new SimpleDateFormat("yyyyMMdd");
            Date tempDate = formatter2.parse(XRBeginTime);
            Date end = formatter2.parse(XREndTime);
            // Steps by whole months from the start day. When the start day is on the 20th of one
            // month and the end day on the 5th of the next, the second step lands after the end,
            // so the loop alone would miss the end month.
            while (tempDate.getTime() <= end.getTime()) {
                String current = formatter.format(tempDate);
                if (!dateArr.contains(current)) {
                    dateArr.add(current);
                }
                tempDate = getNewDateWithDate(tempDate, 1, 1);
            }

            // Adds the end month when the monthly stepping skipped over it.
            String endmonth = formatter.format(end);
            if (!dateArr.contains(endmonth)) {
                dateArr.add(endmonth);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateArr;
    }
    //按每天计算
    ArrayList<String> parseToEveryDay(String XRBeignTime, String XREndTime) {
        // Lists every yyyyMMdd day from begin to end inclusive; a begin after the end yields an
        // empty list, and a parse failure returns whatever was collected so far.
        ArrayList<String> dateArr = new ArrayList<String>();
        SimpleDateFormat formatter;
        try {
            formatter = new SimpleDateFormat("yyyyMMdd");
            Date tempDate = formatter.parse(XRBeignTime);
            Date endtime = formatter.parse(XREndTime);
            while (tempDate.getTime() <= endtime.getTime()) {
                String current = formatter.format(tempDate);
                dateArr.add(current);
                tempDate = getNewDateWithDate(tempDate, 1, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return dateArr;
    }

    /**
     * Type 0 adds num days and type 1 adds num months using the default calendar and time zone;
     * any other type returns the same instant.
     */
    Date getNewDateWithDate(Date date, int num,
                            int type) {
        Date newDate;
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        switch (type) {
            case 0:
                calendar.add(Calendar.DATE, num);

                break;
            case 1:
                calendar.add(Calendar.MONTH, num);
                break;
            default:
                break;
        }

        newDate = calendar.getTime();
        return newDate;
    }



    /**
     * Queues one pool task per day, or per month when downloadType is 2. Each task builds its own
     * model, so retry counters and periods are never shared between requests.
     */
    void downloadDataCommonMethodWithAssetNo(final String start, final String end, final String methodName,final int bigDataType, final DownloadDataModel model) {
        final ArrayList<String> resultDateArr = parseToEveryDay(start, end);
        if (model.downloadType == 2) {
            ArrayList<String> months = parseToEveryMonth(start, end);
            resultDateArr.clear();
            resultDateArr.addAll(months);
        }

        String firstDate = "";

        if (resultDateArr.size() > 0) {
            firstDate = resultDateArr.get(0);
        }
        // Tasks only capture the loop index; the request runs later on a pool thread, and this
        // method returns once all tasks are queued.
        for (int i = 0; i < resultDateArr.size(); i++) {
            final int index = i;

            fixedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    DownloadDataModel temp = new DownloadDataModel();
                    temp.epid = model.epid;
                    temp.epType = model.epType;
                    temp.userID = model.userID;
                    temp.userName = model.userName;
                    temp.isBigData = false;
                    temp.mpointid = model.mpointid;
                    temp.downloadType = model.downloadType;

                    temp.retryCount = 0;
                    temp.methodName = methodName;

                    // With an interval of 1 the condition holds for every index, so each request's
                    // start and end are the same entry; the else branch would apply only to a
                    // final partial chunk with a larger interval.
                    if((index+KREQUESTINTERVAL-1)<resultDateArr.size()){
                        sendRequestWithMethod(methodName, resultDateArr.get(index), resultDateArr.get((index+KREQUESTINTERVAL-1)), bigDataType, temp);
                    }
                    else{
                        sendRequestWithMethod(methodName, resultDateArr.get(index), end, bigDataType, temp);
                    }

                }
            });
        }

    }




    /**
     * Wraps the arguments in a SOAP envelope whose body element is named after the method, with a
     * fixed arg0 of 123 placed first. The remaining elements follow HashMap iteration order, not
     * argument number.
     */
    private String generateXmlStringWithDictionary(HashMap<String, String> hashMap, String method) {
        String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q0=\"http://ws.vendor.example/\" xmlns:xsd=\" http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <soapenv:Body>";

        xmlString = xmlString +
                "<q0:" + method + ">" + "<arg0>123</arg0>";
        Set<String> keys = hashMap.keySet();
        for (String key : keys) {
            // An arg5 value must parse as an integer; a value of 2 leaves the element out, and a
            // non-numeric value throws NumberFormatException.
            if (key.equalsIgnoreCase("arg5")){
                if (Integer.parseInt(hashMap.get(key))==2){
                    continue;
                }else {
                    xmlString = xmlString + "<" + key + ">" + hashMap.get(key) + "</" + key + ">";
                }
            }else {
                xmlString = xmlString + "<" + key + ">" + hashMap.get(key) + "</" + key + ">";
            }

        }

        xmlString = xmlString + "</q0:" + method + ">" + "</soapenv:Body></soapenv:Envelope>";
        return xmlString;
    }


    /**
     * Picks the argument list for each service method. The two paged methods send only the start
     * entry, a month for the monthly series and a day for the energy one. The other three send a
     * start and an end and add 1 as arg5. An unknown method name sends only arg0.
     */
    void sendRequestWithMethod(String method, String XRUBeginTime, String XRUEndTime, int bigDataType, DownloadDataModel model) {

        model.start = XRUBeginTime;
        model.end = XRUEndTime;
        String xmlString; // temp send to server

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("method_name", method);

        HashMap<String,String> paraMap=new HashMap<>();

        if (method.equals("getEacctDataThirdPage")) {
            paraMap.put("arg1", model.epid);  //epid
            paraMap.put("arg2", XRUBeginTime); //start date
            paraMap.put("arg3", model.mpointid); //pointid

        } else if (method.equals("getEinstDataThirdPage")) {
            paraMap.put("arg1", model.epid);
            paraMap.put("arg2", XRUBeginTime);
            paraMap.put("arg3", model.mpointid);

        }
        else if (method.equals("getVCDataThird")) {
            paraMap.put("arg1", model.epid);
            paraMap.put("arg2", model.epType);
            paraMap.put("arg3", XRUBeginTime);
            paraMap.put("arg4", XRUEndTime);
            paraMap.put("arg5", "1");
            paraMap.put("arg6", model.mpointid);
        }
        else if (method.equals("getPFData")) {
            paraMap.put("arg1", model.epid);
            paraMap.put("arg2", model.epType);
            paraMap.put("arg3", XRUBeginTime);
            paraMap.put("arg4", XRUEndTime);
            paraMap.put("arg5", "1");
            paraMap.put("arg6", model.mpointid);
            paraMap.put("arg7", "1");

        }
        else if (method.equals("getHarmonicDataNew")) {
            paraMap.put("arg1", model.epid);
            paraMap.put("arg2", XRUBeginTime);
            paraMap.put("arg3", XRUEndTime);
            paraMap.put("arg4", model.mpointid);
            paraMap.put("arg5", "1");

        }

        xmlString = generateXmlStringWithDictionary(paraMap, hashMap.get("method_name"));
        sendRequestWithXmlString(xmlString, hashMap,model);

    }

    /**
     * Runs on a pool thread and blocks for the whole round trip; every path through it ends with
     * exactly one sendProgress(false) for this request, which keeps dataCount in step with
     * dataTotalCount.
     */
    private void sendRequestWithXmlString(final String xmlString, final HashMap<String, String> hashMap, final DownloadDataModel model) {

        // A FlagInfo row for this method, period and point marks the period as already stored, so
        // it counts as done without any network call.
        if(isSomeHasDownload(hashMap.get("method_name"), model.start,model.epid,model.mpointid)){
            Log.d(this.getClass().getSimpleName(),"has downloaded");
            sendProgress( hashMap.get("method_name"),false,model);
            return;
        }

        // When the history-sync switch is on, requests go out only over Wi-Fi; otherwise the
        // request still counts as done so the run can finish.
        if (LoginAccountInfo.getSyncHistoryDataSwitch()){
            Context context= XLApplication.getInstance().getApplicationContext();
            if(!PublicDefine.isWifiConnected(context)){
                Log.d(this.getClass().getSimpleName(),"need wifi connect");
                sendProgress( hashMap.get("method_name"),false,model);
                return;
            }
        }

        // Stays true unless an exception is thrown, so a non-200 status is not retried and its
        // body is not saved.
        boolean success=true;

        try {
            String SOAPAction = "http://ws.vendor.example/"
                    + hashMap.get("method_name");
            // The endpoint can be replaced with the "dataservice.url" system property; otherwise
            // the built-in default URL is used.
            HttpPost httpRequest = new HttpPost(
                    System.getProperty("dataservice.url", "https://www.portal.example/DataTransmissionPort"));

            StringEntity reqEntity = new StringEntity(xmlString, "UTF-8");
            httpRequest.setEntity(reqEntity);
            // 设置Action
            httpRequest.addHeader("SOAPAction", SOAPAction);
            httpRequest.addHeader("Content-Type", "text/xml; charset=utf-8");



            // Ten-second connect and read timeouts; a timeout throws, which sends the request to
            // the retry path in the finally block.
            HttpParams httpParameters = new BasicHttpParams();
            Integer CONNECTION_TIMEOUT = 10000;
            Integer SO_TIMEOUT = 10000;
            httpParameters.setIntParameter(
                    "http.connection.timeout", CONNECTION_TIMEOUT);
            httpParameters.setIntParameter("http.socket.timeout",
                    SO_TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpResponse httpResponse = httpClient.execute(httpRequest);

            // With isSendOrNot true, sendProgress changes neither counter nor the percentage.
            sendProgress( hashMap.get("method_name"),true,model);

            // Only a 200 response body is read and saved.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                final String responseBody = EntityUtils.toString(httpResponse.getEntity(),
                        "UTF-8");

                // Saving is handed to the single save thread so this pool thread can move to its
                // next request.
                saveFixedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleResponseWithData(responseBody, hashMap.get("method_name"),model);
                        semaphore.release();


                    }
                });

                // The request thread takes a permit after queuing its save, and the save task
                // gives one back when it finishes. Request threads therefore block here once five
                // more permits have been taken than returned, which holds them back when saving
                // falls behind.
                semaphore.acquire();


            }

    } catch (Exception e) {
        success=false;
        e.printStackTrace();
    } finally{
            if (model.retryCount>0){
                Log.d("touxiang",model.retryCount+model.methodName+xmlString);
            }
            // The retry reuses the same model, so retryCount carries across attempts. Only the
            // innermost attempt reports progress, because an outer call that chose to retry skips
            // the else branch.
            if (!success&&model.retryCount<model.maxRetryCount){
                model.retryCount++;
                sendRequestWithXmlString(xmlString, hashMap,model);
            }
            else {
                sendProgress(hashMap.get("method_name"),false,model);
            }
        }

    }





    /**
     * Runs on the save thread. Every method parses the mped nodes with their id attribute, and an
     * empty body gives an empty list that is still passed to the save. The start period is passed
     * only to the two paged methods and the volt-current save.
     */
    void handleResponseWithData(String result, String funcCode, DownloadDataModel downloadModel) {


        downloadModel.methodName = funcCode;

        HashMap<String, Object> nodeMap = new HashMap<String, Object>();
        try {
            if (funcCode.equals("getEacctDataThirdPage")) {

                // parse
                nodeMap.put("parentNode", "mped");
                nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));


                ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
                // Parsing is skipped for an empty body.
                if (PublicDefine.isStringLengthMoreThanZero(result)) {
                    arrayList = XMLDocumentAnalysis.analysisXML(result, nodeMap);
                }

                //save
                {
                    SyncThreeEQulityWithPointManager.getInstance().saveData(arrayList,downloadModel.epid,downloadModel.mpointid,downloadModel.start);
                }
            } else if (funcCode.equals("getEinstDataThirdPage")) {
                nodeMap.put("parentNode", "mped");
                nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));

                ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
                if (PublicDefine.isStringLengthMoreThanZero(result)) {
                    arrayList = XMLDocumentAnalysis.analysisXML(result, nodeMap);
                }



                SyncThreePowerWithPointManager.getInstance().saveData(arrayList,downloadModel.epid,downloadModel.mpointid,downloadModel.start);

            } else if (funcCode.equals("getVCDataThird")) {
                nodeMap.put("parentNode", "mped");
                nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));


                ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
                if (PublicDefine.isStringLengthMoreThanZero(result)) {
                    arrayList = XMLDocumentAnalysis.analysisXML(result, nodeMap);
                }



                SyncThreeVoltCurManager.getInstance().saveData(arrayList, downloadModel.epid,downloadModel.mpointid,downloadModel.start);

            } else if (funcCode.equals("getPFData")) {
                nodeMap.put("parentNode", "mped");
                nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));

                ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
                if (PublicDefine.isStringLengthMoreThanZero(result)) {
                    arrayList = XMLDocumentAnalysis.analysisXML(result, nodeMap);
                }

                // The power-factor and harmonic saves receive only the device and point ids, not
                // the period.
                SyncThreePowerFactorManager.getInstance().saveData(arrayList, downloadModel.epid,downloadModel.mpointid);

            } else if (funcCode.equals("getHarmonicDataNew")) {
                nodeMap.put("parentNode", "mped");
                nodeMap.put("attributes", new ArrayList<String>(Arrays.asList("id")));

                ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
                if (PublicDefine.isStringLengthMoreThanZero(result)) {
                    arrayList = XMLDocumentAnalysis.analysisXML(result, nodeMap);
                }
                SyncThreeEnergeQualityManager.getInstance().saveData(arrayList, downloadModel.epid,downloadModel.mpointid);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns epoch seconds for a yyyyMMddHHmmss string in the default time zone, or null for an
     * empty string.
     */
    String getIntervalFromTm(String tm) {
        String inteval = null;

        if (tm.length() == 0) {
            return null;
        }
        SimpleDateFormat formatter = null;
        Date date = null;
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = formatter.parse(tm.substring(0, 4) + "-"
                    + tm.substring(4, 6) + "-" + tm.substring(6, 8) + " "
                    + tm.substring(8, 10) + ":" + tm.substring(10, 12) + ":"
                    + tm.substring(12, 14));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, a tm of 14 digits ending in 013000 gives the number of seconds since the
        // epoch at 01:30:00 local time on that day.
        inteval = String.valueOf(date.getTime() / 1000);
        return inteval;
    }

    /**
     * Numbers 15-minute slots from 1 at midnight of the same day; for example a tm ending in
     * 013000 is 90 minutes in, so 90 / 15 + 1 = 7.
     */
    int getPointNumberByTime(String tm) {
        int result = 0;
        SimpleDateFormat formatter = null;
        Date date = null;
        Date date1 = null;
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = formatter.parse(tm.substring(0, 4) + "-"
                    + tm.substring(4, 6) + "-" + tm.substring(6, 8) + " "
                    + tm.substring(8, 10) + ":" + tm.substring(10, 12) + ":"
                    + tm.substring(12, 14));
            date1 = formatter.parse(tm.substring(0, 4) + "-"
                    + tm.substring(4, 6) + "-" + tm.substring(6, 8)
                    + " 00:00:00");
        } catch (Exception e) {
            e.printStackTrace();
        }
        long duration = (date.getTime() - date1.getTime()) / (1000 * 60);
        // The cast applies to duration before dividing, so this is integer division that drops
        // partial slots; 01:44 still gives 7.
        result = (int) duration / 15 + 1;
        return result;
    }

    /**
     * Numbers one-minute slots from 1 at midnight using only the hour and minute digits; for
     * example 01:30 gives 30 + 1 + 60 = 91.
     */
    int getPointNumberByTimeForBigTime(String tm) {
        int result = 0;

        String hours = tm.substring(8, 10);
        String min = tm.substring(10, 12);

        result = Integer.parseInt(min) + 1 + Integer.parseInt(hours) * 60;

        return result;
    }

    /**
     * Called with false on an empty or reversed range; it reports completion only when no requests
     * are outstanding, so an active run's counters are left alone.
     */
    void quitForAbnormal(boolean enter) {
        if (!enter) {
            if (dataTotalCount == 0) {
                sendProgress("data",false,null);
            }
        }
    }

    /**
     * Synchronized because pool threads and the calling thread report concurrently, and dataCount,
     * dataTotalCount and loadpercent change together.
     */
    synchronized void sendProgress(String methodName,boolean isSendOrNot,DownloadDataModel model) {

        double percent=-1;
        if (!isSendOrNot) {
            if (dataTotalCount==0){
                Log.e("download",percent+"data download finish");
                percent = 1;
                dataCount = 0;
                dataTotalCount = 0;
            }
            else {
                // For example, with 26 requests expected, the 13th report gives 13 / 26 = 0.5, so
                // loadpercent becomes 50; the 26th gives 1 and resets both counters.
                dataCount++;
                Log.e("downLoad",methodName+"下载完成");
                percent=dataCount * 1.0 / dataTotalCount;
                if (dataCount == dataTotalCount) {
                    percent = 1;
                    dataCount = 0;
                    dataTotalCount = 0;
                    Log.v("download","data download finish");
                }
            }

        }

        if (percent !=-1){
            // Truncates toward zero, so 0.999 shows as 99 until the final report.
            loadpercent=(int)(percent*100);
        }
        if (!isSendOrNot){

            // The run ends only when the counters have been reset, either on the last expected
            // report or on a report made with nothing expected.
            if (dataTotalCount==0){
                Log.d("download","download finish");
                isDownloading=false;
            }
        }

    }



    /**
     * Percentage from 0 to 100, updated by sendProgress and reset to 0 when a new run starts.
     */
    private int loadpercent=0;

    /**
     * Returns 100 whenever no download is running, including before the first run.
     */
    public int getLoadingPercent(){
        if (isDownloading)
            return loadpercent;
        else
            return 100;
    }


    /**
     * Returns true when FlagInfo holds a row matching the method name, the converted period and
     * the point; a null epid or mpointid goes through PublicDefine.nullStringReturn before
     * matching.
     */
    public boolean isSomeHasDownload(String type,String time,String epid,String mpointid){

        String barsDate=PublicDefine.barsDateStringToNoBars(time);

        Cursor cursor;

        DBManager dbManager=DBManager.getInstance();
        dbManager.openDatabase();
        cursor = dbManager.query("FlagInfo", null, "type = ? and time = ? and epid = ? and mpointid = ?", new String[]{type,barsDate,PublicDefine.nullStringReturn(epid),PublicDefine.nullStringReturn(mpointid)}, null, null, null, null);
        ArrayList<Object> arrayList= PublicDefine.readAllValue(cursor);
        cursor.close();
        dbManager.closeDatabase();
        if (!PublicDefine.isArrListLengthMoreThanZero(arrayList)){
            Log.d("324","3424");
        }

        if (PublicDefine.isArrListLengthMoreThanZero(arrayList)){
            return true;
        }

        return false;
    }

    /**
     * Stores the FlagInfo marker that isSomeHasDownload looks for, using the same conversions of
     * period and ids so that a later lookup matches.
     */
    public void setSomeHasDownload(String type,String time,String epid,String mpointid){
        String barsDate=PublicDefine.barsDateStringToNoBars(time);
        Date date=new Date(System.currentTimeMillis());
        String currentBarsDate= String.format("%04d%02d%02d",PublicDefine.getYearWithDate(date),PublicDefine.getMonthWithDate(date),PublicDefine.getDayWithDate(date));

        // The current day and the current month get no marker, because their data can still grow;
        // a later run fetches them again.
        if (barsDate.equals(currentBarsDate)||barsDate.equals(currentBarsDate.substring(0,6))){
            return;
        }else {

            DBManager dbManager=DBManager.getInstance();
            dbManager.openDatabase();
            ContentValues contentValues=new ContentValues();
            contentValues.put("type",type);
            contentValues.put("time",barsDate);
            contentValues.put("epid",PublicDefine.nullStringReturn(epid));
            contentValues.put("mpointid",PublicDefine.nullStringReturn(mpointid));
            dbManager.insert("FlagInfo",contentValues);
            dbManager.closeDatabase();
        }
    }

}

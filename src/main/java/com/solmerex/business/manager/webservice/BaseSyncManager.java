/*
 * Base class for sync managers. It holds per-manager state (a loading flag plus the last parameter
 * map and account seen) and the SOAP plumbing used to fetch data. The constructor registers a
 * local receiver for the "clearflag" action; that broadcast wipes the remembered map and account,
 * so the next account check reports that new data is needed. releaseBaseSyncManager undoes the
 * registration. The check methods decide whether to reload, generateXmlStringWithDictionary builds
 * a request envelope, and sendRequestWithXmlString posts it and yields the response body or null.
 */
package com.solmerex.business.manager.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solmerex.app.XLApplication;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class BaseSyncManager {
    protected LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Last parameter map accepted by checkIfNeedMoreDataForDeviceAndMpoint. It is package-private
     * and is reset to null by clearFlag.
     */
    HashMap                  currentParamap;
    protected Date           lastUpdateTime    = null;
    /**
     * Within this class it is read and written only through the synchronized accessors below, so
     * timer threads and other threads see a consistent value.
     */
    protected boolean        isloading  = false;
    
    /**
     * Read during field initialisation, before the constructor body runs, so XLApplication must be
     * created before any manager.
     */
    private Context          context           = XLApplication.getInstance().getApplicationContext();
    
    protected String         currentUser;
    
    public BaseSyncManager() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("clearflag");
        // The receiver stays registered until releaseBaseSyncManager is called. Until then the
        // broadcast manager keeps a reference to this manager.
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }
    
    public void releaseBaseSyncManager() {
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }
    
    synchronized public boolean getIsloading() {
        return isloading;
    }
    
    synchronized public void setIsloading(boolean isloading) {
        this.isloading = isloading;
    }
    
    /**
     * After this call, checkIfNeedMoreDataForAccount returns true, and the device/mpoint check
     * stores the next map it receives.
     */
    public void clearFlag() {
        currentParamap = null;
        currentUser = null;
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // onReceive runs on the main thread, so the clearing is moved to a new thread. The
            // action test repeats the filter, which admits only clearflag.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals("clearflag")) {
                        clearFlag();
                    }
                }
            }).start();
        }
    };
    
    /**
     * XRMEDay is epoch milliseconds as text. If it or numberofrecords fails to parse, the
     * exception is caught and the returned list is empty or partly filled. Each entry is a
     * yyyy-MM-dd string.
     */
    protected ArrayList<Object> getDiffFormatDateSetWithType(String XRMEDay, String timeinterval, String numberofrecords) {
        ArrayList<Object> resultArray = new ArrayList<Object>();
        try {
            Date beginDate = new Date(Long.parseLong(XRMEDay));

            timeinterval = "4";
            Date endDate = PublicDefine.nsdateAddDayWithDate(beginDate, (Integer.parseInt(numberofrecords)-1)*15, Integer.parseInt(timeinterval));

            // start advances by nsdateAddDayWithDate(start, 1, 7) until it passes endDate. The
            // compare is inclusive, so a start equal to endDate is listed.
            for (Date  start = beginDate;
                    start.compareTo(endDate) <= 0;
                    start = PublicDefine.nsdateAddDayWithDate(start,1,7)) {
                resultArray.add(String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(start), PublicDefine.getMonthWithDate(start), PublicDefine.getDayWithDate(start)));
            }

            String endstr = String.format("%04d-%02d-%02d", PublicDefine.getYearWithDate(endDate), PublicDefine.getMonthWithDate(endDate), PublicDefine.getDayWithDate(endDate));
            // Adds endDate's day when the stepping skipped it, so the final date is present
            // whenever the loop completed. contains works because both values are Strings of the
            // same format.
            if (!resultArray.contains(endstr)) {
                resultArray.add(endstr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultArray;
    }
    
    /**
     * Returns false only when a non-empty stored account equals the current main account;
     * otherwise it stores that account and returns true. Example: account A gives true on the
     * first call and false on a repeat, and a switch to B gives true and stores B.
     */
    protected boolean checkIfNeedMoreDataForAccount() {
        boolean isMore = true;
        
        if ( PublicDefine.isStringLengthMoreThanZero(currentUser) ) {
            if ( currentUser.equals(LoginAccountInfo.getInstance().currentMainAccount)) {
                isMore = false;
            } else {
                currentUser = LoginAccountInfo.getInstance().currentMainAccount;
            }
        } else {
            currentUser = LoginAccountInfo.getInstance().currentMainAccount;
        }
        
        return isMore;
    }
    
    /**
     * Always returns true. It only replaces currentParamap when none is stored or
     * mpointid/deviceid differ; a missing one counts as empty.
     */
    protected boolean checkIfNeedMoreDataForDeviceAndMpoint(HashMap paramMap) {
        if ( !PublicDefine.isHashmapLengthMoreThanZero(currentParamap) ) {
            currentParamap = paramMap;
        } else {
            String pointId = (String)paramMap.get("mpointid");
            String deviceId = (String)paramMap.get("deviceid");
            
            String pointIdOld = (String)currentParamap.get("mpointid");
            String deviceIdOld = (String)currentParamap.get("deviceid");
            
            if ( !PublicDefine.nullStringReturn(pointId).equals(pointIdOld) || !PublicDefine.nullStringReturn(deviceId).equals(deviceIdOld)) {
                currentParamap = paramMap;
            }
        }
        
        return true;
    }
    
    /**
     * Each map entry becomes <key>value</key> after the fixed arg0 element, with the value
     * inserted as-is. Entries follow HashMap iteration order, so element order is unspecified, and
     * with null parameters only arg0 is sent.
     */
    protected String generateXmlStringWithDictionary(HashMap<String, String> parameterXML, String method) {
        String finalString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q0=\"http://ws.service.example/\" xmlns:xsd=\" http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <soapenv:Body>";
        
        finalString += "<q0:"+method+"><arg0>123</arg0>";
        
        if ( parameterXML != null ) {
            Set<String> keys = parameterXML.keySet();

            for (String key : keys) {
                finalString += "<" + key + ">";
                finalString += parameterXML.get(key);
                finalString += "</" + key + ">";
            }
        }
        
        finalString += "</q0:"+method+"></soapenv:Body></soapenv:Envelope>";
        return finalString;
    }
    
    protected String sendRequestWithXmlString(String xmlString, HashMap<String, String> parameterXML) {
        String responseBody = null;

        try {
            // The SOAPAction header is the service namespace plus method_name. A null parameterXML
            // throws here, and the catch below turns that into a null return.
            String action = "http://ws.service.example/" + parameterXML.get("method_name");
            // The endpoint comes from the dataservice.url system property, with a built-in default
            // when the property is unset.
            HttpPost httpRequest = new HttpPost(System.getProperty("dataservice.url", "https://www.dataport.example/DataTransmissionPort"));
            StringEntity reqEntity = new StringEntity(xmlString, "UTF-8");
            httpRequest.setEntity(reqEntity);
            httpRequest.addHeader("SOAPAction", action);
            httpRequest.addHeader("Content-Type", "text/xml; charset=utf-8");

            HttpParams params = new BasicHttpParams();
            // The call waits 10 s to connect and allows 30 s of socket inactivity. Exceeding
            // either throws an IOException, which returns null.
            Integer CONNECTION_TIMEOUT = 10 * 1000;

            Integer SO_TIMEOUT = 30 * 1000;
            params.setIntParameter("http.connection.timeout", CONNECTION_TIMEOUT);
            params.setIntParameter("http.socket.timeout", SO_TIMEOUT);

            HttpClient client = new DefaultHttpClient(params);
            HttpResponse httpResponse = null;
            httpResponse = client.execute(httpRequest);
            // Any status other than 200 leaves responseBody null, so callers get null both for
            // HTTP errors and for exceptions.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                responseBody = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return responseBody;
        } catch (IOException e) {
            e.printStackTrace();
            return responseBody;
        } catch (Exception e) {
            e.printStackTrace();
            return responseBody;
        }
        return responseBody;
    }
}

/*
 * Talks to the remote data service for main-station login and converts permission XML into local
 * Permission rows. loginMainStation builds a SOAP envelope that wraps an inner XML document in
 * CDATA, posts it, and always hands the parsed result to parseBody. parseBody updates
 * LoginAccountInfo and the AccountInfo table on success and broadcasts the outcome. parseXml
 * stores the device, user and line permissions from a given XML string or from a saved file, and
 * getDeviceList reads those device permissions back out. getInstance must be called before init,
 * and init before any method that broadcasts.
 */
package com.solmerex.business.manager.webservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.app.model.XLAccountInfo;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.dbtools.DBTools;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;
import com.solmerex.business.publicdefine.XLUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AuthorizeManager {

	/**
	 * Creates the instance lazily; unlike the other managers, this is not synchronized.
	 */
	public static AuthorizeManager getInstance() {

		instance = (instance == null) ? new AuthorizeManager() : instance;
		return instance;
	}

	public static AuthorizeManager instance = null;
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Writes to the static instance, so getInstance must have been called first or this line
	 * dereferences null.
	 */
	public void init(Context context) {
		instance.mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Sends a getAuthorization request with data_type "account" and one record holding name and
	 * pwd. The original paramMap travels with it so that parseBody can echo it back and reuse
	 * "user-psw".
	 */
	public void loginMainStation(HashMap<String, Object> paramMap) {

		String userStr = (String)paramMap.get("user-name");
		String passwordStr = (String)paramMap.get("user-psw");

		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("method_name", "getAuthorization");
		hashMap.put("data_type", "account");
		
		ArrayList<HashMap<String, String>> requestlist = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> subDic = new HashMap<String, String>();
		subDic.put("name", userStr);
		subDic.put("pwd", passwordStr);
		
		requestlist.add(subDic);
		
		String xmlPara = generateXmlStringWithDictionary(hashMap, requestlist);
		
		sendRequestWithXmlString(xmlPara, hashMap, paramMap);
	}

	/**
	 * Builds the outer SOAP body around an inner document placed in the arg1 CDATA. For method
	 * getAuthorization, data_type account and one map {name:u, pwd:p}, the body holds
	 * q0:getAuthorization, then arg0, then arg1 wrapping root/account/name=u/pwd=p.
	 */
	String generateXmlStringWithDictionary(HashMap<String, String> headMap, ArrayList<HashMap<String, String>> hashList) {

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "+
					 "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q0=\"http://ws.vendor.example/\" xmlns:xsd=\" http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> "+
				 	 "<soapenv:Body>";


		xml += "<q0:" + headMap.get("method_name") + "><arg0>123</arg0>";
		xml += "<arg1><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		xml += "<root>";
		xml += "<" + headMap.get("data_type") + ">";

		// Fields from every map are appended inside the same data_type element with no per-record
		// wrapper. HashMap iteration order decides the field order.
		for (HashMap<String, String> hashMap : hashList) {

			for (String element: hashMap.keySet()) {
				// Values are escaped but element names are not, so keys must already be valid XML
				// names.
				xml += "<" + element + ">" + escapeXml(hashMap.get(element)) + "</" + element + ">";
			}
		}

		xml += "</" + headMap.get("data_type") + ">";
		xml += "</root>]]></arg1>";
		xml += "</q0:" + headMap.get("method_name") + ">";

		xml += "</soapenv:Body></soapenv:Envelope>";

		return xml;
	}

	// escape characters that would break the embedded XML document
	private static String escapeXml(String value) {
		// A null value is returned unchanged, and string concatenation then writes it as the text
		// "null".
		if (value == null)
			return null;
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// again; for example, "a<b&" becomes "a&lt;b&amp;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private void sendRequestWithXmlString(String xmlString, HashMap<String, String> hashMap, HashMap<String, Object> paramMap) {
		
		ArrayList<HashMap<String, String>> resultList = null;
        String resultStr = null;
		try {

			// The SOAPAction header is the service namespace followed by the method name, such as
			// ".../getAuthorization".
			String action = "http://ws.vendor.example/" + hashMap.get("method_name");

			// The endpoint comes from the dataservice.url system property, with the literal used
			// only when that property is unset.
			HttpPost httpRequest = new HttpPost(System.getProperty("dataservice.url", "https://service.example/DataTransmissionPort"));

			StringEntity reqEntity = new StringEntity(xmlString, "UTF-8");

			httpRequest.setEntity(reqEntity);

			httpRequest.addHeader("SOAPAction", action);
			httpRequest.addHeader("Content-Type", "text/xml; charset=utf-8");

			// 取得HttpResponse
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			// 200表示连接成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				// 取得返回的字符串
				String responseBody = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				
				// The response rows are read from under the root node, with no attribute filter.
				HashMap<String, Object> nodeMap = new HashMap<String, Object>();
				nodeMap.put("parentNode", "root");
				nodeMap.put("attributes", null);

				// The raw body first goes through analysisAESXML, and its output is what gets
				// parsed into row maps; a non-200 status skips both and leaves resultList null.
				resultStr = XMLDocumentAnalysis.analysisAESXML(responseBody);
                resultList = XMLDocumentAnalysis.analysisContentXML(resultStr, nodeMap);
			} 
		} catch (MalformedURLException e) {

			e.printStackTrace();
			return;
		} catch (IOException e) {

			e.printStackTrace();
			return;
		} catch (Exception e) {

			e.printStackTrace();
			return;
		}
		finally {

			// The finally block runs even after the catch blocks return, so parseBody always gets
			// called. Network failures, exceptions and non-200 responses all reach it with a null
			// resultList.
			parseBody((String)hashMap.get("method_name"), resultList, paramMap, resultStr);
		}
	}

	/**
	 * Picks one of three outcomes: a null list means a timeout message. Success requires a first
	 * row with no "error" key or an empty one. Anything else is a failure, carrying the first
	 * row's error or, for an empty list, "账号不存在". Here "result" is the string "YES" or "NO".
	 */
	void parseBody(String functionCode, ArrayList<HashMap<String, String>> resultList, HashMap<String, Object> paramMap, String body) {
		
		Intent intent = new Intent("XLViewCommonNotification");

		intent.putExtra("parameter", paramMap);
		
		if (resultList == null) {
			intent.putExtra("result", "NO");
			intent.putExtra("error-msg", "网络超时");
		} else if (resultList.size() > 0 && (!resultList.get(0).keySet().contains("error") || resultList.get(0).get("error").equalsIgnoreCase(""))) {
			intent.putExtra("result", "YES");
			intent.putExtra("url", PublicDefine.nullStringReturn(resultList.get(0).get("url")));
			LoginAccountInfo.getInstance().currentMainAccountName = resultList.get(0).get("user_name");
			LoginAccountInfo.getInstance().currentMainAccount = resultList.get(0).get("target_name");
			//db storage
            XLAccountInfo xlAccountInfo = new XLAccountInfo();
            // The AccountInfo row is keyed by target_name, stores user_name as its name, and
            // stores the password the user typed, not one returned by the server.
            xlAccountInfo.id = LoginAccountInfo.getInstance().currentMainAccount;
            xlAccountInfo.name = LoginAccountInfo.getInstance().currentMainAccountName;
            xlAccountInfo.password = (String)paramMap.get("user-psw");
            
            DBTools.saveAccountInfo(xlAccountInfo);

			// Called only on success, after the main-account fields and the database row have been
			// updated.
			SyncEventManager.releaseInstance();
			SyncEventManager.getInstance();
		} else {
			intent.putExtra("result", "NO");
			if (PublicDefine.isArrListLengthMoreThanZero(resultList)) 
				intent.putExtra("error-msg", resultList.get(0).get("error"));
			else
				intent.putExtra("error-msg", "账号不存在");
		}
		// The broadcast goes out only after the database write above has finished.
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the permissions found in element, or, when element is null, in the saved
	 * permission.xml file under the document path. A missing or empty file leaves rootElement
	 * null, and then nothing changes.
	 */
	void parseXml(String element) {
		
		String rootElement = null;
		String permissionPath = null;
		if (element == null) {
			String docPath = XLUtilities.getDocPath();
			permissionPath = docPath + "/" +"permission/permission.xml";
			// 读取保存的权限文件; 没有文件时 rootElement 为空
			try {
				// The "\\A" delimiter makes a single next() return the whole file.
				Scanner scanner = new Scanner(new File(permissionPath), "UTF-8").useDelimiter("\\A");
				rootElement = scanner.hasNext() ? scanner.next() : null;
				scanner.close();
			} catch (FileNotFoundException e) {
			}
		} else {
			rootElement = element;
		}
		if (rootElement != null) {
			String targetName = XMLDocumentAnalysis.analysisContentXMLNodeStr(rootElement,"target_name");
			boolean isCurrentname = false;
			// currentMainAccount is always overwritten with target_name, even when the check below
			// rejects the data.
			if (targetName.equals(LoginAccountInfo.getInstance().currentAccount)) {
				isCurrentname = true;
			}
			
		    LoginAccountInfo.getInstance().currentMainAccount = targetName;
		    
			// Only file input is checked against the logged-in account. A mismatching file is
			// deleted without being stored, while an explicitly passed element is stored even when
			// it does not match.
			if (!isCurrentname && element == null) {
				Log.v("AuthorizeERROR","user name mismatch!");
				File path = new File(permissionPath);
				if (path.exists())
					path.delete();
			}else if(LoginAccountInfo.getInstance().currentMainAccount.length() == 0) {
				Log.v("AuthorizeERROR","no user name!");
			} else {
			
			// The same nodeMap is reused with parentNode switched to device, user and then line,
			// so each pass pulls a different set of child records.
			HashMap<String, Object> nodeMap = new HashMap<String, Object>();
				nodeMap.put("parentNode", "device");
				// 打开连接
				DBManager dbManager = DBManager.getInstance();
				try
				{
					dbManager.openDatabase();
					// deviceArr
					ArrayList<HashMap<String, String>> devicesElementArr = XMLDocumentAnalysis.analysisContentXML(rootElement, nodeMap);
					for (HashMap<String, String> deviceElement: devicesElementArr) {
	
						String deviceNo = deviceElement.get("device_no");
						
						ContentValues contentValues = new ContentValues();
						contentValues.put("id", deviceNo);
						contentValues.put("type", "device");
						contentValues.put("queryPermission", deviceElement.get("query"));
						contentValues.put("setPermission", deviceElement.get("set"));
						contentValues.put("controlPermission", deviceElement.get("control"));
						contentValues.put("authorizationPermission", deviceElement.get("authorize"));
						contentValues.put("password", deviceElement.get("password"));
						contentValues.put("name", deviceElement.get("device_name"));
						
						// delete
						dbManager.delete("Permission", "id = ? and type = ?", new String[] { deviceNo, "device"});
						// insert
						dbManager.insert("Permission", contentValues);
	
					}
	
					// userArr
					nodeMap.put("parentNode", "user");
					ArrayList<HashMap<String, String>> userArr = XMLDocumentAnalysis.analysisContentXML(rootElement, nodeMap);
					for (HashMap<String, String> userElement: userArr) {
	
						String user_no = userElement.get("user_no");
	
						ContentValues contentValues = new ContentValues();
						contentValues.put("id", user_no);
						contentValues.put("type", "user");
						contentValues.put("data_down", userElement.get("data_down"));
						contentValues.put("data_up", userElement.get("data_up"));
						contentValues.put("archive_down", userElement.get("archive_down"));
						contentValues.put("archive_up", userElement.get("archive_up"));
						contentValues.put("name", userElement.get("user_name"));
	
						// delete
						dbManager.delete("Permission", "id = ? and type = 'user'", new String[] { user_no });
						dbManager.insert("Permission", contentValues);
					}
	
					// lineArr
					nodeMap.put("parentNode", "line");
					ArrayList<HashMap<String, String>> lineArr = XMLDocumentAnalysis.analysisContentXML(rootElement, nodeMap);
					for (HashMap<String, String> lineElement : lineArr) {
	
						// Line records are read from the user_no and user_name tags and stored
						// with type "line", which keeps them apart from user rows that have the
						// same id.
						String line_no = lineElement.get("user_no");
	
						ContentValues contentValues = new ContentValues();
						contentValues.put("id", line_no);
						contentValues.put("type", "line");
						contentValues.put("data_down", lineElement.get("data_down"));
						contentValues.put("archive_down", lineElement.get("archive_down"));
						contentValues.put("name", lineElement.get("user_name"));
	
						// delete
						dbManager.delete("Permission", "id = ? and type = 'line'", new String[] { line_no });
						dbManager.insert("Permission", contentValues);
					}
				}
				catch (Exception e)
				{
					// A failure partway through keeps the rows written so far, and the saved file
					// below is still deleted afterwards.
					e.printStackTrace();
				}
				finally
				{
					dbManager.closeDatabase();
				}
			
				// 清空文档
				if (element == null) {
					// The file is removed only after a successful pass through the store branch,
					// so it is consumed once.
					File path = new File(permissionPath);
					if (path.exists())
						path.delete();
				}
			}
		}
	}

	/**
	 * Turns every device row in Permission into a map and broadcasts the list with a boolean true
	 * result. The setPermission and authorizationPermission columns are renamed to "setting" and
	 * "grant".
	 */
	public void getDeviceList(HashMap<String, Object> paramDict) {

		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

		DBManager dbManager = DBManager.getInstance();
		// Only reads are done here, so the database is opened without the transaction that the
		// write paths use.
		dbManager.openDatabaseWithoutTransaction();
		Cursor cursor = dbManager.query("Permission", null, "type = 'device'", null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String infoName = cursor.getString(cursor.getColumnIndex("name"));
			// A matching DeviceInfo row supplies the display name when its own name is non-null
			// and differs, ignoring case. For example, Permission "Pump" and DeviceInfo "Pump-2"
			// give "Pump-2".
			Cursor deviceCur = dbManager.query("DeviceInfo", null, "id = ?", new String[]{cursor.getString(cursor.getColumnIndex("id"))}, null, null, null, null);
			if (deviceCur != null && deviceCur.getCount() > 0 && deviceCur.moveToFirst()) {
				String deviceName = deviceCur.getString(deviceCur.getColumnIndex("name"));
				if (deviceName != null && !deviceName.equalsIgnoreCase(infoName))
					infoName = deviceName;
			}
			deviceCur.close();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", infoName);
			// Every field except name goes through nullStringReturn, whereas name can still be
			// null when both tables lack one.
			map.put("device_no", PublicDefine.nullStringReturn(cursor.getString(cursor.getColumnIndex("id"))));
			map.put("query", PublicDefine.nullStringReturn(cursor.getString(cursor.getColumnIndex("queryPermission"))));
			map.put("setting", PublicDefine.nullStringReturn(cursor.getString(cursor.getColumnIndex("setPermission"))));
			map.put("control", PublicDefine.nullStringReturn(cursor.getString(cursor.getColumnIndex("controlPermission"))));
			map.put("grant", PublicDefine.nullStringReturn(cursor.getString(cursor.getColumnIndex("authorizationPermission"))));
			
			dataList.add(map);

			cursor.moveToNext();
		}
		cursor.close();
		dbManager.closeDatabase();

		Intent intent = new Intent("XLViewCommonNotification");

		intent.putExtra("parameter", paramDict);
		intent.putExtra("result", true);
		intent.putExtra("response", dataList);
		mLocalBroadcastManager.sendBroadcast(intent);
	}
}

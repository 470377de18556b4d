/*
 * Changes the account password through the web service and reports the outcome by local broadcast.
 * modify sends a setPwd request with the current account and the old and new passwords, parses the
 * reply, and broadcasts an "XLViewCommonNotification" intent carrying the original parameters, a
 * result of "YES" or "NO", and an error message. The reply is parsed in two passes: analysisXML
 * walks the outer document and hands each text node to analysisContentXML, which collects the
 * inner "error" and "success" elements.
 */
package com.solmerex.business.manager.webservice;

import android.content.Intent;
import android.util.Xml;

import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ModifyPasswordManager extends BaseSyncManager
{

	public static ModifyPasswordManager instance;

	public static synchronized ModifyPasswordManager getInstance()
	{

		if (instance == null)
		{

			instance = new ModifyPasswordManager();

		}

		return instance;
	}

	/**
	 * paramMap must hold the old password under "orpassword" and the new one under "changepass";
	 * it is also echoed back in the broadcast so listeners can tell which request finished.
	 */
	public void modify(HashMap paramMap)
	{

		String oldPas = (String) paramMap.get("orpassword");
		String newpass = (String) paramMap.get("changepass");

		HashMap<String, String> eachServerInfo = new HashMap<String, String>();
		eachServerInfo.put("method_name", "setPwd");

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("arg1", LoginAccountInfo.getInstance().currentMainAccount);
		parameter.put("arg2", oldPas);
		parameter.put("arg3", newpass);

		String xmlRequestStr = generateXmlStringWithDictionary(parameter, eachServerInfo.get("method_name"));
		String xmlResultStr = sendRequestWithXmlString(xmlRequestStr, eachServerInfo);
		HashMap<String, String> successAndError = null;
		if (PublicDefine.isStringLengthMoreThanZero(xmlResultStr))
		{

			successAndError = analysisXML(xmlResultStr);

		}
		Intent newIntent = new Intent("XLViewCommonNotification");
		newIntent.putExtra("parameter", paramMap);

		// A null map means no response was received or it failed to parse; it is reported with a
		// fixed timeout message.
		if (null == successAndError)
		{
			newIntent.putExtra("result", "NO");
			newIntent.putExtra("error-msg", "网络超时");
		}
		else if (!successAndError.containsKey("error"))
		{
			newIntent.putExtra("result", "YES");
			newIntent.putExtra("error-msg", "");
		}
		else
		{
			newIntent.putExtra("result", "NO");
			newIntent.putExtra("error-msg", successAndError.get("error"));
		}
		// The broadcast is sent in every case, including failure, so listeners always get an
		// answer.
		mLocalBroadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * The reply's text content is itself XML and is parsed again. The maps of all text nodes are
	 * merged. Parse errors are logged and give null, as no reply does.
	 */
	public static HashMap<String, String> analysisXML(String resultXml)
	{
		HashMap<String, String> replyFields = new HashMap<String, String>();
		try
		{
			XmlPullParser parserEvents = Xml.newPullParser();
			parserEvents.setInput(new StringReader(resultXml));
			int eventType = parserEvents.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{

				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.END_TAG:

					break;
				case XmlPullParser.TEXT:
					String contentStr = parserEvents.getText();
					// Keys from later text nodes overwrite earlier ones with the same name.
					replyFields.putAll(analysisContentXML(contentStr));
					break;
				}
				eventType = parserEvents.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			replyFields = null;
		}
		return replyFields;
	}

	public static HashMap<String, String> analysisContentXML(String resultXml)
	{
		HashMap<String, String> replyFields = new HashMap<String, String>();
		try
		{
			XmlPullParser parserEvents = Xml.newPullParser();
			parserEvents.setInput(new StringReader(resultXml));
			int eventType = parserEvents.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{

				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:
					String name = parserEvents.getName();
					// Only "error" and "success" are kept; all other tags are skipped.
					if (name.equals("error") || name.equals("success"))
					{
						String key = parserEvents.getName();
						String value = "";
						// Example: "<error>bad</error>" stores error=bad, while an empty
						// "<success/>" is not followed by text and stores success="".
						if (parserEvents.next() == XmlPullParser.TEXT)
						{
							value = parserEvents.getText();
							replyFields.put(key, value);
						}
						else
						{
							replyFields.put(key, "");
						}
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}
				eventType = parserEvents.next();
			}
		}
		catch (Exception e)
		{
			// Failures are swallowed and the fields collected so far are returned, so this never
			// returns null and analysisXML's null comes only from its own parse errors.
			e.printStackTrace();
		}
		return replyFields;
	}

}

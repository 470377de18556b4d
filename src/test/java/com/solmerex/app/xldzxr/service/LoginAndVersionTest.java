/*
 * Each test reads the expected values from stubs/data.json and starts a fresh AppHost. It then
 * drives the login and download plugins and the managers behind them, comparing their replies with
 * that data.
 */
package com.solmerex.app.xldzxr.service;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solmerex.app.AppHost;
import com.solmerex.app.SharedHessianRunner;
import com.solmerex.app.xldzxr.srcprog.AccountJobsTest;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.webservice.AuthorizeManager;
import com.solmerex.business.manager.webservice.XMLDocumentAnalysis;
import com.solmerex.business.publicdefine.XLUtilities;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Logging in and the version check, through the plugins against the stand-in services. */
@RunWith(SharedHessianRunner.class)
public class LoginAndVersionTest {

	private static final String LOGIN = "com.solmerex.app.xldzxr.srcprog.XrLoginnActivity";

	private JSONObject data;
	private AppHost host;

	@Before
	public void startTheStandInAndTheApp() throws Exception {
		// The path is relative to the working directory, so the tests must run from the folder
		// that holds stubs.
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
		host = new AppHost();
	}

	@Test
	public void logsInAndGetsTheAccountsUrl() throws Exception {
		String url = data.getJSONArray("accounts").getJSONObject(0).getString("url");
		// String.valueOf turns a timed-out call into null in the assertion message instead of
		// throwing.
		assertEquals("OK " + url, String.valueOf(host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", LOGIN, 20000)));
	}

	@Test
	public void aWrongPasswordOrAnUnknownAccountIsAnError() throws Exception {
		// A refused login still reaches the success callback; only its text says error.
		assertEquals("OK error", String.valueOf(host.call("XrCallLoginActivityPlugin", "demo01::wrong", LOGIN, 20000)));
		assertEquals("OK error", String.valueOf(host.call("XrCallLoginActivityPlugin", "nobody::Passw0rd", LOGIN, 20000)));
	}

	@Test
	public void anIndentedReplyIsDecrypted() throws Exception {
		String url = data.getJSONArray("accounts").getJSONObject(0).getString("url");
		// Wraps the service's getAuthorization answer in an indented SOAP envelope; analysisAESXML
		// must still decrypt it and yield the url node.
		String reply = AccountJobsTest.indented("getAuthorization", "arg1",
				"<root><account><name>demo01</name><pwd>Passw0rd</pwd></account></root>");
		assertEquals(url, XMLDocumentAnalysis.analysisContentXMLNodeStr(XMLDocumentAnalysis.analysisAESXML(reply), "url"));
	}

	@Test
	public void theStoredRightsOfADeviceAreListedUnderTheirNames() throws Exception {
		// the home list stores the account's devices, which have no name
		host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", LOGIN, 20000);
		host.call("XrCallHomePlugin", "Sortingmethod=1", "com.solmerex.app.xldzxr.srcprog.XrHomeActivity", 60000);
		// A permission file for demo01 with one device and rights 1 to 4, written under the
		// document folder.
		File file = new File(XLUtilities.getDocPath(), "permission/permission.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<root><target_name>demo01</target_name><device><device_no>D0001</device_no>"
				+ "<query>1</query><set>2</set><control>3</control><authorize>4</authorize></device></root>").getBytes(StandardCharsets.UTF_8));
		LoginAccountInfo.getInstance().currentAccount = "demo01";
		Method parseXml = AuthorizeManager.class.getDeclaredMethod("parseXml", String.class);
		parseXml.setAccessible(true);
		// parseXml is private, so it is reached by reflection; it is given null and works with the
		// current account set above.
		parseXml.invoke(AuthorizeManager.getInstance(), (String) null);

		final ArrayList<Object> lists = new ArrayList<Object>();
		// The receiver is registered before getDeviceList, so the list it broadcasts is caught.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lists.add(intent.getSerializableExtra("response"));
			}
		}, new IntentFilter("XLViewCommonNotification"));
		AuthorizeManager.getInstance().getDeviceList(new HashMap<String, Object>());
		// Local broadcasts are delivered on the main looper, so idling it runs the receiver.
		ShadowLooper.idleMainLooper();
		@SuppressWarnings("unchecked")
		HashMap<String, String> device = ((ArrayList<HashMap<String, String>>) lists.get(lists.size() - 1)).get(0);
		// The permission file's set and authorize values come back under the keys setting and
		// grant.
		assertEquals("D0001 1 2 3 4", device.get("device_no") + " " + device.get("query") + " " + device.get("setting") + " "
				+ device.get("control") + " " + device.get("grant"));
	}

	@Test
	public void checksTheVersionAgainstTheInstalledOne() throws Exception {
		JSONObject info = data.getJSONObject("appinfo");
		String latest = info.getString("VERSIONNO");
		// The test takes the installed version to be 1.0: the flag is N only when the service's
		// latest version is also 1.0, otherwise Y, and the version text follows.
		String expected = latest + ":" + (latest.equals("1.0") ? "N" : "Y") + ":" + info.getString("VERSIONTEXT");
		assertEquals("OK " + expected, String.valueOf(host.call("XrDownLoadAppPlugin", "check", null, 20000)));
	}
}

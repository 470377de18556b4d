package com.solmerex.app.xldzxr.service;

import static org.junit.Assert.assertEquals;

import com.solmerex.app.AppHost;
import com.solmerex.app.SharedHessianRunner;
import com.solmerex.app.xldzxr.srcprog.AccountJobsTest;
import com.solmerex.business.manager.webservice.XMLDocumentAnalysis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Logging in and the version check, through the plugins against the stand-in services. */
@RunWith(SharedHessianRunner.class)
public class LoginAndVersionTest {

	private static final String LOGIN = "com.solmerex.app.xldzxr.srcprog.XrLoginnActivity";

	private JSONObject data;
	private AppHost host;

	@Before
	public void startTheStandInAndTheApp() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
		host = new AppHost();
	}

	@Test
	public void logsInAndGetsTheAccountsUrl() throws Exception {
		String url = data.getJSONArray("accounts").getJSONObject(0).getString("url");
		assertEquals("OK " + url, String.valueOf(host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", LOGIN, 20000)));
	}

	@Test
	public void aWrongPasswordOrAnUnknownAccountIsAnError() throws Exception {
		assertEquals("OK error", String.valueOf(host.call("XrCallLoginActivityPlugin", "demo01::wrong", LOGIN, 20000)));
		assertEquals("OK error", String.valueOf(host.call("XrCallLoginActivityPlugin", "nobody::Passw0rd", LOGIN, 20000)));
	}

	@Test
	public void anIndentedReplyIsDecrypted() throws Exception {
		String url = data.getJSONArray("accounts").getJSONObject(0).getString("url");
		String reply = AccountJobsTest.indented("getAuthorization", "arg1",
				"<root><account><name>demo01</name><pwd>Passw0rd</pwd></account></root>");
		assertEquals(url, XMLDocumentAnalysis.analysisContentXMLNodeStr(XMLDocumentAnalysis.analysisAESXML(reply), "url"));
	}

	@Test
	public void checksTheVersionAgainstTheInstalledOne() throws Exception {
		JSONObject info = data.getJSONObject("appinfo");
		String latest = info.getString("VERSIONNO");
		String expected = latest + ":" + (latest.equals("1.0") ? "N" : "Y") + ":" + info.getString("VERSIONTEXT");
		assertEquals("OK " + expected, String.valueOf(host.call("XrDownLoadAppPlugin", "check", null, 20000)));
	}
}

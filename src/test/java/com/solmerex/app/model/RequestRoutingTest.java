/*
 * Each test starts its own AppHost and asserts the exact status and text that the page's callback
 * would get.
 */
package com.solmerex.app.model;

import static org.junit.Assert.assertEquals;

import com.solmerex.app.AppHost;
import com.solmerex.app.SharedHessianRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Requests that carry a request-type instead of an XRPageID, re-sorting the home list, and the
 * generic CallActivityPlugin.
 */
@RunWith(SharedHessianRunner.class)
public class RequestRoutingTest {

	private static final String ACTIVITIES = "com.solmerex.app.xldzxr.srcprog.";

	@Test
	public void offlineLoginChecksTheStoredAccount() throws Exception {
		AppHost host = new AppHost();
		String login = ACTIVITIES + "XrLoginActivity";
		// The same valid login twice gives the same reply, so a repeated login is accepted.
		assertEquals("OK 1", host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", login, 10000).toString());
		assertEquals("OK 1", host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", login, 10000).toString());
		assertEquals("OK 用户名或密码错误", host.call("XrCallLoginActivityPlugin", "demo01::Wrong99", login, 10000).toString());
		// ab has only two characters, so the length rule's message comes back.
		assertEquals("OK 用户名和密码需在3-20个字符之间", host.call("XrCallLoginActivityPlugin", "ab::Passw0rd", login, 10000).toString());
	}

	@Test
	public void theTestPageGetsTheTestReply() throws Exception {
		AppHost host = new AppHost();
		assertEquals("OK dafafsfsdfsfdsf",
				host.call("XrCallIndexTestPlugin", "tester::secret", ACTIVITIES + "XrIndexTestActivity", 10000).toString());
	}

	private static JSONObject reply(AppHost.Answer answer) throws Exception {
		// The message is a JSON array whose first element is the page's JSON object as a string.
		return new JSONObject(new JSONArray(answer.message).getString(0));
	}

	private static void assertDescending(JSONArray points, String key) throws Exception {
		for (int i = 1; i < points.length(); i++) {
			double before = Double.parseDouble(points.getJSONObject(i - 1).getString(key));
			double after = Double.parseDouble(points.getJSONObject(i).getString(key));
			// Equal neighbours pass; the failure message names the key and the index of the first
			// pair out of order.
			assertEquals(key + " at " + i, true, before >= after);
		}
	}

	@Test
	public void theHomeListIsSortedAsAskedAndReSortedByTheUtilsPage() throws Exception {
		AppHost host = new AppHost();
		// Logs in first; its answer is not checked here, only the lists that follow it.
		host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", ACTIVITIES + "XrLoginnActivity", 20000);
		JSONObject home = reply(host.call("XrCallHomePlugin", "Sortingmethod=2", ACTIVITIES + "XrHomeActivity", 60000));
		assertEquals("2", home.getString("Sortingmethod"));
		assertEquals(5, home.getJSONArray("XRHPower").length());
		// Sortingmethod=2 orders the five points by month electricity, largest first.
		assertDescending(home.getJSONArray("XRHPower"), "XRMonthElectric");

		JSONObject sorted = reply(host.call("XrTwoUtilsPlugin", "XRPageID=XRTSortingmethod&Sortingmethod=1",
				ACTIVITIES + "XrTwoUtilsActivity", 60000));
		assertEquals(5, sorted.getJSONArray("XRHPower").length());
		// The utils page re-sorts the same five points with Sortingmethod=1, by day electricity,
		// largest first.
		assertDescending(sorted.getJSONArray("XRHPower"), "XRDayElectric");
	}

	@Test
	public void callActivityPluginReturnsTheActivityResult() throws Exception {
		AppHost host = new AppHost();
		// The reply is the plugin's fixed text followed by what the test activity returns.
		assertEquals("OK success!!!从原生态activity获取的返回值为：dafafsfsdfsfdsf",
				host.call("CallActivityPlugin", "call", ACTIVITIES + "XrIndexTestActivity", 10000).toString());
	}
}

package com.solmerex.app.model;

import static org.junit.Assert.assertEquals;

import com.solmerex.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests that carry a request-type instead of an XRPageID, and the generic CallActivityPlugin. */
@RunWith(RobolectricTestRunner.class)
public class RequestRoutingTest {

	private static final String ACTIVITIES = "com.solmerex.app.xldzxr.srcprog.";

	@Test
	public void offlineLoginChecksTheStoredAccount() throws Exception {
		AppHost host = new AppHost();
		String login = ACTIVITIES + "XrLoginActivity";
		assertEquals("OK 1", host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", login, 10000).toString());
		assertEquals("OK 1", host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", login, 10000).toString());
		assertEquals("OK 用户名或密码错误", host.call("XrCallLoginActivityPlugin", "demo01::Wrong99", login, 10000).toString());
		assertEquals("OK 用户名和密码需在3-20个字符之间", host.call("XrCallLoginActivityPlugin", "ab::Passw0rd", login, 10000).toString());
	}

	@Test
	public void theTestPageGetsTheTestReply() throws Exception {
		AppHost host = new AppHost();
		assertEquals("OK dafafsfsdfsfdsf",
				host.call("XrCallIndexTestPlugin", "tester::secret", ACTIVITIES + "XrIndexTestActivity", 10000).toString());
	}

	@Test
	public void callActivityPluginReturnsTheActivityResult() throws Exception {
		AppHost host = new AppHost();
		assertEquals("OK success!!!从原生态activity获取的返回值为：dafafsfsdfsfdsf",
				host.call("CallActivityPlugin", "call", ACTIVITIES + "XrIndexTestActivity", 10000).toString());
	}
}

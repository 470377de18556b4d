/*
 * Starts the app through AppHost and checks what the page side depends on. It covers the login
 * page and the Echo plugin loaded from config, the orientation switch exposed to JavaScript, and
 * Echo's three replies. It also checks that every other plugin fails its callback when the user
 * backs out of the page it starts.
 */
package com.solmerex.app.xldzxr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.solmerex.app.AppHost;
import com.solmerex.app.SharedHessianRunner;
import com.solmerex.app.XLApplication;
import com.solmerex.app.xldzxr.echo.Echo;

import org.apache.cordova.Config;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(SharedHessianRunner.class)
public class MainActivityTest {

	@Test
	public void startsTheLoginPageWithThePluginsOfConfigXml() throws Exception {
		AppHost host = new AppHost();
		assertTrue(RuntimeEnvironment.getApplication() instanceof XLApplication);
		assertEquals(AppHost.PAGE, shadowOf((WebView) host.webView).getLastLoadedUrl());
		assertTrue(host.webView.pluginManager.getPlugin("Echo") instanceof Echo);

		// The JavaScript interface named jsOrientation is MainActivity itself; the values map 2 to
		// landscape, 3 to sensor and 1 to portrait.
		MainActivity orientation = (MainActivity) shadowOf((WebView) host.webView).getJavascriptInterface("jsOrientation");
		orientation.setOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.main.getRequestedOrientation());
		orientation.setOrientation(3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.main.getRequestedOrientation());
		orientation.setOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.main.getRequestedOrientation());
	}

	@Test
	public void echoAnswersFromEchoReplies() throws Exception {
		AppHost host = new AppHost();
		assertEquals("OK Test", host.call("Echo", "echo", null, 5000).toString());
		assertEquals("OK {\"name\":\"Test\",\"length\":4}", host.call("Echo", "other", null, 5000).toString());
		// The action nothing gets ERROR status with the text BBB.
		assertEquals("ERROR BBB", host.call("Echo", "nothing", null, 5000).toString());
	}

	@Test
	public void aPageTheUserLeavesWithBackFailsTheCallback() throws Exception {
		AppHost host = new AppHost();
		host.back = true;
		for (PluginEntry entry : Config.getPluginEntries()) {
			if (!entry.service.equals("Echo") && !entry.service.equals("XrDownLoadAppPlugin")) {
				// A plain Activity is passed as the page for each plugin; with back set, it
				// finishes at once and leaves the default RESULT_CANCELED. A null answer fails as
				// well, since the status compared is then null.
				AppHost.Answer answer = host.call(entry.service, "call", Activity.class.getName(), 2000);
				assertEquals(entry.service, "ERROR", answer == null ? null : answer.status);
			}
		}
	}
}

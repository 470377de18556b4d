/*
 * Drives the app without a device. The constructor starts the services once, reports a connected
 * network, builds MainActivity, and reads Cordova's private fields to reach the web view and its
 * bridge; every later call must carry the bridge's secret. call() sends one exec and then loops,
 * idling the main looper, running any activity started for a result and collecting queued
 * messages. It stops when find() picks out the answer for its callback id or when the deadline
 * passes.
 */
package com.solmerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.solmerex.app.xldzxr.MainActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandIn;

/**
 * The host's part, for the README's start command and the tests: the stand-in services of stubs/
 * are started and the app pointed at them, the phone (Robolectric) starts the app's MainActivity on
 * Wi-Fi, the page side plays what cordova.js does on Cordova's bridge
 * (gap_init, exec, polling the answers), and the activity a plugin starts is run until it finishes
 * and its result is handed back to MainActivity.
 *
 * As a program it reads calls, one a line, from standard input or the file given as its argument,
 * each SERVICE|ACTION|ACTIVITY_CLASS (the three arguments of the page's cordova.exec), and prints
 * what the page's callback receives.
 */
public class AppHost {

	public static void main(String[] args) throws Exception {
		// Set before JUnit builds the runner, so Robolectric sees it when it sets up its sandbox.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (args.length > 0) {
			// Passed to Run through a system property, because JUnit creates the test class itself
			// and gives it no arguments.
			System.setProperty("apphost.calls", args[0]);
		}
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The phone: Robolectric runs the app for as long as there are calls. */
	@RunWith(SharedHessianRunner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			String file = System.getProperty("apphost.calls");
			InputStream input = file == null ? System.in : new FileInputStream(file);
			BufferedReader calls = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			AppHost host = new AppHost();
			System.out.println("MainActivity shows " + shadowOf((WebView) host.webView).getLastLoadedUrl());
			for (String line = calls.readLine(); line != null; line = calls.readLine()) {
				if (line.trim().length() == 0) {
					continue;
				}
				// Splits into at most three parts, so everything after the second bar stays the
				// activity class; a line with only two parts sends no activity.
				String[] call = line.split("\\|", 3);
				// Each call may take up to 120 s; a null answer means the deadline passed.
				Answer answer = host.call(call[0], call[1], call.length > 2 ? call[2] : null, 120000);
				System.out.println(answer == null ? "no answer within 120 s" : answer.toString());
			}
		}
	}

	public static final String PAGE = "file:///android_asset/www/html/login.html";

	public final MainActivity main;
	public final CordovaWebView webView;
	private final CordovaBridge bridge;
	/**
	 * The bridge secret returned by gap_init; jsExec and jsRetrieveJsMessages require it on every
	 * call.
	 */
	private final int secret;
	private int callbacks = 0;
	/** Set to leave each started activity with the back key at once, as a user who goes back. */
	public boolean back = false;

	/** What the page's callback receives. */
	public static class Answer {
		public final String status;
		public final String message;

		Answer(String status, String message) {
			this.status = status;
			this.message = message;
		}

		@Override
		public String toString() {
			return status + " " + message;
		}
	}

	public AppHost() throws Exception {
		StandIn.startOnce();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Both the active network and the Wi-Fi entry are set, so the app sees a connected Wi-Fi
		// network whichever of the two it asks for.
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// appView and bridge are private in Cordova, so they are read by reflection.
		webView = (CordovaWebView) field(CordovaActivity.class, main, "appView");
		bridge = (CordovaBridge) field(CordovaWebView.class, webView, "bridge");
		ShadowWebView page = shadowOf((WebView) webView);
		// Robolectric loads no page, so the client's start and finish callbacks are played by
		// hand, as a real load would make them, before the bridge is initialised.
		page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
		ShadowLooper.idleMainLooper();
		// This is the page's first bridge message; its reply is the secret as a decimal string.
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/", "", "gap_init:0"));
	}

	private static Object field(Class<?> owner, Object target, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * cordova.exec(ok, fail, service, action, [activity]) as the page makes it; returns what the
	 * callback receives, or null when nothing came within the time limit.
	 */
	public Answer call(String service, String action, String activity, long timeoutMillis) throws Exception {
		String callbackId = service + (++callbacks);
		JSONArray args = new JSONArray();
		if (activity != null && activity.length() > 0) {
			args.put(activity);
		}
		StringBuilder messages = new StringBuilder();
		// jsExec may return messages at once when a plugin answers synchronously; they are kept
		// together with the messages polled later.
		String first = bridge.jsExec(secret, service, action, callbackId, args.toString());
		if (first != null) {
			messages.append(first);
		}
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			ShadowLooper.idleMainLooper();
			// getNext removes the started intent from Robolectric's queue, so each activity is run
			// only once.
			Intent started = shadowOf(main).peekNextStartedActivityForResult() == null ? null
					: shadowOf(main).getNextStartedActivityForResult().intent;
			if (started != null) {
				runForResult(started, deadline);
			}
			String more = bridge.jsRetrieveJsMessages(secret, false);
			if (more != null) {
				messages.append(more);
			}
			Answer answer = find(messages.toString(), callbackId);
			if (answer != null) {
				return answer;
			}
			if (System.currentTimeMillis() > deadline) {
				return null;
			}
			Thread.sleep(10);
		}
	}

	/** Runs the activity a plugin started until it finishes and hands its result to MainActivity. */
	private void runForResult(Intent intent, long deadline) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		Activity activity = controller.get();
		if (back) {
			activity.onBackPressed();
		}
		// The started activity shares the call's deadline. If it is still open when time runs out,
		// no result is handed back and call returns null.
		while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		if (!activity.isFinishing()) {
			return;
		}
		ShadowActivity shadow = shadowOf(activity);
		// receiveResult matches the intent to the request code MainActivity used, so its
		// onActivityResult gets the activity's result code and data.
		shadowOf(main).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
		controller.pause().stop().destroy();
	}

	/** Picks this callback's answer out of the bridge's messages ("len S|F keep status id payload"). */
	private static Answer find(String messages, String callbackId) {
		int at = 0;
		// A '*' ends the parsing; everything before it is a series of length-prefixed messages.
		while (at < messages.length() && messages.charAt(at) != '*') {
			int space = messages.indexOf(' ', at);
			int length = Integer.parseInt(messages.substring(at, space));
			String message = messages.substring(space + 1, space + 1 + length);
			at = space + 1 + length;
			String[] parts = message.split(" ", 3);
			// Only success and failure messages for this callback id count as answers; other kinds
			// of message and other ids are skipped.
			if (message.charAt(0) != 'S' && message.charAt(0) != 'F' || !parts[1].equals(callbackId)) {
				continue;
			}
			// The first part is S or F, a keep-callback digit, then the status ordinal. For "15
			// S01 Echo1 sTest" the message is "S01 Echo1 sTest": status 1 is OK and the payload
			// Test loses its s prefix, giving OK Test.
			String status = PluginResult.Status.values()[Integer.parseInt(parts[0].substring(2))].name();
			String payload = parts.length > 2 ? parts[2] : "";
			return new Answer(status, payload.startsWith("s") ? payload.substring(1) : payload);
		}
		return null;
	}
}

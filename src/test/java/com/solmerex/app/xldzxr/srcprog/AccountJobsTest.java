/*
 * Logs demo01 in before every test, then calls the utility, update, progress and clear plugins as
 * the pages do. It checks their JSON or text replies against stubs/data.json and the database.
 * Tests that change stored state (the password, a followed point or the sync switches) put it back
 * in finally, so later tests start from the same account. Downloads wait for the progress plugin
 * to reach 100 and are then checked table by table through DBManager.
 */
package com.solmerex.app.xldzxr.srcprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.solmerex.app.AppHost;
import com.solmerex.app.SharedHessianRunner;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.webservice.ModifyPasswordManager;
import com.solmerex.business.manager.webservice.XMLDocumentAnalysis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StandIn;

/**
 * The account and utility jobs of XrTwoUtilsActivity, clearing a user's data, downloading history
 * and its progress, each from its plugin against the stand-in, and the rules they rest on.
 */
@RunWith(SharedHessianRunner.class)
public class AccountJobsTest {

	private static final String[] DEVICES = { "D0001", "D0002", "D0003" };

	private JSONObject account;
	private AppHost host;

	@Before
	public void logIn() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
		account = data.getJSONArray("accounts").getJSONObject(0);
		host = new AppHost();
		// The login must succeed with the original password before any test runs.
		assertEquals("OK " + account.getString("url"), login("Passw0rd"));
	}

	private String login(String password) throws Exception {
		// Returns the whole answer as text, so a refused login shows as OK error and a timeout as
		// null.
		return String.valueOf(host.call("XrCallLoginActivityPlugin", "demo01::" + password,
				"com.solmerex.app.xldzxr.srcprog.XrLoginnActivity", 20000));
	}

	private String raw(String plugin, String action, String activity) throws Exception {
		AppHost.Answer answer = host.call(plugin, action, "com.solmerex.app.xldzxr.srcprog." + activity, 60000);
		// Any status other than OK fails the test here, and a timed-out call fails on the null
		// answer.
		assertEquals("OK", answer.status);
		return answer.message;
	}

	private String utils(String action) throws Exception {
		return raw("XrTwoUtilsPlugin", action, "XrTwoUtilsActivity");
	}

	private JSONObject page(String action) throws Exception {
		// Utility pages answer with a JSON array whose first element is the page object as a
		// string.
		return new JSONObject(new JSONArray(utils(action)).getString(0));
	}

	/** The stored events, once the event poll the login started has saved them. */
	private JSONArray events() throws Exception {
		// Polls every 200 ms for up to 20 s while the list is empty; if nothing arrives in time,
		// the empty list is returned and the caller's checks decide.
		JSONArray events = page("XRPageID=XRTAbnormalelectricity").getJSONArray("XRTException");
		for (long until = System.currentTimeMillis() + 20000; events.length() == 0 && System.currentTimeMillis() < until;) {
			Thread.sleep(200);
			events = page("XRPageID=XRTAbnormalelectricity").getJSONArray("XRTException");
		}
		return events;
	}

	private int unread() throws Exception {
		return Integer.parseInt(page("XRPageID=XRTAbnormalnum").getString("Abnormalnum"));
	}

	@Test
	public void changingThePasswordSwitchesWhichOneLogsIn() throws Exception {
		try {
			// Changes Passw0rd to NewPw22; afterwards only the new password logs in.
			JSONObject changed = page("XRPageID=XRTPasswordchange&orpassword=Passw0rd&changepass=NewPw22");
			assertEquals("YES", changed.getString("result"));
			assertEquals("OK error", login("Passw0rd"));
			assertEquals("OK " + account.getString("url"), login("NewPw22"));

			// The old password no longer matches, so the change is refused with the service's
			// message.
			JSONObject refused = page("XRPageID=XRTPasswordchange&orpassword=Passw0rd&changepass=Other33");
			assertEquals("NO", refused.getString("result"));
			assertEquals("the old password is wrong", refused.getString("error-msg"));
		} finally {
			// Puts the original password back and checks that it logs in, so other tests and runs
			// can still use Passw0rd.
			page("XRPageID=XRTPasswordchange&orpassword=NewPw22&changepass=Passw0rd");
			assertEquals("OK " + account.getString("url"), login("Passw0rd"));
		}
	}

	/** The stand-in's reply to a method, in an envelope indented as a server may send it. */
	public static String indented(String method, String... args) throws Exception {
		// Arguments come in name and value pairs, such as arg1, acc001.
		Map<String, String> arguments = new HashMap<>();
		for (int i = 0; i < args.length; i += 2) {
			arguments.put(args[i], args[i + 1]);
		}
		// The answer sits in CDATA inside a SOAP body, with newlines and indentation around it
		// that the reader must skip.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "  <soap:Body>\n    <return><![CDATA[" + StandIn.answer(method, arguments) + "]]></return>\n  </soap:Body>\n</soap:Envelope>\n";
	}

	@Test
	public void indentedRepliesAreReadWhole() throws Exception {
		HashMap<String, Object> rows = new HashMap<>();
		rows.put("parentNode", "mped");
		rows.put("attributes", new ArrayList<String>(Arrays.asList("id", "assetNo")));
		// getLDMData for acc001 yields five mped rows with id and assetNo; setPwd with a wrong old
		// password yields its error text.
		assertEquals(5, XMLDocumentAnalysis.analysisXML(indented("getLDMData", "arg1", "acc001"), rows).size());
		assertEquals("the old password is wrong", ModifyPasswordManager.analysisXML(
				indented("setPwd", "arg1", "acc001", "arg2", "wrong", "arg3", "Other33")).get("error"));
	}

	@Test
	public void givesTheServicePhoneNumber() throws Exception {
		assertEquals("4005550123", utils("XRPageID=XRLogin_phone"));
	}

	@Test
	public void listsTheAccountsEventsOfTheLastWeek() throws Exception {
		JSONArray events = events();
		Map<String, JSONObject> byId = new HashMap<>();
		for (int i = 0; i < events.length(); i++) {
			byId.put(events.getJSONObject(i).getString("eventid"), events.getJSONObject(i));
		}
		JSONArray all = account.getJSONArray("events");
		int week = 0;
		for (int e = 0; e < all.length(); e++) {
			JSONObject expected = all.getJSONObject(e);
			// Events more than seven days old must not appear; the count check below proves that
			// no extra events came.
			if (expected.getInt("daysAgo") > 7) {
				continue;
			}
			week++;
			JSONObject event = byId.get(expected.getString("id"));
			assertEquals(expected.getString("eventName"), event.getString("Exceptionname"));
			assertEquals(expected.getString("detail"), event.getString("Exceptiondetails"));
			// The expected time is today's date moved back that many days, at the listed time in
			// GMT+08:00; for daysAgo 2 and 08:30, it is the epoch milliseconds of 08:30 at +08:00
			// two days before today.
			long time = LocalDate.now().minusDays(expected.getInt("daysAgo")).atTime(LocalTime.parse(expected.getString("time")))
					.atZone(ZoneId.of("GMT+08:00")).toInstant().toEpochMilli();
			assertEquals(String.valueOf(time), event.getString("Exception_time"));
		}
		assertEquals(week, events.length());
		for (int i = 1; i < events.length(); i++) {
			assertTrue(events.getJSONObject(i - 1).getLong("Exception_time") >= events.getJSONObject(i).getLong("Exception_time"));
		}
	}

	@Test
	public void aMarkedEventNoLongerCountsAsUnread() throws Exception {
		JSONArray events = events();
		String eventid = null;
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getString("isready").equals("0")) {
				eventid = events.getJSONObject(i).getString("eventid");
			}
		}
		int unread = unread();
		assertEquals("YES", utils("XRPageID=XRTAbnormalelectricity_select&eventid=" + eventid));
		// Marking the event read lowers the unread count by exactly one.
		assertEquals(unread - 1, unread());
		events = events();
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getString("eventid").equals(eventid)) {
				assertEquals("1", events.getJSONObject(i).getString("isready"));
			}
		}
	}

	@Test
	public void countsTheUnreadEvents() throws Exception {
		JSONArray events = events();
		assertTrue(events.length() > 0);
		JSONObject count = page("XRPageID=XRTAbnormalnum");
		assertEquals("YES", count.getString("result"));
		int unread = 0;
		for (int i = 0; i < events.length(); i++) {
			unread += events.getJSONObject(i).getString("isready").equals("0") ? 1 : 0;
		}
		assertEquals(String.valueOf(unread), count.getString("Abnormalnum"));
	}

	/** The home list, which also stores the account's users, devices and points. */
	private JSONArray home() throws Exception {
		return new JSONObject(new JSONArray(raw("XrCallHomePlugin", "Sortingmethod=1", "XrHomeActivity")).getString(0))
				.getJSONArray("XRHPower");
	}

	private String attention(String mpointid) throws Exception {
		JSONArray points = home();
		for (int i = 0; i < points.length(); i++) {
			if (points.getJSONObject(i).getString("mpointid").equals(mpointid)) {
				return points.getJSONObject(i).getString("attentionstate");
			}
		}
		// Null when the point is not in the list.
		return null;
	}

	@Test
	public void followingAndUnfollowingShowsOnTheHomeList() throws Exception {
		// Point 3 of D0001 starts unfollowed; following it must show 1, and unfollowing restores
		// 0.
		assertEquals("0", attention("3"));
		try {
			JSONObject followed = page("XRPageID=XRTSelectMyattention&Myattentionchange={mpointid:3,deviceid:D0001,attentionstate:1}");
			assertEquals("YES", followed.getString("result"));
			assertEquals("1", attention("3"));
		} finally {
			// Unfollows even when an assertion failed, so the point stays unfollowed for other
			// tests.
			assertEquals("YES", page("XRPageID=XRTSelectMyattention&Myattentionchange={mpointid:3,deviceid:D0001,attentionstate:0}")
					.getString("result"));
		}
		assertEquals("0", attention("3"));
	}

	@Test
	public void theSyncSwitchesReadBackWhatWasSet() throws Exception {
		JSONObject before = page("XRPageID=XRTSystemsettings");
		String now = before.getString("synnowdata");
		String history = before.getString("synhistordata");
		// Each switch is set to the opposite of what it holds, so the change is visible whatever
		// it started as.
		String otherNow = now.equals("1") ? "0" : "1";
		String otherHistory = history.equals("1") ? "0" : "1";
		try {
			// autodata=1 sets the history switch and autodata=0 the real-time one, as the
			// read-back below expects.
			assertEquals("YES", utils("XRPageID=XRTSystemsettings_select&autodata=1&selected_data=" + otherHistory));
			assertEquals("YES", utils("XRPageID=XRTSystemsettings_select&autodata=0&selected_data=" + otherNow));
			JSONObject after = page("XRPageID=XRTSystemsettings");
			assertEquals(otherNow, after.getString("synnowdata"));
			assertEquals(otherHistory, after.getString("synhistordata"));
		} finally {
			utils("XRPageID=XRTSystemsettings_select&autodata=1&selected_data=" + history);
			utils("XRPageID=XRTSystemsettings_select&autodata=0&selected_data=" + now);
		}
		assertEquals(before.toString(), page("XRPageID=XRTSystemsettings").toString());
	}

	private static long daysAgo(int days) {
		// Takes midnight of today in the default time zone, then moves it back; daysAgo(1) is
		// yesterday at 00:00.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, -days);
		return day.getTimeInMillis();
	}

	/** Downloads the history of the days so many days ago (more ends the input) and waits until the progress says 100. */
	private String download(int fromDaysAgo, int toDaysAgo, String more) throws Exception {
		// Five points on the home list show that the account's points are stored before the
		// download is asked for.
		assertEquals(5, home().length());
		// download(21, 20, "") sends XRBeginTime=<midnight 21 days ago in ms>,XREndTime=<midnight
		// 20 days ago in ms>; more is appended as is, so it starts with a comma.
		assertEquals("YES", raw("XrCallUpdatePlugin", "XRBeginTime=" + daysAgo(fromDaysAgo) + ",XREndTime=" + daysAgo(toDaysAgo) + more,
				"XrUpdateActivity"));
		StringBuilder percents = new StringBuilder();
		// Polls the progress for user 1001 back to back for up to 60 s and stops at the first 100;
		// each reading is kept, separated by spaces.
		for (long until = System.currentTimeMillis() + 60000; System.currentTimeMillis() < until;) {
			String percent = raw("XrCallProcessBarPlugin", "userid=1001", "XrProcessBarActivity");
			percents.append(percent).append(' ');
			if (percent.equals("100")) {
				break;
			}
		}
		return percents.toString().trim();
	}

	private static int rows(String table, String selection, String... args) {
		DBManager db = DBManager.getInstance();
		// Opens and closes around the query, so the shared connection's use count is left as it
		// was.
		db.openDatabase();
		Cursor cursor = db.query(table, null, selection, args, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		db.closeDatabase();
		return count;
	}

	private static String day(int days, String format) {
		// Gives the same day as daysAgo in the given pattern: yyyyMMdd for FlagInfo.time and
		// yyyy-MM-dd for CurveData.cvDataTime.
		return new SimpleDateFormat(format).format(new Date(daysAgo(days)));
	}

	@Test
	public void downloadsTheHistoryOfThePeriod() throws Exception {
		download(21, 20, "");
		for (int days = 21; days >= 20; days--) {
			for (String device : DEVICES) {
				for (String method : new String[] { "getEinstDataThirdPage", "getVCDataThird", "getPFData", "getHarmonicDataNew" }) {
					// Every device needs a flag row for each of the four methods on each day, and
					// curve rows for that day.
					assertTrue(method + " " + device, rows("FlagInfo", "type = ? and time = ? and epid = ?", method, day(days, "yyyyMMdd"), device) > 0);
				}
				assertTrue(rows("CurveData", "cvDataTime = ? and epid = ?", day(days, "yyyy-MM-dd"), device) > 0);
			}
		}
	}

	@Test
	public void theProgressRisesToHundred() throws Exception {
		String[] percents = download(24, 23, "").split(" ");
		// The first reading must be below 100, so the progress was seen before the end.
		assertTrue(Integer.parseInt(percents[0]) < 100);
		for (int i = 0; i < percents.length; i++) {
			int percent = Integer.parseInt(percents[i]);
			assertTrue(percent >= 0 && percent <= 100);
			assertTrue(i == 0 || percent >= Integer.parseInt(percents[i - 1]));
		}
		assertEquals("100", percents[percents.length - 1]);
	}

	@Test
	public void clearingAUsersDataLeavesAnotherUsersData() throws Exception {
		download(26, 26, "");
		String[] tables = { "FlagInfo", "RealTimeData_WebService", "CurveData", "HistoryData_PowerNeeds", "HistoryData_PowerValue",
				"HistoryData_MeasurePoint_Sta", "HistoryData_VHarmonic", "HistoryData_CHarmonic", "HistoryData_MeasurePoint_Sta_Harmonic" };
		for (String table : tables) {
			// All nine tables hold rows for D0003 before the clear, so the zero counts after it
			// are not trivially true.
			assertTrue(table, rows(table, "epid = ?", "D0003") > 0);
		}
		// Clearing user 1002 must remove D0003's rows from every table while D0001's rows stay.
		assertEquals("YES", raw("XrCallClearDataPlugin", "userid=1002", "XrClearDataActivity"));
		for (String table : tables) {
			assertEquals(table, 0, rows(table, "epid = ?", "D0003"));
			assertTrue(table, rows(table, "epid = ?", "D0001") > 0);
		}
	}

	@Test
	public void jobsAnswerWhenAPartOfTheirInputHasNoValue() throws Exception {
		// an empty value is sent as empty, and a page opened without input sends no parts
		assertEquals("YES", raw("XrCallClearDataPlugin", "userid=", "XrClearDataActivity"));
		// An empty userid part is appended to the update input, and the progress must still reach
		// 100.
		assertTrue(download(28, 28, ",userid=").endsWith("100"));
		// Opened through CallActivityPlugin with no input, the progress page still answers with
		// text ending in a digit.
		assertTrue(raw("CallActivityPlugin", "call", "XrProcessBarActivity").matches(".*\\d"));
		assertEquals("YES", page("XRPageID=XRTAbnormalnum&userid=").getString("result"));
		assertEquals("YES", page("XRPageID=XRTSelectMyattention&Myattentionchange=").getString("result"));
	}
}

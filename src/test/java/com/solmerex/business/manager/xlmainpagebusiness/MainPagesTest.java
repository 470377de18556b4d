/*
 * Checks the app's main pages end to end. Each test calls a page's plugin and activity through a
 * fresh AppHost and takes the JSON object the answer carries. It then compares the page's series,
 * as text, with values built from the reply StandIn.answer gives to the same service method and
 * arguments. The helpers rows, curve, series and homeValues reduce both sides to lists of strings
 * in one number format, so list equality is the whole check. All days count back from the clock
 * read when the test instance is made, so expected values change from run to run but are built the
 * same way on both sides.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solmerex.app.AppHost;
import com.solmerex.app.SharedHessianRunner;
import com.solmerex.business.manager.webservice.GetMPointListManager;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import stubs.StandIn;

/**
 * The main pages, each run from its plugin against the stand-in data service: they answer with the
 * stand-in's readings of the asked point for the asked days or 15-minute slots.
 */
@RunWith(SharedHessianRunner.class)
public class MainPagesTest {

	/**
	 * Package prefix joined to an activity's class name, e.g. ACTIVITIES + "XrHomeActivity", to
	 * form the name host.call takes.
	 */
	private static final String ACTIVITIES = "com.solmerex.app.xldzxr.srcprog.";
	/**
	 * Eight digits of year, month and day: the form of the arg3 and arg4 day bounds sent to
	 * StandIn.answer.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	/**
	 * Read once per instance, and JUnit 4 makes one instance per test method, so each test has its
	 * own fixed today.
	 */
	private final LocalDate today = LocalDate.now();
	/**
	 * Worked through lastOfWeek below: yesterday on the 9th gives the 3rd to the 9th; yesterday on
	 * the 3rd is below 7, so the week is the last seven days of the month before.
	 */
	private final LocalDate yesterday = today.minusDays(1);
	/**
	 * A page waits for its download only while the last asked day is not stored, and other pages
	 * store a month's days at a time: so the seven days asked end yesterday or, early in a month,
	 * on the last day of the month before.
	 */
	private final LocalDate lastOfWeek = yesterday.getDayOfMonth() >= 7 ? yesterday
			: yesterday.withDayOfMonth(1).minusDays(1);
	private AppHost host;

	@Before
	public void startTheApp() throws Exception {
		// Runs before every test, so no test reuses another's AppHost instance.
		host = new AppHost();
	}

	/** The page's answer: the one JSON-ish string its activity returns. */
	private JSONObject page(String plugin, String activity, String input) throws Exception {
		// A null answer fails with the activity's name in the message; any status but OK fails as
		// well.
		AppHost.Answer answer = host.call(plugin, input, ACTIVITIES + activity, 60000);
		assertNotNull(activity + " answers", answer);
		assertEquals("OK", answer.status);
		// The message is a JSON array whose element 0 is a string holding the page's JSON object,
		// so it is parsed twice; an empty array or non-JSON text throws JSONException and fails
		// the test.
		return new JSONObject(new JSONArray(answer.message).getString(0));
	}

	/**
	 * Each part ends in a comma before more is appended;
	 * electricQuantityAnswersWithoutADeviceOrAFirstDay relies on that when it cuts
	 * "deviceid=D0001," out of the string.
	 */
	private static String input(String user, String device, String point, LocalDate first, String more) {
		// Epoch milliseconds of the first day's midnight in the JVM's default zone, so the day
		// XRMEDay names depends on that zone.
		long midnight = first.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return "userid=" + user + ",deviceid=" + device + ",mpointid=" + point + ",XRMEDay=" + midnight + "," + more;
	}

	/** The stand-in's reply rows to a method (arguments as name, value, ...): attributes and children. */
	static List<Map<String, String>> rows(String method, String... args) throws Exception {
		// Arguments come as name, value pairs: an odd count throws ArrayIndexOutOfBoundsException
		// at args[i + 1], and a name given twice keeps its last value.
		Map<String, String> arguments = new HashMap<String, String>();
		for (int i = 0; i < args.length; i += 2) {
			arguments.put(args[i], args[i + 1]);
		}
		InputSource reply = new InputSource(new StringReader(StandIn.answer(method, arguments)));
		// Only the root element is kept; a reply with an empty root gives an empty list.
		Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reply).getDocumentElement();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Node row = root.getFirstChild(); row != null; row = row.getNextSibling()) {
			Map<String, String> values = new HashMap<String, String>();
			NamedNodeMap attributes = row.getAttributes();
			for (int a = 0; a < attributes.getLength(); a++) {
				values.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
			}
			// Child texts go in after the attributes, so a child with an attribute's name replaces
			// that attribute's value.
			for (Node child = row.getFirstChild(); child != null; child = child.getNextSibling()) {
				values.put(child.getNodeName(), child.getTextContent());
			}
			rows.add(values);
		}
		return rows;
	}

	/** The stand-in's curve of a point over one day's 96 slots, as the page shows it. */
	private static List<String> curve(String method, String device, String point, LocalDate day, String name,
			String format) throws Exception {
		// 96 quarter-hour slots (24 × 4); a slot with no reply row stays an empty string, so the
		// comparison also checks where the page leaves gaps.
		String[] slots = new String[96];
		Arrays.fill(slots, "");
		// arg3 and arg4 are both the asked day, so the reply covers that one day.
		for (Map<String, String> row : rows(method, "arg1", device, "arg2", "2", "arg3", DAY.format(day), "arg4",
				DAY.format(day), "arg5", "1", "arg6", point, "arg7", "0")) {
			String time = row.get("time");
			// Characters 8–9 of the time are the hour and 10–11 the minute: hour 13, minute 45
			// give slot 13 × 4 + 45 / 15 = 55. The division is integer division, so minute 50
			// lands in the same slot as 45.
			int slot = Integer.parseInt(time.substring(8, 10)) * 4 + Integer.parseInt(time.substring(10, 12)) / 15;
			// A later row for the same slot replaces an earlier one; "%.2f" turns 3.14159 into
			// 3.14.
			slots[slot] = String.format(format, Double.parseDouble(row.get(name)));
		}
		return Arrays.asList(slots);
	}

	/** The values of a series of the answer, {Time: value} each. */
	private static List<String> series(JSONObject reply, String key) throws Exception {
		List<String> values = new ArrayList<String>();
		// Only each entry's Time field is kept, in array order; a missing key throws
		// JSONException.
		JSONArray entries = reply.getJSONArray(key);
		for (int i = 0; i < entries.length(); i++) {
			values.add(entries.getJSONObject(i).getString("Time"));
		}
		return values;
	}

	/** Each point's day and month energy, power now, highest power today and load, as the home page shows them. */
	private static Map<String, List<String>> homeValues() throws Exception {
		Map<String, List<String>> points = new HashMap<String, List<String>>();
		// Keyed by each row's id attribute, and a repeated id keeps its last row. The five values
		// follow the order of the XRHPower keys the home test reads.
		for (Map<String, String> row : rows("getLDMData", "arg1", "acc001")) {
			points.put(row.get("id"), Arrays.asList(String.format("%.0f", Double.parseDouble(row.get("e_cycle"))),
					String.format("%.0f", Double.parseDouble(row.get("e_cycle_m"))),
					String.format("%.2f", Double.parseDouble(row.get("apwt"))),
					String.format("%.2f", Double.parseDouble(row.get("apwt_max"))),
					String.format("%.0f", Double.parseDouble(row.get("rate")))));
		}
		return points;
	}

	@Test
	public void homeListShowsEachPointsRealTimeValues() throws Exception {
		host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", ACTIVITIES + "XrLoginnActivity", 20000);
		Map<String, List<String>> before = homeValues();
		// the list answers from what is stored; the download it starts refreshes that
		page("XrCallHomePlugin", "XrHomeActivity", "Sortingmethod=1");
		// Polls every 20 ms for at most 60 seconds of wall clock. After that the test goes on, and
		// the assertions below decide.
		long end = System.currentTimeMillis() + 60000;
		while (GetMPointListManager.getInstance().getIsloading() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		JSONArray points = page("XrCallHomePlugin", "XrHomeActivity", "Sortingmethod=1").getJSONArray("XRHPower");
		Map<String, List<String>> after = homeValues();
		// A missing or extra point fails here, before any value is compared.
		assertEquals(after.size(), points.length());
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			List<String> shown = new ArrayList<String>();
			for (String key : new String[] {"XRDayElectric", "XRMonthElectric", "XRNowPower", "XRNowMaxPower",
					"XRPowerPercent"}) {
				shown.add(point.getString(key));
			}
			// a quarter hour may have begun between the download and now
			String id = point.getString("mpointid");
			// The expected list is before's when the shown values equal it and after's otherwise.
			// So either snapshot passes, and a failure reports after's values.
			assertEquals("point " + id, shown.equals(before.get(id)) ? before.get(id) : after.get(id), shown);
		}
	}

	@Test
	public void aPointOnNoDeviceLeavesTheOthersOnTheHomeList() throws Exception {
		// demo03's point 22 is answered without assetNo, its point 21 on device D0201
		host.call("XrCallLoginActivityPlugin", "demo03::Third333", ACTIVITIES + "XrLoginnActivity", 20000);
		JSONArray points = page("XrCallHomePlugin", "XrHomeActivity", "Sortingmethod=1").getJSONArray("XRHPower");
		assertEquals(1, points.length());
		assertEquals("21", points.getJSONObject(0).getString("mpointid"));
	}

	@Test
	public void electricQuantityGivesTheEnergyOfEachDay() throws Exception {
		// Six days back, so first through lastOfWeek inclusive is seven days, matching
		// numberofrecords=7.
		LocalDate first = lastOfWeek.minusDays(6);
		JSONObject reply = page("XrCallElectricQuantityPlugin", "XrElectricQuantityActivity",
				input("1001", "D0001", "2", first, "timeinterval=4,numberofrecords=7"));
		List<String> expected = new ArrayList<String>();
		for (Map<String, String> row : rows("getReadDataForEveryPMpedId", "arg1", "D0001", "arg2", "2", "arg3",
				DAY.format(first), "arg4", DAY.format(lastOfWeek), "arg5", "1", "arg6", "2")) {
			expected.add(String.format("%.0f", Double.parseDouble(row.get("e_cycle"))));
		}
		// Requiring seven reference rows keeps an empty reply from matching an empty page series
		// and passing.
		assertEquals(7, expected.size());
		assertEquals(expected, series(reply, "XRMElectric"));
	}

	@Test
	public void electricQuantityAnswersWithoutADeviceOrAFirstDay() throws Exception {
		String week = "timeinterval=4,numberofrecords=7";
		String first = input("1001", "D0001", "3", lastOfWeek.minusDays(6), week);
		JSONObject reply = page("XrCallElectricQuantityPlugin", "XrElectricQuantityActivity", first.replace("deviceid=D0001,", ""));
		// Without a device, the page still answers seven entries, each an empty string.
		assertEquals(Collections.nCopies(7, ""), series(reply, "XRMElectric"));
		reply = page("XrCallElectricQuantityPlugin", "XrElectricQuantityActivity", "userid=1001,deviceid=D0001,mpointid=3," + week);
		// Without XRMEDay, the page answers with no entries at all.
		assertEquals(0, series(reply, "XRMElectric").size());
	}

	@Test
	public void powerPageGivesTheDaysCurve() throws Exception {
		// the host meter: the sum of its two members
		JSONObject reply = page("XrCallPowerPlugin", "XrPowerActivity",
				input("1001", "D0001", "1", yesterday, "timeinterval=1,numberofrecords=96"));
		assertEquals(curve("getPData", "D0001", "1", yesterday, "apw_t", "%.2f"), series(reply, "XREquipmentPower"));
	}

	@Test
	public void voltageCurrentPageGivesEachPhasesCurves() throws Exception {
		JSONObject reply = page("XrCallVoltageCurrentPlugin", "XrVoltageCurrentActivity",
				input("1001", "D0001", "3", yesterday, "timeinterval=1,numberofrecords=96"));
		// One pass per phase: the upper-case letter names the keys, e.g. XRAVData and XRAAData for
		// phase a. Volts are compared with one decimal and amperes with three.
		for (String x : new String[] {"a", "b", "c"}) {
			String phase = "XR" + x.toUpperCase();
			List<String> volts = curve("getVCData", "D0001", "3", yesterday, "volt_" + x, "%.1f");
			List<String> amperes = curve("getVCData", "D0001", "3", yesterday, "curt_" + x, "%.3f");
			assertEquals(phase + "VData", volts, series(reply, phase + "VData"));
			assertEquals(phase + "AData", amperes, series(reply, phase + "AData"));
		}
	}

	@Test
	public void powerFactorPageGivesTheTotalAndEachPhasesCurves() throws Exception {
		JSONObject reply = page("XrTwoPowerFactorPlugin", "XrTwoPowerFactorActivity",
				input("1001", "D0002", "4", yesterday, "timeinterval=1,numberofrecords=96"));
		// keys[i] is checked against names[i]: XRAAData against the total pf_t, and XRABData to
		// XRADData against phases a, b and c.
		String[] keys = {"XRAAData", "XRABData", "XRACData", "XRADData"};
		String[] names = {"pf_t", "pf_a", "pf_b", "pf_c"};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], curve("getPFData", "D0002", "4", yesterday, names[i], "%.3f"), series(reply, keys[i]));
		}
	}

	@Test
	public void powerQualityPageGivesEachDaysHighestHarmonics() throws Exception {
		// four days, more than the three the page used to stop at, and days that no other page
		// asks for: the page waits for its download only while the last day is not stored
		LocalDate first = today.minusDays(12);
		JSONArray days = page("XrTwoPowerqualityPlugin", "XrTwoPowerqualityActivity",
				input("1002", "D0003", "5", first, "numberofrecords=4")).getJSONArray("data");
		List<Map<String, String>> rows = rows("getHarmonicDataNew", "arg1", "D0003", "arg2", DAY.format(first), "arg3",
				DAY.format(first.plusDays(3)), "arg4", "5", "arg5", "0");
		// Both counts are checked first, so neither side can pass by being short; day d of the
		// page is then matched with row d by position.
		assertEquals(4, rows.size());
		assertEquals(4, days.length());
		for (int d = 0; d < rows.size(); d++) {
			for (String x : new String[] {"a", "b", "c"}) {
				String phase = x.toUpperCase();
				assertHarmonic(rows.get(d), "volt", x, days.getJSONObject(d), "XRElectricHarmonicContent_" + phase);
				assertHarmonic(rows.get(d), "curt", x, days.getJSONObject(d), "XRMaximumElectricHarmonic_" + phase);
			}
		}
	}

	private static void assertHarmonic(Map<String, String> row, String kind, String x, JSONObject day, String key)
			throws Exception {
		assertEquals(key, String.format("%.2f", Double.parseDouble(row.get(kind + "_max_" + x))), day.getString(key));
		// Characters 11 to 15 of a yyyy-MM-dd HH:mm:ss stamp are HH:mm, e.g. 14:30 from a stamp
		// ending 14:30:07.
		assertEquals(key + "_time", row.get(kind + "_max_" + x + "_time").substring(11, 16), day.getString(key + "_time"));
	}

	@Test
	public void pagesAnswerWhenAPartOfTheirInputHasNoValue() throws Exception {
		// an empty value is sent as empty, and a page opened without input sends no parts
		assertEquals("YES", page("XrCallHomePlugin", "XrHomeActivity", "Sortingmethod=").getString("result"));
		// Only the raw message text is checked, for the key XRHPower.
		assertTrue(host.call("CallActivityPlugin", "call", ACTIVITIES + "XrHomeActivity", 60000).message.contains("XRHPower"));
		String day = "timeinterval=1,numberofrecords=96";
		// Triples of plugin, activity and extra input, so the loop steps by 3.
		String[] pages = {"XrCallElectricQuantityPlugin", "XrElectricQuantityActivity", "timeinterval=4,numberofrecords=1",
				"XrCallPowerPlugin", "XrPowerActivity", day, "XrCallVoltageCurrentPlugin", "XrVoltageCurrentActivity", day,
				"XrTwoPowerFactorPlugin", "XrTwoPowerFactorActivity", day, "XrTwoPowerqualityPlugin", "XrTwoPowerqualityActivity",
				"numberofrecords=1"};
		for (int p = 0; p < pages.length; p += 3) {
			// The user is empty for every page, and each page must still give result YES.
			JSONObject reply = page(pages[p], pages[p + 1], input("", "D0001", "2", yesterday, pages[p + 2]));
			assertEquals(pages[p + 1], "YES", reply.getString("result"));
		}
	}

	@Test
	public void aStoredPointAnswersFromTheDatabaseWhenTheServiceIsDown() throws Exception {
		String power = input("1001", "D0001", "2", yesterday, "timeinterval=1,numberofrecords=96");
		String energy = input("1001", "D0001", "2", lastOfWeek.minusDays(6), "timeinterval=4,numberofrecords=7");
		List<String> curve = series(page("XrCallPowerPlugin", "XrPowerActivity", power), "XREquipmentPower");
		List<String> days = series(page("XrCallElectricQuantityPlugin", "XrElectricQuantityActivity", energy), "XRMElectric");
		// Neither list may hold an empty string, so the repeat below cannot match on gaps alone.
		assertFalse(curve.contains(""));
		assertFalse(days.contains(""));
		// The property must already be set: System.setProperty throws NullPointerException on a
		// null value, so the restore in the finally block would fail.
		String service = System.getProperty("dataservice.url");
		System.setProperty("dataservice.url", "http://127.0.0.1:1/DataTransmissionPort");
		try {
			assertEquals(curve, series(page("XrCallPowerPlugin", "XrPowerActivity", power), "XREquipmentPower"));
			assertEquals(days, series(page("XrCallElectricQuantityPlugin", "XrElectricQuantityActivity", energy),
					"XRMElectric"));
		} finally {
			// Runs whether or not the assertions pass, so later tests see the first address.
			System.setProperty("dataservice.url", service);
		}
	}
}

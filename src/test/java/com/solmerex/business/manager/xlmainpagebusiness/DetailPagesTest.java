/*
 * Opens each detail page through its plugin after a fresh login, then asks the data service the
 * same question through MainPagesTest.rows and checks every value the page shows against the row
 * sent for it. Numbers must agree within half a unit of the last decimal the page prints, and
 * times are compared as epoch milliseconds. Tests that rely on the account's stored points open
 * the home list first. Two tests work on the local database instead: how
 * SyncThreeEnergeQualityManager.saveData stores a harmonic reply, and how FlagInfo rows decide
 * whether a past day is read locally or downloaded again.
 */
package com.solmerex.business.manager.xlmainpagebusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.solmerex.app.AppHost;
import com.solmerex.app.SharedHessianRunner;
import com.solmerex.business.manager.database.DBManager;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.webservice.SyncThreeEnergeQualityManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The detail pages, the energy overview and the monthly maximum demand, each from its plugin
 * against the stand-in data service: the page shows what the data service sends for the asked
 * point and day (asked the same question here). Days and months already over are asked, so the
 * figures cannot move between the app's download and the question asked here.
 */
@RunWith(SharedHessianRunner.class)
public class DetailPagesTest {

	/**
	 * Package prefix joined with an activity's simple name to form the class name host.call opens.
	 */
	private static final String ACTIVITIES = "com.solmerex.app.xldzxr.srcprog.";
	/**
	 * DAY formats day arguments and FlagInfo times, MONTH month arguments, and STAMP parses the
	 * timestamps assertShown meets.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Phase letters put into key templates; a phase's index is also its entry in the page's
	 * per-phase lists.
	 */
	private static final String[] PHASES = {"a", "b", "c"};
	/** A day of last month. */
	private static final LocalDate ASKED = LocalDate.now().minusMonths(1);

	private AppHost host;

	@Before
	public void logIn() throws Exception {
		// A new host and login for every test, with a 20000 ms limit, so each test starts from the
		// same account.
		host = new AppHost();
		host.call("XrCallLoginActivityPlugin", "demo01::Passw0rd", ACTIVITIES + "XrLoginnActivity", 20000);
	}

	private JSONObject page(String service, String action, String activity) throws Exception {
		// Waits up to 120000 ms; the answer must exist with status OK, and its message is a JSON
		// array whose first string holds the page's JSON object.
		AppHost.Answer answer = host.call(service, action, ACTIVITIES + activity, 120000);
		assertNotNull(activity + " answers", answer);
		assertEquals("OK", answer.status);
		return new JSONObject(new JSONArray(answer.message).getString(0));
	}

	private static String shown(JSONObject page, String list, int index, String key) throws Exception {
		// Throws JSONException when the list is shorter or the key is missing, so a page with too
		// few entries fails the test.
		return page.getJSONArray(list).getJSONObject(index).getString(key);
	}

	private static long millis(LocalDate day) {
		// Midnight of the day in the system zone, in epoch milliseconds.
		return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static String point(String device, String point, LocalDate day) {
		// The action string for user 1001 and the given device and point, with XRCLICK set to the
		// day's millis.
		return "userid=1001,deviceid=" + device + ",mpointid=" + point + ",XRCLICK=" + millis(day);
	}

	/** Numbers as rounded to the decimals the page prints; times as epoch ms, read as UTC+8 by the app. */
	private static void assertShown(String sent, String shown) {
		// A sent value with a colon is treated as a time; the parsed instant's millis are compared
		// as text, so the shown value must match exactly.
		if (sent.contains(":")) {
			assertEquals(sent, String.valueOf(LocalDateTime.parse(sent, STAMP).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()),
					shown);
			return;
		}
		int dot = shown.indexOf('.');
		// The tolerance follows the shown decimals: "3.25" has its dot at 1 and length 4, so two
		// decimals and half = 0.005; "120" has no dot, so half = 0.5.
		double half = dot < 0 ? 0.5 : 0.5 / Math.pow(10, shown.length() - dot - 1);
		// The extra 1e-9 keeps a value lying exactly on the rounding boundary from failing on
		// floating error; the sent text is the failure message.
		assertEquals(sent, Double.parseDouble(sent), Double.parseDouble(shown), half + 1e-9);
	}

	/** The 15-minute slot (0 to 95) of a yyyyMMddHHmmss time. */
	private static int slot(String time) {
		// Reads the hour from characters 8 and 9 and the minute from 10 and 11: HHmm 1015 gives 10
		// * 4 + 15 / 15 = 41.
		return Integer.parseInt(time.substring(8, 10)) * 4 + Integer.parseInt(time.substring(10, 12)) / 15;
	}

	/** The rows (attributes and children) the data service sends for the method and its arg1, arg2, ... */
	private static List<Map<String, String>> standIn(String method, String... args) throws Exception {
		// Turns the arguments into name/value pairs, so ("D0001", "2") becomes arg1=D0001, arg2=2.
		String[] named = new String[args.length * 2];
		for (int i = 0; i < args.length; i++) {
			named[2 * i] = "arg" + (i + 1);
			named[2 * i + 1] = args[i];
		}
		return MainPagesTest.rows(method, named);
	}

	/** Months of the year that are over. */
	private static int monthsOver(int year) {
		int months = 0;
		// Counts up from January while the month is before the current one: the current year in
		// May gives 4, an earlier year 12, a later year 0.
		while (months < 12 && YearMonth.of(year, months + 1).isBefore(YearMonth.now())) {
			months++;
		}
		return months;
	}

	/** The highest, mean and lowest power of the day d of the asked month. */
	private static void assertDailyPower(Map<String, String> sent, JSONObject page, int d) throws Exception {
		// Day d is entry d - 1 in each of the three daily lists.
		assertShown(sent.get("apw_t_d_max_" + d), shown(page, "Dailymaximumpower", d - 1, "DMaxpower"));
		assertShown(sent.get("apw_t_d_avg_" + d), shown(page, "Dailyaveragepower", d - 1, "Daverpower"));
		assertShown(sent.get("apw_t_d_min_" + d), shown(page, "Dailyminimumpower", d - 1, "DMinpower"));
	}

	@Test
	public void powerDetailShowsTheDaysCurvesTheMonthsDailyPowerAndTheYearsMaximumDemand() throws Exception {
		JSONObject page = page("XrTwoTPowerDetailPlugin", point("D0001", "2", ASKED), "XrTwoTPowerDetailActivity");
		// Arguments are device, asked day and point; the first row holds every key checked below.
		Map<String, String> sent = standIn("getEinstDataThirdPage", "D0001", DAY.format(ASKED), "2").get(0);
		// Pairs of page list and the letter used in the key apw_<letter>_d_m_<n>.
		String[] curves = {"XRSData", "t", "XRAAData", "a", "XRABData", "b", "XRACData", "c"};
		for (int c = 0; c < curves.length; c += 2) {
			// Slots 1 to 96 of the day sit at entries 0 to 95.
			for (int n = 1; n <= 96; n++) {
				assertShown(sent.get("apw_" + curves[c + 1] + "_d_m_" + n), shown(page, curves[c], n - 1, "Time"));
			}
		}
		for (int d = 1; d <= ASKED.lengthOfMonth(); d++) {
			assertDailyPower(sent, page, d);
		}
		// Only finished months of the asked year are compared, month m at entry m - 1.
		for (int m = 1; m <= monthsOver(ASKED.getYear()); m++) {
			assertShown(sent.get("demand_max_" + m), shown(page, "data", m - 1, "Maximumdemand"));
			assertShown(sent.get("demand_max_time_" + m), shown(page, "data", m - 1, "Maximumdemand_time"));
		}
	}

	@Test
	public void consumptionDetailShowsTheYearsTheMonthsAndTheDaysOfTheMonth() throws Exception {
		// XRMEDay is June 1 three years back and numberofrecords is 3, so the year list covers
		// first to first + 2, keyed e_cycle_<year>.
		int first = ASKED.getYear() - 3;
		JSONObject page = page("XrTwoPowerConsumptionPlugin", "userid=1001,deviceid=D0001,mpointid=3,XRMEDay="
				+ millis(LocalDate.of(first, 6, 1)) + ",numberofrecords=3,XRCLICK=" + millis(ASKED), "XrTwoPowerConsumptionActivity");
		Map<String, String> sent = standIn("getEacctDataThirdPage", "D0001", MONTH.format(ASKED), "3").get(0);
		for (int y = 0; y < 3; y++) {
			assertShown(sent.get("e_cycle_" + (first + y)), shown(page, "XRTYearelectricity", y, "Yearelectricity"));
		}
		for (int m = 1; m <= monthsOver(ASKED.getYear()); m++) {
			assertShown(sent.get("e_cycle_m_" + m), shown(page, "XRTMonthelectricity", m - 1, "Monthelectricity"));
		}
		for (int d = 1; d <= ASKED.lengthOfMonth(); d++) {
			assertShown(sent.get("e_cycle_d_" + d), shown(page, "XRTDayelectricity", d - 1, "Dayelectricity"));
			assertDailyPower(sent, page, d);
		}
	}

	@Test
	public void consumptionDetailAnswersWithoutADevice() throws Exception {
		page("XrTwoPowerConsumptionPlugin", "userid=1001,mpointid=3,XRMEDay=" + millis(LocalDate.of(ASKED.getYear() - 3, 6, 1))
				+ ",numberofrecords=3,XRCLICK=" + millis(ASKED), "XrTwoPowerConsumptionActivity");
	}

	@Test
	public void voltageCurrentDetailShowsTheDaysCurvesAndEachPhasesStatistics() throws Exception {
		JSONObject page = page("XrTwoVoltageAndElectricQuanlityPlugin", point("D0002", "4", ASKED),
				"XrTwoVoltageAndElectricQuanlityActivity");
		String[] curves = {"XRAVData", "volt_a", "XRBVData", "volt_b", "XRCVData", "volt_c", "XRAAData", "curt_a",
				"XRBAData", "curt_b", "XRCAData", "curt_c"};
		// Pairs of page key and key template, with %s replaced by the phase letter; the voltage
		// array below follows the same layout.
		String[] current = {"Aupptime", "curt_%s_over_time", "Auptime", "curt_%s_up_time", "AMaxvalue", "curt_%s_max",
				"AMaxvalue_time", "curt_%s_max_time"};
		String[] voltage = {"Vupptime", "volt_%s_over_time", "Vuptime", "volt_%s_up_time", "Vqualifiedtime", "volt_%s_time",
				"Vdowntime", "volt_%s_low_time", "Vdowndtime", "volt_%s_owe_time", "VMaxvalue", "volt_%s_max", "VMaxvalue_time",
				"volt_%s_max_time", "VMinvalue", "volt_%s_min", "VMinvalue_time", "volt_%s_min_time", "Vavarage", "volt_%s_avg"};
		// Counts curve rows so the test fails if fewer or more than 96 arrive.
		int rows = 0;
		for (Map<String, String> sent : standIn("getVCDataThird", "D0002", "2", DAY.format(ASKED), DAY.format(ASKED), "1", "4")) {
			// Rows with a time are curve rows, placed at the slot of that time; a row without one
			// holds the per-phase statistics.
			if (sent.containsKey("time")) {
				for (int c = 0; c < curves.length; c += 2) {
					assertShown(sent.get(curves[c + 1]), shown(page, curves[c], slot(sent.get("time")), "Time"));
				}
				rows++;
				continue;
			}
			for (int x = 0; x < 3; x++) {
				for (int k = 0; k < current.length; k += 2) {
					assertShown(sent.get(String.format(current[k + 1], PHASES[x])), shown(page, "XRCountAdata", x, current[k]));
				}
				for (int k = 0; k < voltage.length; k += 2) {
					assertShown(sent.get(String.format(voltage[k + 1], PHASES[x])), shown(page, "XRCountVdata", x, voltage[k]));
				}
			}
		}
		assertEquals(96, rows);
	}

	@Test
	public void powerFactorDetailShowsTheDaysCurvesAndTheMinutesInEachSector() throws Exception {
		JSONObject page = page("XrTwoPowerFactorDetailPlugin", point("D0003", "5", ASKED), "XrTwoPowerFactorDetailActivity");
		// Every row sent is a curve row with a time; the sector minutes are read from the first
		// row.
		List<Map<String, String>> sent = standIn("getPFData", "D0003", "2", DAY.format(ASKED), DAY.format(ASKED), "1", "5", "1");
		String[] curves = {"XRSData", "pf_t", "XRAAData", "pf_a", "XRABData", "pf_b", "XRACData", "pf_c"};
		for (Map<String, String> row : sent) {
			for (int c = 0; c < curves.length; c += 2) {
				assertShown(row.get(curves[c + 1]), shown(page, curves[c], slot(row.get("time")), "Time"));
			}
		}
		assertEquals(96, sent.size());
		for (int s = 0; s < 3; s++) {
			// Sector s + 1 is entry s of data, always under the key section1.
			assertShown(sent.get(0).get("pfsector" + (s + 1)), shown(page, "data", s, "section1"));
		}
	}

	@Test
	public void powerQualityDetailShowsEachPhasesHighestHarmonicsAndMinutesOverTheLimit() throws Exception {
		JSONObject page = page("XrTwoElectricPowerQuanlityDetailPlugin", point("D0001", "3", ASKED),
				"XrTwoElectricPowerQuanlityDetailActivity");
		Map<String, String> sent = standIn("getHarmonicDataNew", "D0001", DAY.format(ASKED), DAY.format(ASKED), "3", "1").get(0);
		// The first data entry holds each phase's highest value and its time.
		JSONObject day = page.getJSONArray("data").getJSONObject(0);
		// Triples of key prefix, per-phase count list and page key prefix, to which the upper-case
		// phase letter is added.
		String[] kinds = {"volt", "VoltageCount", "XRElectricHarmonicContent_", "curt", "ElectricityCount",
				"XRMaximumElectricHarmonic_"};
		for (int k = 0; k < kinds.length; k += 3) {
			for (int x = 0; x < 3; x++) {
				String ph = PHASES[x];
				assertShown(sent.get(kinds[k] + "_max_" + ph), day.getString(kinds[k + 2] + ph.toUpperCase()));
				assertShown(sent.get(kinds[k] + "_max_" + ph + "_time"), day.getString(kinds[k + 2] + ph.toUpperCase() + "_time"));
				JSONObject count = page.getJSONArray(kinds[k + 1]).getJSONObject(x);
				assertShown(sent.get(kinds[k] + "_over_" + ph + "_time"), count.getString("Totaldis_time"));
				// Walks order 0, then 2 to 19, with i from 0 to 18; order 0 has no number in the
				// key, so phase a reads volt_max_a, then volt_max2_a and so on.
				for (int order = 0, i = 0; order <= 19; order = order == 0 ? 2 : order + 1, i++) {
					String n = order == 0 ? "" : String.valueOf(order);
					assertShown(sent.get(kinds[k] + "_max" + n + "_" + ph), shown(count, "maximum", i, "value"));
					assertShown(sent.get(kinds[k] + "_max_" + ph + "_time" + n), shown(count, "maximum_time", i, "time"));
				}
			}
		}
	}

	/** A getHarmonicDataNew reply of point 9, a day (yyyyMMdd, or none) and its phase A voltage maximum each. */
	private static ArrayList<HashMap<String, String>> harmonicReply(String... dayAndValue) {
		// One row per day/value pair, all for point 9; a null day gives a row with a null time.
		ArrayList<HashMap<String, String>> reply = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dayAndValue.length; i += 2) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", "9");
			row.put("time", dayAndValue[i]);
			row.put("volt_max_a", dayAndValue[i + 1]);
			reply.add(row);
		}
		return reply;
	}

	private static List<String> storedVoltageHarmonics(String device) {
		// Opens and closes the database itself and returns hdHarmoAVoltMaxZ of every row of the
		// device in query order.
		DBManager db = DBManager.getInstance();
		db.openDatabase();
		Cursor cursor = db.query("HistoryData_VHarmonic", new String[] {"hdHarmoAVoltMaxZ"}, "epid = ?", new String[] {device},
				null, null, null, null);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		db.closeDatabase();
		return values;
	}

	@Test
	public void powerQualityDetailStoresADayOnceAndNothingOfAReplyThatBreaksOff() throws Exception {
		SyncThreeEnergeQualityManager sync = SyncThreeEnergeQualityManager.getInstance();
		// Two rows of the same day leave a single stored row holding the second value.
		sync.saveData(harmonicReply("20200102", "1.5", "20200102", "2.5"), "DX1", "9");
		assertEquals(Arrays.asList("2.5"), storedVoltageHarmonics("DX1"));
		// Set before the save, because the check at the end requires saveData to clear it even
		// when the reply breaks off.
		sync.setIsloading(true);
		try {
			// The second row has no time, which throws NullPointerException; it is caught so the
			// checks still run, and the first row's day must not be left stored.
			sync.saveData(harmonicReply("20200103", "3.5", null, "4.5"), "DX2", "9");
		} catch (NullPointerException dayWithoutTime) {
		}
		assertEquals(Arrays.asList(), storedVoltageHarmonics("DX2"));
		assertFalse(sync.getIsloading());
	}

	@Test
	public void energyOverviewShowsTheHostMetersHistoryAndTheAccountsOtherPoints() throws Exception {
		// the home list stores the account's users, devices and points
		page("XrCallHomePlugin", "Sortingmethod=1", "XrHomeActivity");
		JSONObject page = page("XrThreeWholeSumPlugin", "userid=1001", "XrThreeWholeSumActivity");
		// ISO yyyy-MM-dd text, matched as the prefix of each apw_time_<n>.
		String yesterday = LocalDate.now().minusDays(1).toString();
		List<String> others = new ArrayList<String>();
		for (Map<String, String> sent : standIn("getCollectData", LoginAccountInfo.getInstance().currentMainAccount)) {
			// Rows of type 1 are checked against the page's Hostdeviceinfo; every other row's id
			// must appear in the subdevice list.
			if (!sent.get("type").equals("1")) {
				others.add(sent.get("id"));
				continue;
			}
			assertEquals(sent.get("id"), shown(page, "Hostdeviceinfo", 0, "mpointid"));
			assertEquals(sent.get("assetNo"), shown(page, "Hostdeviceinfo", 0, "deviceid"));
			// the last day and month are still going on
			for (int i = 1; i < 31; i++) {
				assertShown(sent.get("e_cycle_d_" + i + "_value"), shown(page, "HDayelectricity", i - 1, "Value"));
			}
			for (int i = 1; i < 12; i++) {
				assertShown(sent.get("e_cycle_m_" + i + "_value"), shown(page, "HMonthelectricity", i - 1, "Value"));
			}
			// Stops at the first time not of yesterday; dropping '-', ' ' and ':' gives the
			// yyyyMMddHHmmss text that slot reads.
			for (int n = 1; sent.get("apw_time_" + n).startsWith(yesterday); n++) {
				String time = sent.get("apw_time_" + n).replaceAll("[- :]", "");
				assertShown(sent.get("apw_t_" + n), shown(page, "HYesterdayPower", slot(time), "Value"));
			}
		}
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < page.getJSONArray("subdevice").length(); i++) {
			listed.add(shown(page, "subdevice", i, "mpointid"));
		}
		// Sorted so that order is ignored, while a duplicate or missing id still fails.
		Collections.sort(others);
		Collections.sort(listed);
		assertEquals(others, listed);
	}

	@Test
	public void maximumDemandListsEachGroupedPointsHighestDemandOfTheMonth() throws Exception {
		// the home list stores which points the host meters group
		page("XrCallHomePlugin", "Sortingmethod=1", "XrHomeActivity");
		// The same plugin serves the demand activity, here for point 2 of D0001 in the asked
		// month.
		JSONObject page = page("XrThreeWholeSumPlugin", point("D0001", "2", ASKED), "XrConsDemandActivity");
		Map<String, String> names = new HashMap<String, String>();
		List<String> grouped = new ArrayList<String>();
		for (Map<String, String> sent : standIn("getLDMData", LoginAccountInfo.getInstance().currentMainAccount)) {
			names.put(sent.get("id"), sent.get("name"));
			// Rows with consNo 1001 and a total_mped give its comma-separated point ids, in the
			// order the page is expected to list them.
			if (sent.get("consNo").equals("1001") && sent.containsKey("total_mped")) {
				Collections.addAll(grouped, sent.get("total_mped").split(","));
			}
		}
		Map<String, Map<String, String>> demand = new HashMap<String, Map<String, String>>();
		for (Map<String, String> sent : standIn("getConsDemand", "1001", MONTH.format(ASKED))) {
			// Keyed by point id; a later row with the same id replaces the earlier one.
			demand.put(sent.get("id"), sent);
		}
		assertEquals(grouped.size(), page.getJSONArray("DetectPoints").length());
		for (int i = 0; i < grouped.size(); i++) {
			assertEquals(names.get(grouped.get(i)), shown(page, "DetectPoints", i, "DetectPoints"));
			assertShown(demand.get(grouped.get(i)).get("demand_max"), shown(page, "MaxSupply", i, "MaxSupply"));
			assertShown(demand.get(grouped.get(i)).get("demand_max_time"), shown(page, "Time", i, "Time"));
		}
	}

	@Test
	public void pagesAnswerWhenAPartOfTheirInputHasNoValue() throws Exception {
		// an empty value is sent as empty, and a page opened without input sends no parts
		String day = "userid=,deviceid=D0001,mpointid=3,XRMEDay=" + millis(ASKED) + ",numberofrecords=1,XRCLICK=" + millis(ASKED);
		// Pairs of activity and action; the overview gets an empty userid, and the demand page an
		// empty mpointid.
		String[] pages = {"XrTwoTPowerDetailActivity", day, "XrTwoPowerConsumptionActivity", day,
				"XrTwoVoltageAndElectricQuanlityActivity", day, "XrTwoPowerFactorDetailActivity", day,
				"XrTwoElectricPowerQuanlityDetailActivity", day, "XrThreeWholeSumActivity", "userid=",
				"XrConsDemandActivity", point("D0001", "2", ASKED).replace("mpointid=2", "mpointid=")};
		for (int p = 0; p < pages.length; p += 2) {
			// Each page goes through XrThreeWholeSumPlugin and must report result YES.
			assertEquals(pages[p], "YES", page("XrThreeWholeSumPlugin", pages[p + 1], pages[p]).getString("result"));
		}
		// Opened through CallActivityPlugin with no parts, the overview still answers with a
		// subdevice list.
		assertTrue(host.call("CallActivityPlugin", "call", ACTIVITIES + "XrThreeWholeSumActivity", 120000).message.contains("subdevice"));
	}

	private static int flags(String... flag) {
		// Counts FlagInfo rows for type, day, device and point, in that order; the caller opens
		// the database.
		Cursor cursor = DBManager.getInstance().query("FlagInfo", null, "type = ? and time = ? and epid = ? and mpointid = ?",
				flag, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private String firstSlot(LocalDate day) throws Exception {
		// Entry 0 of XRSData for point 3 of D0001 on the given day.
		return shown(page("XrTwoTPowerDetailPlugin", point("D0001", "3", day), "XrTwoTPowerDetailActivity"), "XRSData", 0, "Time");
	}

	@Test
	public void aPastDayFlaggedAsDownloadedIsAnsweredFromTheDatabaseAndTodayIsAlwaysDownloaded() throws Exception {
		// Two days back is already over, so opening its page downloads it and writes its flag.
		LocalDate day = LocalDate.now().minusDays(2);
		String[] flag = {"getEinstDataThirdPage", DAY.format(day), "D0001", "3"};
		String sent = firstSlot(day);
		DBManager db = DBManager.getInstance();
		db.openDatabase();
		try {
			assertTrue(flags(flag) > 0);
			// a value the data service does not send: shown only if the day is not downloaded again
			ContentValues marked = new ContentValues();
			marked.put("cvPoint1", "-1");
			// CurveData rows are keyed by the ISO day, whereas FlagInfo uses yyyyMMdd.
			db.update("CurveData", marked, "cvCurveType = ? and cvDataTime = ? and epid = ? and cvMeasureNo = ?",
					new String[] {"81", day.toString(), "D0001", "3"});
			// The page prints the stored -1 with two decimals, which shows the day came from the
			// database.
			assertEquals("-1.00", firstSlot(day));
			// without its flag the day is downloaded again (which puts the data service's value back)
			db.delete("FlagInfo", "type = ? and time = ? and epid = ? and mpointid = ?", flag);
			assertEquals(sent, firstSlot(day));
			// Downloading again leaves exactly one flag rather than adding a second.
			assertEquals(1, flags(flag));

			LocalDate today = LocalDate.now();
			// Today is downloaded but never flagged, so it is always asked again.
			firstSlot(today);
			assertEquals(0, flags("getEinstDataThirdPage", DAY.format(today), "D0001", "3"));
		} finally {
			db.closeDatabase();
		}
	}
}

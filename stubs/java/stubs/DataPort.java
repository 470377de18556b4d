/*
 * Stand-in for the remote SOAP data service "DataTransmissionPort", not the real one. It answers
 * every method the app sends, computed from the request's arguments (bound by element name) and
 * the data file, in the form the app reads: the reply document is the whole last text node of the
 * envelope, escaped once; getAuthorization's reply is Base64 of AES/CBC; an unknown account,
 * device or point gives an empty <root/>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

final class DataPort implements HttpHandler {

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
	private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** The app reads the yearly energy from this year on. */
	private static final int FIRST_YEAR = 2013;
	/** Voltage limits in V: lower-lower, lower, upper, upper-upper (-7 %, -5 %, +5 %, +7 % of 220 V). */
	private static final double[] VOLT_LIMITS = {204.6, 209, 231, 235.4};
	/** Which argument names the point, per method of a device's point (the device is always arg1). */
	private static final Map<String, String> POINT_ARG = new HashMap<String, String>();

	static {
		POINT_ARG.put("getLDMDataSecondPagge", "arg2");
		POINT_ARG.put("getHarmonicDataNew", "arg4");
		POINT_ARG.put("getEinstDataThirdPage", "arg3");
		POINT_ARG.put("getEacctDataThirdPage", "arg3");
		for (String method : new String[] {"getReadDataForEveryPMpedId", "getPData", "getVCData", "getPFData",
				"getVCDataThird"}) {
			POINT_ARG.put(method, "arg6");
		}
	}

	/** The reply document: row elements with attributes (a null value leaves its attribute out) and flat text children. */
	private static final class Rows {
		private final StringBuilder xml = new StringBuilder();
		private String open;

		Rows row(String element, String... attributes) {
			close();
			xml.append('<').append(element);
			for (int i = 0; i < attributes.length; i += 2) {
				if (attributes[i + 1] != null) {
					xml.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
				}
			}
			xml.append('>');
			open = element;
			return this;
		}

		Rows add(String name, Object value) {
			xml.append(element(name, value));
			return this;
		}

		private void close() {
			if (open != null) {
				xml.append("</").append(open).append('>');
			}
			open = null;
		}

		@Override
		public String toString() {
			close();
			return xml.length() == 0 ? "<root/>" : "<root>" + xml + "</root>";
		}
	}

	private final Data data;

	DataPort(Data data) {
		this.data = data;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Node call = parse(exchange.getRequestBody()).getElementsByTagNameNS(SOAP, "Body").item(0).getFirstChild();
			while (call.getNodeType() != Node.ELEMENT_NODE) {
				call = call.getNextSibling();
			}
			Map<String, String> args = new HashMap<String, String>();
			for (Node arg = call.getFirstChild(); arg != null; arg = arg.getNextSibling()) {
				if (arg.getNodeType() == Node.ELEMENT_NODE) {
					args.put(arg.getLocalName(), arg.getTextContent());
				}
			}
			String method = call.getLocalName();
			String response = "ns2:" + method + "Response";
			StandIn.reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><" + response + " xmlns:ns2=\""
					+ call.getNamespaceURI() + "\"><return>" + escape(answer(method, args)) + "</return></"
					+ response + "></soap:Body></soap:Envelope>");
		} catch (Exception e) {
			// Any failure here, including an unknown method or a missing or unparsable argument,
			// gives HTTP 500 with the exception's text as plain text; a SOAP 1.1 service instead
			// answers a fault inside a SOAP envelope, sent as text/xml.
			StandIn.reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
		}
	}

	String answer(String method, Map<String, String> a) throws Exception {
		switch (method) {
		case "getAuthorization":
			return login(a.get("arg1"));
		case "setPwd":
			return password(a.get("arg1"), a.get("arg2"), a.get("arg3"));
		case "getEventRep":
			return events(a.get("arg1"), a.get("arg2"), a.get("arg3"), Integer.parseInt(a.get("arg5")));
		case "getLDMData":
		case "getCollectData":
			return account(method, data.account(a.get("arg1"), true));
		case "getConsDemand":
			return demand(data.user(a.get("arg1")), a.get("arg2"));
		default:
			if (!POINT_ARG.containsKey(method)) {
				throw new IllegalArgumentException("no method " + method);
			}
		}
		Rows rows = new Rows();
		Point p = data.point(a.get("arg1"), a.get(POINT_ARG.get(method)));
		if (p == null) {
			return rows.toString();
		}
		switch (method) {
		case "getLDMDataSecondPagge":
			realTime(rows, p);
			break;
		case "getReadDataForEveryPMpedId":
			for (LocalDate day : days(a.get("arg3"), a.get("arg4"))) {
				rows.row("mped", "id", p.id).add("time", DAY.format(day)).add("e_cycle", p.energy(day, day));
			}
			break;
		case "getPData":
			curves(rows, p, a.get("arg3"), a.get("arg4"), "apw_t");
			break;
		case "getVCData":
			curves(rows, p, a.get("arg3"), a.get("arg4"), "volt_a", "volt_b", "volt_c", "curt_a", "curt_b", "curt_c");
			break;
		case "getPFData":
			if ("1".equals(a.get("arg7"))) {
				curves(rows, p, a.get("arg3"), a.get("arg4"), "pf_t", "pf_a", "pf_b", "pf_c", "pfsector1", "pfsector2",
						"pfsector3");
			} else {
				curves(rows, p, a.get("arg3"), a.get("arg4"), "pf_t", "pf_a", "pf_b", "pf_c");
			}
			break;
		case "getVCDataThird":
			curves(rows, p, a.get("arg3"), a.get("arg4"), "data_type", "volt_a", "volt_b", "volt_c", "curt_a", "curt_b",
					"curt_c");
			voltStats(rows, p, days(a.get("arg3"), a.get("arg4")));
			break;
		case "getHarmonicDataNew":
			harmonics(rows, p, days(a.get("arg2"), a.get("arg3")), "1".equals(a.get("arg5")));
			break;
		case "getEinstDataThirdPage":
			powerDetail(rows, p, LocalDate.parse(a.get("arg2"), DAY));
			break;
		default:
			energyDetail(rows, p, YearMonth.parse(a.get("arg2"), MONTH));
		}
		return rows.toString();
	}

	// getAuthorization: arg1 holds the document <root><account><name/><pwd/></account></root>
	private String login(String document) throws Exception {
		Document request = parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
		String name = request.getElementsByTagName("name").item(0).getTextContent();
		Data.Account account = data.account(name, false);
		String reply;
		if (account == null) {
			reply = "<root>" + element("error", "account does not exist") + "</root>";
		} else if (!account.password.equals(request.getElementsByTagName("pwd").item(0).getTextContent())) {
			reply = "<root>" + element("error", "wrong password") + "</root>";
		} else {
			reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + element("user_name", account.userName)
					+ element("target_name", account.target) + element("url", account.url) + "</root>";
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("1234567890123456".getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec("0102030405060708".getBytes(StandardCharsets.US_ASCII)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(reply.getBytes(StandardCharsets.UTF_8)));
	}

	// setPwd: arg1 account (target name), arg2 old password, arg3 new password
	private String password(String target, String old, String changed) {
		Data.Account account = data.account(target, true);
		if (account == null) {
			return "<root>" + element("error", "account does not exist") + "</root>";
		}
		if (!account.password.equals(old)) {
			return "<root>" + element("error", "the old password is wrong") + "</root>";
		}
		account.password = changed;
		return "<root><success>1</success></root>";
	}

	// getEventRep: the account's events from arg2 to arg3 (yyyyMMddHHmmss), at most arg5
	private String events(String target, String from, String to, int most) throws Exception {
		Rows rows = new Rows();
		Data.Account account = data.account(target, true);
		LocalDateTime first = LocalDateTime.parse(from, SLOT);
		LocalDateTime last = LocalDateTime.parse(to, SLOT);
		for (int e = 0, count = 0; account != null && e < account.events.length() && count < most; e++) {
			JSONObject event = account.events.getJSONObject(e);
			LocalDateTime time = LocalDate.now().minusDays(event.getInt("daysAgo"))
					.atTime(LocalTime.parse(event.getString("time")));
			if (!time.isBefore(first) && !time.isAfter(last)) {
				rows.row("event").add("id", event.getString("id")).add("name", account.point(event.getString("point")).name)
						.add("eventName", event.getString("eventName")).add("detail", event.getString("detail"))
						.add("occurTime", STAMP.format(time));
				count++;
			}
		}
		return rows.toString();
	}

	// getLDMData (measure point list with real-time values) and getCollectData (overview)
	private static String account(String method, Data.Account account) {
		Rows rows = new Rows();
		for (Point p : account == null ? new ArrayList<Point>() : account.points()) {
			if (method.equals("getLDMData")) {
				realTime(rows, p);
			} else {
				overview(rows, p);
			}
		}
		return rows.toString();
	}

	// getConsDemand: arg1 user, arg2 month; the maximum demand of each point of the user
	private static String demand(Data.User user, String month) {
		Rows rows = new Rows();
		YearMonth asked = YearMonth.parse(month, MONTH);
		for (Data.Device device : user == null ? new ArrayList<Data.Device>() : user.devices) {
			for (Point p : device.points) {
				Point.Stats demand = Point.stats(p::power, asked.atDay(1), asked.atEndOfMonth());
				if (demand.count > 0) {
					rows.row("mped", "id", p.id, "assetNo", device.id).add("month", month)
							.add("demand_max", demand.max).add("demand_max_time", STAMP.format(demand.maxTime));
				}
			}
		}
		return rows.toString();
	}

	private static void realTime(Rows rows, Point p) {
		LocalDate today = LocalDate.now();
		double power = p.power(today, Point.slot(LocalDateTime.now()));
		rows.row("mped", "id", p.id, "assetNo", p.device.id).add("consNo", p.device.user.id)
				.add("consName", p.device.user.name).add("name", p.name).add("type", p.host ? "1" : "0");
		if (p.host) {
			StringBuilder members = new StringBuilder();
			for (Point member : p.members) {
				members.append(members.length() > 0 ? "," : "").append(member.id);
			}
			rows.add("total_mped", members);
		}
		rows.add("e_cycle", p.energy(today, today)).add("e_cycle_m", p.energy(today.withDayOfMonth(1), today))
				.add("apwt", power).add("apwt_max", Point.stats(p::power, today, today).max)
				.add("rate", Point.round(100 * power / p.rated(), 1));
	}

	private static void overview(Rows rows, Point p) {
		LocalDate today = LocalDate.now();
		int now = Point.slot(LocalDateTime.now());
		rows.row("mped", "id", p.id, "assetNo", p.device.id).add("type", p.host ? "1" : "0")
				.add("apwt", p.power(today, now));
		if (!p.host) {
			rows.add("aeert", p.energy(LocalDate.of(FIRST_YEAR, 1, 1), today)).add("pft", p.factor(today, now));
			for (String name : new String[] {"volt_a", "volt_b", "volt_c", "curt_a", "curt_b", "curt_c"}) {
				rows.add(name, reading(p, name).at(today, now));
			}
			Point.Stats month = Point.stats(p::power, today.withDayOfMonth(1), today);
			rows.add("demand_max", month.max).add("demand_max_time", STAMP.format(month.maxTime));
			return;
		}
		rows.add("e_cycle", p.energy(today, today)).add("e_cycle_m", p.energy(today.withDayOfMonth(1), today));
		for (int i = 1; i <= 31; i++) {
			LocalDate day = today.minusDays(31 - i);
			rows.add("e_cycle_d_" + i + "_date", DAY.format(day)).add("e_cycle_d_" + i + "_value", p.energy(day, day));
		}
		for (int i = 1; i <= 12; i++) {
			YearMonth month = YearMonth.from(today).minusMonths(12 - i);
			rows.add("e_cycle_m_" + i + "_month", MONTH.format(month))
					.add("e_cycle_m_" + i + "_value", p.energy(month.atDay(1), month.atEndOfMonth()));
		}
		int n = 0;
		for (LocalDate day : Arrays.asList(today.minusDays(1), today)) {
			for (int slot = 0; slot < Point.SLOTS && Point.measured(day, slot); slot++) {
				n++;
				rows.add("apw_time_" + n, STAMP.format(Point.start(day, slot))).add("apw_t_" + n, p.power(day, slot));
			}
		}
	}

	/** One row per measured 15-minute slot of the days, with its time and the named readings. */
	private static void curves(Rows rows, Point p, String first, String last, String... names) {
		for (LocalDate day : days(first, last)) {
			for (int slot = 0; slot < Point.SLOTS && Point.measured(day, slot); slot++) {
				rows.row("mped", "id", p.id).add("time", SLOT.format(Point.start(day, slot)));
				for (String name : names) {
					if (name.equals("data_type")) {
						rows.add(name, 1);
					} else if (!name.startsWith("pfsector")) {
						rows.add(name, reading(p, name).at(day, slot));
					} else if (slot == 0) {
						// minutes of the day with the total power factor below 0.85, below 0.9, from 0.9 on
						double[] bounds = {0, 0.85, 0.9, 2};
						int sector = name.charAt(8) - '0';
						rows.add(name, Point.minutes(p::factor, day, f -> f >= bounds[sector - 1] && f < bounds[sector]));
					}
				}
			}
		}
	}

	/** A curve by its reply name: apw_t, volt_x, curt_x, pf_t or pf_x (x = a, b, c). */
	private static Point.Curve reading(Point p, String name) {
		int phase = Arrays.asList(Point.PHASES).indexOf(name.substring(name.length() - 1));
		switch (name.substring(0, name.length() - 2)) {
		case "volt":
			return (day, slot) -> p.volt(day, slot, phase);
		case "curt":
			return (day, slot) -> p.current(day, slot, phase);
		case "pf":
			return phase < 0 ? p::factor : (day, slot) -> p.factor(day, slot, phase);
		default:
			return p::power;
		}
	}

	// getVCDataThird's statistics row of each day: limit times in minutes, highest, lowest, mean
	private static void voltStats(Rows rows, Point p, List<LocalDate> days) {
		double rated = p.rated() * 1000 / 3 / 220;
		for (LocalDate day : days) {
			rows.row("mped", "id", p.id);
			for (String x : Point.PHASES) {
				Point.Curve curt = reading(p, "curt_" + x);
				Point.Curve volt = reading(p, "volt_" + x);
				Point.Stats current = Point.stats(curt, day, day);
				Point.Stats voltage = Point.stats(volt, day, day);
				rows.add("curt_" + x + "_over_time", Point.minutes(curt, day, i -> i > rated))
						.add("curt_" + x + "_up_time", Point.minutes(curt, day, i -> i > 0.8 * rated))
						.add("curt_" + x + "_max", current.max).add("curt_" + x + "_max_time", STAMP.format(current.maxTime))
						.add("volt_" + x + "_owe_time", Point.minutes(volt, day, u -> u < VOLT_LIMITS[0]))
						.add("volt_" + x + "_low_time", Point.minutes(volt, day, u -> u < VOLT_LIMITS[1]))
						.add("volt_" + x + "_time", Point.minutes(volt, day, u -> u >= VOLT_LIMITS[1] && u <= VOLT_LIMITS[2]))
						.add("volt_" + x + "_up_time", Point.minutes(volt, day, u -> u > VOLT_LIMITS[2]))
						.add("volt_" + x + "_over_time", Point.minutes(volt, day, u -> u > VOLT_LIMITS[3]))
						.add("volt_" + x + "_max", voltage.max).add("volt_" + x + "_max_time", STAMP.format(voltage.maxTime))
						.add("volt_" + x + "_min", voltage.min).add("volt_" + x + "_min_time", STAMP.format(voltage.minTime))
						.add("volt_" + x + "_avg", Point.round(voltage.avg(), 1));
			}
		}
	}

	// getHarmonicDataNew: each day's highest total harmonic content per phase; in detail (arg5 = 1)
	// also that of each order 2 to 19 and the minutes over the limit (voltage 5 %, current 20 %)
	private static void harmonics(Rows rows, Point p, List<LocalDate> days, boolean detail) {
		for (LocalDate day : days) {
			rows.row("mped", "id", p.id).add("time", DAY.format(day));
			for (String kind : new String[] {"volt", "curt"}) {
				boolean voltage = kind.equals("volt");
				for (int x = 0; x < 3; x++) {
					int phase = x;
					String ph = Point.PHASES[x];
					for (int order = 0; order <= (detail ? 19 : 0); order = order == 0 ? 2 : order + 1) {
						int o = order;
						String n = order == 0 ? "" : String.valueOf(order);
						Point.Stats max = Point.stats((d, slot) -> p.harmonic(voltage, d, slot, phase, o), day, day);
						rows.add(kind + "_max" + n + "_" + ph, max.max).add(kind + "_max_" + ph + "_time" + n,
								STAMP.format(max.maxTime));
					}
					if (detail) {
						rows.add(kind + "_over_" + ph + "_time", Point.minutes(
								(d, slot) -> p.harmonic(voltage, d, slot, phase, 0), day, h -> h > (voltage ? 5 : 20)));
					}
				}
			}
		}
	}

	// getEinstDataThirdPage: the year's monthly maxima, the month's daily power, the day's curves
	private static void powerDetail(Rows rows, Point p, LocalDate day) {
		rows.row("mped", "id", p.id);
		for (YearMonth month : months(day.getYear())) {
			int m = month.getMonthValue();
			Point.Stats max = Point.stats(p::power, month.atDay(1), month.atEndOfMonth());
			rows.add("demand_max_" + m, max.max).add("demand_max_time_" + m, STAMP.format(max.maxTime))
					.add("apw_t_max_" + m, max.max).add("apw_t_max_time_" + m, STAMP.format(max.maxTime));
		}
		dailyPower(rows, p, YearMonth.from(day), false);
		for (int slot = 0; slot < Point.SLOTS && Point.measured(day, slot); slot++) {
			rows.add("apw_t_d_m_" + (slot + 1), p.power(day, slot));
			for (int x = 0; x < 3; x++) {
				rows.add("apw_" + Point.PHASES[x] + "_d_m_" + (slot + 1), p.power(day, slot, x));
			}
		}
	}

	// getEacctDataThirdPage: yearly energy from 2013, the year's monthly, the month's daily energy
	private static void energyDetail(Rows rows, Point p, YearMonth asked) {
		rows.row("mped", "id", p.id);
		for (int year = FIRST_YEAR; year <= LocalDate.now().getYear(); year++) {
			rows.add("e_cycle_" + year, p.energy(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31)));
		}
		for (YearMonth month : months(asked.getYear())) {
			rows.add("e_cycle_m_" + month.getMonthValue(), p.energy(month.atDay(1), month.atEndOfMonth()));
		}
		dailyPower(rows, p, asked, true);
	}

	/** Each measured day of the month: its energy (if asked), mean, highest and lowest power. */
	private static void dailyPower(Rows rows, Point p, YearMonth month, boolean energy) {
		for (LocalDate day : days(DAY.format(month.atDay(1)), DAY.format(month.atEndOfMonth()))) {
			int d = day.getDayOfMonth();
			Point.Stats power = Point.stats(p::power, day, day);
			if (energy) {
				rows.add("e_cycle_d_" + d, p.energy(day, day));
			}
			rows.add("apw_t_d_avg_" + d, Point.round(power.avg(), 2)).add("apw_t_d_max_" + d, power.max)
					.add("apw_t_d_min_" + d, power.min);
		}
	}

	/** The months of the year that have begun. */
	private static List<YearMonth> months(int year) {
		List<YearMonth> months = new ArrayList<YearMonth>();
		for (int m = 1; m <= 12 && Point.measured(LocalDate.of(year, m, 1), 0); m++) {
			months.add(YearMonth.of(year, m));
		}
		return months;
	}

	/** The days from the first to the last (yyyyMMdd) that have begun. */
	private static List<LocalDate> days(String first, String last) {
		List<LocalDate> days = new ArrayList<LocalDate>();
		for (LocalDate day = LocalDate.parse(first, DAY); !day.isAfter(LocalDate.parse(last, DAY))
				&& Point.measured(day, 0); day = day.plusDays(1)) {
			days.add(day);
		}
		return days;
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	private static String element(String name, Object value) {
		String text = value instanceof Double ? BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString()
				: String.valueOf(value);
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

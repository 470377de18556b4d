/*
 * Stand-in for the remote data service's meter readings, not the real one: every reading of a
 * measure point is computed from the point and the 15-minute slot (a smooth daily load curve), and
 * the day, month and year figures are summed or picked from those same slots. A host meter reads
 * the sum of its members. Slots that have not started yet have no reading.
 */
package stubs;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoublePredicate;

final class Point {

	static final int SLOTS = 96;
	static final String[] PHASES = {"a", "b", "c"};
	private static final double[] SHARE = {0.36, 0.33, 0.31};

	/** A reading of each 15-minute slot (0 to 95) of a day. */
	interface Curve {
		double at(LocalDate day, int slot);
	}

	/** Highest, lowest and mean reading of a curve over the measured slots of some days. */
	static final class Stats {
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		double sum;
		int count;
		LocalDateTime maxTime;
		LocalDateTime minTime;

		double avg() {
			return sum / count;
		}
	}

	final String id;
	final String name;
	final Data.Device device;
	final boolean host;
	final List<Point> members = new ArrayList<Point>();
	private final double kw;
	private final int seed;

	Point(String id, String name, Data.Device device, boolean host, double kw) {
		this.id = id;
		this.name = name;
		this.device = device;
		this.host = host;
		this.kw = kw;
		this.seed = Integer.parseInt(id);
	}

	static LocalDateTime start(LocalDate day, int slot) {
		return day.atStartOfDay().plusMinutes(15L * slot);
	}

	static boolean measured(LocalDate day, int slot) {
		return !start(day, slot).isAfter(LocalDateTime.now());
	}

	static int slot(LocalDateTime time) {
		return time.getHour() * 4 + time.getMinute() / 15;
	}

	static double round(double value, int decimals) {
		double scale = Math.pow(10, decimals);
		return Math.round(value * scale) / scale;
	}

	/** Rated power in kW. */
	double rated() {
		double sum = kw;
		for (Point member : members) {
			sum += member.rated();
		}
		return sum;
	}

	/** Active power in kW. */
	double power(LocalDate day, int slot) {
		if (!members.isEmpty()) {
			double sum = 0;
			for (Point member : members) {
				sum += member.power(day, slot);
			}
			return round(sum, 2);
		}
		double hour = (slot + 0.5) / 4;
		double week = 1 + 0.15 * Math.sin(2 * Math.PI * day.toEpochDay() / 7 + seed);
		double season = 1 + 0.1 * Math.cos(2 * Math.PI * day.getDayOfYear() / 365.25);
		return round(0.8 * kw * (0.35 + 0.65 * Math.exp(-Math.pow((hour - 14) / 4.5, 2))) * week * season, 2);
	}

	double power(LocalDate day, int slot, int phase) {
		return round(power(day, slot) * SHARE[phase], 2);
	}

	private double load(LocalDate day, int slot) {
		return power(day, slot) / rated();
	}

	/** Phase voltage in V: it sags with the load. */
	double volt(LocalDate day, int slot, int phase) {
		return round(236 - 20 * load(day, slot) + 5 * Math.sin(Math.PI * slot / 24 + 2.1 * phase + seed), 1);
	}

	double factor(LocalDate day, int slot, int phase) {
		return round(0.8 + 0.15 * load(day, slot) - 0.015 * phase, 3);
	}

	/** Total power factor: active power over the sum of the phases' apparent power. */
	double factor(LocalDate day, int slot) {
		double apparent = 0;
		for (int phase = 0; phase < 3; phase++) {
			apparent += power(day, slot, phase) / factor(day, slot, phase);
		}
		return apparent == 0 ? 1 : round(power(day, slot) / apparent, 3);
	}

	/** Phase current in A. */
	double current(LocalDate day, int slot, int phase) {
		return round(power(day, slot, phase) * 1000 / (volt(day, slot, phase) * factor(day, slot, phase)), 2);
	}

	/** Harmonic content in % of the voltage or the current, of one order (2 to 19); order 0 is the total. */
	double harmonic(boolean voltage, LocalDate day, int slot, int phase, int order) {
		double load = load(day, slot);
		double base = voltage ? 1 + 3 * load + 0.3 * phase : 6 + 10 * load + phase;
		if (order > 0) {
			return round(base * (order % 2 == 1 ? 2.4 : 0.6) / order, 2);
		}
		double sum = 0;
		for (int i = 2; i <= 19; i++) {
			double content = round(base * (i % 2 == 1 ? 2.4 : 0.6) / i, 2);
			sum += content * content;
		}
		return round(Math.sqrt(sum), 2);
	}

	/** Energy in kWh of the measured slots from the first day to the last. */
	double energy(LocalDate first, LocalDate last) {
		double sum = 0;
		for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
			for (int slot = 0; slot < SLOTS && measured(day, slot); slot++) {
				sum += power(day, slot) * 0.25;
			}
		}
		// slots are in 0.01 kW, so four decimals keep every sum exact
		return round(sum, 4);
	}

	static Stats stats(Curve curve, LocalDate first, LocalDate last) {
		Stats stats = new Stats();
		for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
			for (int slot = 0; slot < SLOTS && measured(day, slot); slot++) {
				double value = curve.at(day, slot);
				if (value > stats.max) {
					stats.max = value;
					stats.maxTime = start(day, slot);
				}
				if (value < stats.min) {
					stats.min = value;
					stats.minTime = start(day, slot);
				}
				stats.sum += value;
				stats.count++;
			}
		}
		return stats;
	}

	/** Minutes of the day's measured slots whose reading passes the test. */
	static int minutes(Curve curve, LocalDate day, DoublePredicate test) {
		int minutes = 0;
		for (int slot = 0; slot < SLOTS && measured(day, slot); slot++) {
			if (test.test(curve.at(day, slot))) {
				minutes += 15;
			}
		}
		return minutes;
	}
}

/*
 * Keeps four static counters plus a session string and a detail string. Slot 0 is returned as it
 * stands. takeRates turns slots 1 to 3 into per-second rates over the time since its previous call
 * and then zeroes them. setSession clears all counters before storing the new session.
 */
package unnamed;

public class StatsCounter {
	private static int[] counters = new int[4];
	private static long lastNanos = 0;
	private static volatile String session = null, detail = null;

	public static String getSession() {
		return session;
	}

	public static void reset() {
		counters = new int[4];
		session = null;
		detail = null;
	}

	public static void addCount(int id, int number) {
		counters[id] += number;
	}

	public static void setSession(String s) {
		reset();
		session = s;
	}

	public static int[] takeRates() {
		int[] r = new int[counters.length];
		long nanos = System.nanoTime();
		double ticks = (nanos - lastNanos) / 1E9;
		for (int i = counters.length - 1; i > 0; --i) {
			if (ticks != 0) {
				// Rounds to the nearest whole rate; for example, 500 counted over 0.25 s gives
				// 2000.
				r[i] = (int) ((float)(counters[i]) / ticks + 0.5f);
			}
			counters[i] = 0;
		}
		r[0] = counters[0];
		lastNanos = nanos;
		return r;
	}

	public static String getDetail() {
		return detail;
	}

	public static void setDetail(String s) {
		detail = s;
	}
}

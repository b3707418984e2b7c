// Stand-in for the net.ihg utility library (not served by any registry): a parsed 5-field cron specification and its callback.
package net.ihg.util.cron;

import java.time.LocalDateTime;

/**
 * "minute hour day-of-month month day-of-week"; each field is *, a number or a comma list
 * (day-of-week 0-7, 0 and 7 = Sunday). As in cron, when both day fields are restricted either may match.
 */
public class CronHandler {
	private static final int[][] RANGE = { { 0, 59 }, { 0, 23 }, { 1, 31 }, { 1, 12 }, { 0, 7 } };

	private final String specification;
	final CronCallback callback;
	private final long[] masks = new long[5];

	CronHandler(String specification, CronCallback callback) {
		String[] f = specification.trim().split("\\s+");
		if (f.length != 5) throw new IllegalArgumentException("Cron specification needs 5 fields: " + specification);
		for (int i = 0; i < 5; i++) {
			if (f[i].equals("*")) {
				masks[i] = -1L;
				continue;
			}
			for (String v : f[i].split(",")) {
				int n;
				try {
					n = Integer.parseInt(v);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Bad cron field [" + f[i] + "] in: " + specification);
				}
				if (n < RANGE[i][0] || n > RANGE[i][1]) throw new IllegalArgumentException("Cron value out of range [" + v + "] in: " + specification);
				masks[i] |= 1L << (i == 4 ? n % 7 : n);
			}
		}
		this.specification = specification;
		this.callback = callback;
	}

	boolean matches(LocalDateTime t) {
		boolean dom = has(2, t.getDayOfMonth()), dow = has(4, t.getDayOfWeek().getValue() % 7);
		boolean day = masks[2] == -1L || masks[4] == -1L ? dom && dow : dom || dow;
		return has(0, t.getMinute()) && has(1, t.getHour()) && has(3, t.getMonthValue()) && day;
	}

	private boolean has(int field, int value) {
		return (masks[field] >> value & 1) != 0;
	}

	@Override
	public String toString() {
		return "CronHandler[" + specification + "]";
	}
}

package com.welmevio.util;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.log.ClassLog;

public class LogUtil
{
	private static final Map<String, Long> lastLogged = new HashMap<String, Long>();

	/** True (and the time noted) when nothing was logged under the key for the last periodMs ms. */
	public static synchronized boolean shouldLogWithTimeFrequency(String key, long periodMs)
	{
		long now = System.currentTimeMillis();
		Long last = lastLogged.get(key);
		if (last != null && now - last < periodMs) {
			return false;
		}
		lastLogged.put(key, now);
		return true;
	}

	private static final Map<String, Integer> counts = new HashMap<String, Integer>();

	/**
	 * Logs the message on the first call under the key and then on every frequency-th one, at the
	 * level (1 debug, 2 info, 3 warn, 4 error).
	 */
	public static void logWithFrequency(String key, int frequency, ClassLog log, String message, int level)
	{
		synchronized (counts) {
			int n = counts.merge(key, 1, Integer::sum);
			if ((n - 1) % Math.max(1, frequency) != 0) {
				return;
			}
		}
		if (level <= 1) log.debug(message);
		else if (level == 2) log.info(message);
		else if (level == 3) log.warn(message);
		else log.error(message);
	}
}

// Stand-in for the net.ihg utility library (not served by any registry): called when a cron specification matches.
package net.ihg.util.cron;

public interface CronCallback {
	/** The return value is ignored by CronManager. */
	boolean callback(CronHandler handler);
}

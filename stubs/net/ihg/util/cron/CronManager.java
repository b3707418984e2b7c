// Stand-in for the net.ihg utility library (not served by any registry): runs cron callbacks from a daemon thread.
package net.ihg.util.cron;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ihg.util.log.ClassLog;

/** Once a minute (just after it starts) a daemon thread calls the callbacks of the matching specifications. */
public class CronManager {
	private static final ClassLog log = ClassLog.getClassLog("CronManager");
	private static final CronManager global = new CronManager();

	private final List<CronHandler> handlers = new CopyOnWriteArrayList<>();
	private Thread thread;

	public static CronManager getGlobal() {
		return global;
	}

	/** Registers the callback; IllegalArgumentException for a malformed specification. */
	public synchronized CronHandler addSpecification(String spec, CronCallback cb) {
		CronHandler h = new CronHandler(spec, cb);
		handlers.add(h);
		if (thread == null) {
			thread = new Thread(this::run, "CronManager");
			thread.setDaemon(true);
			thread.start();
		}
		return h;
	}

	public void removeSpecification(CronHandler h) {
		handlers.remove(h);
	}

	private void run() {
		while (true) {
			try {
				Thread.sleep(60_000 - System.currentTimeMillis() % 60_000 + 10);
			} catch (InterruptedException e) {
				return;
			}
			LocalDateTime now = LocalDateTime.now();
			for (CronHandler h : handlers) {
				if (!h.matches(now)) continue;
				try {
					h.callback.callback(h);
				} catch (Throwable t) {
					log.error("Cron callback of " + h + " failed", t);
				}
			}
		}
	}
}

// Stand-in for the net.ihg utility library (not served by any registry): runs delayed tasks on one scheduler thread.
package net.ihg.framework.service.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.log.ClassLog;

public class SchedulerService extends AbstractService {
	private static final ClassLog log = ClassLog.getClassLog("SchedulerService");

	private ScheduledExecutorService executor;

	@Override
	public synchronized void start() {
		if (running) return;
		// not a daemon: a running scheduler keeps the agent's process alive
		executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, getServiceName()));
		running = true;
	}

	@Override
	public synchronized void stop() {
		if (executor != null) executor.shutdownNow();
		executor = null;
		running = false;
	}

	/** Runs cb.callback() on the scheduler thread after the delay; IllegalStateException if not started. */
	public synchronized void scheduleTask(SchedulerServiceCallback cb, long delay, TimeUnit unit) {
		if (executor == null) throw new IllegalStateException(getServiceName() + " is not running");
		executor.schedule(() -> {
			try {
				cb.callback();
			} catch (Throwable t) {
				log.error("Task " + cb.getName() + " failed", t);
			}
		}, delay, unit);
	}
}

// Stand-in for the net.ihg utility library (not served by any registry): a task run by SchedulerService.
package net.ihg.framework.service.services;

public interface SchedulerServiceCallback {
	String getName();

	/** The return value is ignored by SchedulerService. */
	boolean callback();
}

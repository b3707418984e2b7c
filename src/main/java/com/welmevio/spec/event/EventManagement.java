package com.welmevio.spec.event;

import com.welmevio.agent.util.AgentUtil;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ConfRuntime;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.ihg.util.log.ClassLog;

/**
 * Handles the device events on a thread of its own: each goes into the agent's feed, and the
 * device's actuators act on it as the actuator configuration of its device mode says.
 */
public class EventManagement
{
	private static final ClassLog log = ClassLog.getClassLog("[EVENTS]");
	
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "EventManagement");
		t.setDaemon(true);
		return t;
	});
	
	private final AtomicInteger waiting = new AtomicInteger();
	
	/**
	 * Queues the event; it is dropped (false) when maxWaiting events wait already.
	 */
	public boolean queueEvent(final DeviceEvent e, int maxWaiting)
	{
		final String text = e.toString();
		
		if (waiting.incrementAndGet() > maxWaiting)
		{
			waiting.decrementAndGet();
			log.warn("Event dropped, " + maxWaiting + " events waiting: " + text);
			return false;
		}
		worker.execute(() -> {
			try
			{
				handle(e, text);
			}
			finally
			{
				waiting.decrementAndGet();
			}
		});
		return true;
	}
	
	private void handle(DeviceEvent e, String text)
	{
		log.info(text);
		AgentUtil.getStatus().getSyndicate().addEntry(e.getType() + " event", text);
		
		Device d = DeviceManager.getGlobal().getManagement().getDeviceForID(e.getDeviceId());
		ConfRuntime runtime = AdvanNetManager.getGlobal().getConfRuntime();
		DeviceMode mode = d == null ? null : runtime.getDeviceMode(d);
		if (mode != null) runtime.getActuatorConf(d, mode).fire(e);
	}
}

/*
 * Schedules timed operations on one device, all runs sharing one daemon timer. fromXMap cancels
 * what is pending and schedules each action of the map. A task, when it fires, takes itself out of
 * the pending map and then runs its operation on the device found by ID at that moment. toXMap
 * therefore lists only actions still waiting. verify checks a map on its own; fromXMap does not
 * call it.
 */
package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMapUtil;

/**
 * The runtime of a device: the actions scheduled on it, each an operation (connect, start, stop,
 * shutdown) to run after a delay (ms). XMap: deviceId, actions/action[op, delay].
 */
public class DeviceRuntime implements XMLMarshallable
{
	private static final ClassLog log = ClassLog.getClassLog("[DEVICE_RUNTIME]");
	
	private static final List<String> OPS = List.of("connect", "start", "stop", "shutdown");
	
	/**
	 * A single thread runs the tasks of every runtime, so a slow action delays the others; being a
	 * daemon, it does not keep the JVM alive.
	 */
	private static final Timer timer = new Timer("DeviceRuntime", true);
	
	private String deviceId;
	
	/**
	 * Tasks are the keys so that clear can cancel them; the values are the action maps that toXMap
	 * writes out, in scheduling order.
	 */
	private final Map<TimerTask, Map<String, Object>> actions = new LinkedHashMap<TimerTask, Map<String, Object>>();
	
	public DeviceRuntime(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	/**
	 * Throws for anything but a deviceId and actions of a known operation and a delay.
	 */
	public void verify(Map map) throws InvalidFormatException
	{
		for (Object key : map.keySet())
		{
			if (!"deviceId".equals(key) && !"actions".equals(key)) throw new InvalidFormatException("Unknown element: " + key);
		}
		for (Map a : XMapUtil.getMultipleChild(map, "actions", "action"))
		{
			if (!OPS.contains(a.get("op"))) throw new InvalidFormatException("Unknown action op: " + a.get("op") + ". Known: " + OPS);
			// A missing or unreadable delay becomes -1 and is rejected, while "0" passes.
			if (ObjectHelper.figureOutInteger(a.get("delay"), -1) < 0) throw new InvalidFormatException("Invalid action delay: " + a.get("delay"));
		}
	}
	
	/**
	 * Replaces the scheduled actions with those of the map.
	 */
	public synchronized void fromXMap(Map<String, Object> map)
	{
		if (map.get("deviceId") != null) deviceId = (String) map.get("deviceId");
		clear();
		
		for (Map a : XMapUtil.getMultipleChild(map, "actions", "action"))
		{
			// The copy keeps later changes to the caller's map from reaching the scheduled action.
			final Map<String, Object> action = new LinkedHashMap<String, Object>(a);
			TimerTask task = new TimerTask()
			{
				public void run()
				{
					// The action leaves the map under the lock before it runs, and execute runs
					// outside the lock, so a slow connect does not hold up clear or toXMap.
					synchronized (DeviceRuntime.this) { actions.remove(this); }
					execute((String) action.get("op"));
				}
			};
			actions.put(task, action);
			// A missing or unreadable delay is 0 here, so the action runs at once.
			timer.schedule(task, ObjectHelper.figureOutInteger(action.get("delay"), 0));
		}
	}
	
	private void execute(String op)
	{
		Device d = DeviceManager.getGlobal().getManagement().getDeviceForID(deviceId);
		log.info("Device[" + deviceId + "] scheduled action: " + op);
		
		try
		{
			// Any operation other than connect, start or stop shuts the device down and
			// disconnects it.
			if ("connect".equals(op)) d.connect();
			else if ("start".equals(op)) d.start();
			else if ("stop".equals(op)) ((DeviceSetter) d).stopAsynch();
			else d.shutdown(true);
		}
		catch (Exception e)
		{
			// The exception is logged rather than thrown, since a throwing task would end the
			// shared timer thread.
			log.error("Device[" + deviceId + "] scheduled action " + op + " failed: " + e.getMessage());
		}
	}
	
	/**
	 * Cancels the scheduled actions.
	 */
	public synchronized void clear()
	{
		// Cancelling stops tasks that have not started; a task already running still finishes.
		for (TimerTask t : actions.keySet()) t.cancel();
		actions.clear();
	}
	
	public String getXMLName()
	{
		return "runtime";
	}
	
	public synchronized Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("deviceId", deviceId);
		// The actions sit under an "action" child of "actions", the shape that fromXMap and verify
		// read back with getMultipleChild.
		map.put("actions", new LinkedHashMap<String, Object>(Map.of("action", new ArrayList<Object>(actions.values()))));
		return map;
	}
}

package com.welmevio.spec.conf;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.SpeakerFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * What the actuators (MCU lines) of a device do on the events of its device mode. XMap: "action"
 * entries, each with the "event" (one of the mode's events), the "actuator" (one of the mode's
 * actions: GPO, BUZZER or SPEAKER), its "line", and what the line is told ("value", "duration",
 * "tone").
 */
public class ActuatorConf implements XMLMarshallable {

	private static final ClassLog log = ClassLog.getClassLog("[ACTUATORS]");

	private static final Map<String, Class<? extends MCUFeature>> ACTUATORS = Map.of("GPO", GPOFeature.class, "BUZZER", BuzzerFeature.class,
			"SPEAKER", SpeakerFeature.class);

	private final Device device;

	private final DeviceMode mode;

	private List<Map> actions = new ArrayList<Map>();

	public ActuatorConf(Device device, DeviceMode mode) {
		this.device = device;
		this.mode = mode;
	}

	/**
	 * Each action's event and actuator must be the mode's, and the device's MCU must have the line.
	 */
	public void verify(Map map) throws ConfigurationException {
		for (Map a : actions(map)) {
			if (!mode.getAvailableEvents().contains(a.get("event"))) {
				throw new ConfigurationException("Event [" + a.get("event") + "] is not available in device mode " + mode.getID() + ": " + mode.getAvailableEvents());
			}
			Class<? extends MCUFeature> type = ACTUATORS.get(a.get("actuator"));
			if (type == null || !mode.getAvailableActions().contains(a.get("actuator"))) {
				throw new ConfigurationException("Actuator [" + a.get("actuator") + "] is not available in device mode " + mode.getID() + ": " + mode.getAvailableActions());
			}
			if (device.getMCU().getFeature(type, ObjectHelper.figureOutInteger(a.get("line"), -1)) == null) {
				throw new ConfigurationException("Device[" + device.getID() + "] has no " + a.get("actuator") + " line " + a.get("line"));
			}
		}
	}

	private static List<Map> actions(Map map) {
		List<Map> l = new ArrayList<Map>();
		Object o = map.get("action");
		for (Object a : o instanceof List ? (List) o : List.of(o == null ? "" : o)) {
			if (a instanceof Map) l.add((Map) a);
		}
		return l;
	}

	/**
	 * Runs the actions of the event's type.
	 */
	public synchronized void fire(DeviceEvent e) {
		for (Map a : actions) {
			if (!e.getType().name().equals(a.get("event"))) continue;
			try {
				device.getMCU().getFeature(ACTUATORS.get(a.get("actuator")), ObjectHelper.figureOutInteger(a.get("line"), -1)).execute(a);
			} catch (Exception ex) {
				log.warn("Device[" + device.getID() + "] action " + a + " failed: " + ex.getMessage());
			}
		}
	}

	public String getXMLName() {
		return "actuatorConf";
	}

	public synchronized Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("action", new ArrayList<Object>(actions));
		return map;
	}

	public synchronized void fromXMap(Map<String, Object> map) {
		actions = actions(map);
	}
}

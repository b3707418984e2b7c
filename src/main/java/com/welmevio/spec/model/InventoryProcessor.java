package com.welmevio.spec.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Processes the inventories that the device controller reads: drops the tags read weaker than
 * minRssi, then hands the inventory on to its slave (the next processor), if any. Settings under
 * its key: id (its running-instance ID), minRssi, slave (a processor set up the same way).
 */
public class InventoryProcessor extends InitializableBase implements XMLMarshallable {

	private int minRssi = Integer.MIN_VALUE;

	private InventoryProcessor slave;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		minRssi = ch.getInt("minRssi", minRssi);
		slave = (InventoryProcessor) ch.getObject("slave");
		if (!ObjectHelper.isVoid(ch.getString("id"))) ClassFactoryUtil.registerRunningInstance(ch.getString("id"), this);
	}

	public Inventory process(Inventory inv) {
		inv.getItems().values().removeIf(t -> t.getRssi() < minRssi);
		return (slave == null) ? inv : slave.process(inv);
	}

	public String getXMLName() {
		return "processor";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("class", getClass().getName());
		m.put("minRssi", Integer.toString(minRssi));
		if (slave != null) m.put("slave", slave.toXMap());
		return m;
	}

	/**
	 * Takes the values the map has; a slave map updates the current slave, or makes one.
	 */
	public void fromXMap(Map<String, Object> map) {
		minRssi = ObjectHelper.figureOutInteger(map.get("minRssi"), minRssi);
		Object s = map.get("slave");
		if (s instanceof Map) {
			if (slave != null) slave.fromXMap((Map<String, Object>) s);
			else slave = (InventoryProcessor) ClassFactoryManager.getGlobal().getInstance((Map) s);
		}
	}
}

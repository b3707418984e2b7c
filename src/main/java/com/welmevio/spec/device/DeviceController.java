package com.welmevio.spec.device;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Reads the inventories of the devices, through its inventory processor if it has one.
 */
public class DeviceController implements XMLMarshallable
{
	/**
	 * NO_CLONES: a tag read by several antennas is one item (else one item per antenna).
	 * FILTER_ONLY: no read cycle, only what the read mode has collected.
	 */
	public enum ReadOptions { NO_CLONES, FILTER_ONLY }
	
	public static final Set<ReadOptions> NO_CLONES = Collections.unmodifiableSet(EnumSet.of(ReadOptions.NO_CLONES));
	
	private InventoryProcessor processor;
	
	public DeviceController()
	{
	}
	
	public DeviceController(InventoryProcessor processor)
	{
		this.processor = processor;
	}
	
	public InventoryProcessor getProcessor()
	{
		return processor;
	}
	
	public Inventory read(Device d, Set<ReadOptions> options) throws DeviceException
	{
		Inventory inv = d.read(options);
		return (processor == null) ? inv : processor.process(inv);
	}
	
	public Inventory readCached(Device d)
	{
		return d.readCached();
	}
	
	/**
	 * The inventories of the started devices.
	 */
	public Collection<Inventory> readAll() throws DeviceException
	{
		Collection<Inventory> invs = new ArrayList<Inventory>();
		
		for (Device d : DeviceManager.getGlobal().getManagement().getDevices())
		{
			if (!d.isStarted()) continue;
			invs.add(read(d, RFIDOperationMode.SEQUENTIAL == d.getActiveReadMode() ? NO_CLONES : EnumSet.of(ReadOptions.NO_CLONES, ReadOptions.FILTER_ONLY)));
		}
		return invs;
	}
	
	public String getXMLName()
	{
		return "controller";
	}
	
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("class", getClass().getName());
		if (processor != null) map.put("processor", processor.toXMap());
		return map;
	}
	
	/**
	 * A processor map updates the current processor, or makes one.
	 */
	public void fromXMap(Map<String, Object> map)
	{
		Object p = map.get("processor");
		if (!(p instanceof Map)) return;
		if (processor != null) processor.fromXMap((Map<String, Object>) p);
		else processor = (InventoryProcessor) ClassFactoryManager.getGlobal().getInstance((Map) p);
	}
}

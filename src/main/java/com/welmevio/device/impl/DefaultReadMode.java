package com.welmevio.device.impl;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.reader.RFIDDeviceCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A read mode of a device: collects the tags read on the device's antennas. A sequential mode
 * gives the tags read since its last inventory; a continuous one those seen within the hold time.
 */
public class DefaultReadMode implements RFIDReadMode, RFIDDeviceCallback
{
	protected final DefaultDevice device;
	
	private final RFIDOperationMode mode;
	
	private final Map<String, TagData> seen = new LinkedHashMap<String, TagData>();
	
	private Inventory last;
	
	public DefaultReadMode(DefaultDevice device, RFIDOperationMode mode)
	{
		this.device = device;
		this.mode = mode;
	}
	
	public RFIDOperationMode getMode()
	{
		return mode;
	}
	
	public synchronized void callback(Event event)
	{
		for (TagData t : event.getTags())
		{
			if (!device.hasAntenna(t.getPort())) continue;
			
			t.setDeviceId(device.getID());
			String key = t.getAntennaKey();
			TagData old = seen.get(key);
			
			if (old == null) seen.put(key, t);
			else old.merge(t);
			accepted(t);
		}
	}
	
	/**
	 * A tag read on an antenna of the device.
	 */
	protected void accepted(TagData t)
	{
	}
	
	/**
	 * The inventory of the tags collected, less the stray tags.
	 */
	public synchronized Inventory takeInventory(boolean noClones) throws DeviceException
	{
		if (RFIDOperationMode.SEQUENTIAL != mode)
		{
			long limit = System.currentTimeMillis() - (Integer) device.getParameter(DeviceParam.HOLD_TIME);
			seen.values().removeIf(t -> t.getLastSeen() < limit);
		}
		
		List<TagData> tags = new ArrayList<TagData>(seen.values());
		tags.removeIf(t -> device.isStray(t.getEPC()));
		if (RFIDOperationMode.SEQUENTIAL == mode) seen.clear();
		
		return last = new Inventory(device.getID(), tags, noClones);
	}
	
	/**
	 * The last inventory taken, empty if none.
	 */
	public synchronized Inventory getLastInventory()
	{
		return last != null ? last : new Inventory(device.getID(), new ArrayList<TagData>(), true);
	}
}

/*
 * Turns tag reads into located tags by applying a resolver function to each read; the default
 * resolver takes the location from the antenna that made the read.
 */
package com.welmevio.util;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.TagData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.ihg.util.ObjectHelper;

/**
 * Resolves tags to locations.
 */
public class ResolverUtil
{
	/**
	 * A tag is where the antenna that read it is: the antenna's location, else "<device ID>-<port>".
	 */
	public static Function<TagData, String> getDefault()
	{
		return t -> {
			// The device is looked up again on every call, so the answer follows the current
			// device list; an unknown device ID goes straight to the fallback.
			Device d = DeviceManager.getGlobal().getManagement().getDeviceForID(t.getDeviceId());
			
			if (d != null)
			{
				for (Antenna a : d.getAntennas())
				{
					// The first antenna on the tag's port with a non-empty location wins; antennas
					// on that port without one are passed over.
					if (a.getPort() == t.getPort() && !ObjectHelper.isVoid(a.getLocation())) return a.getLocation();
				}
			}
			// E.g. a tag read by device "R1" on port 2, with no located antenna, resolves to
			// "R1-2".
			return t.getDeviceId() + "-" + t.getPort();
		};
	}
	
	public static List<LocatedTagData> resolveInventory(List<TagData> tags, Function<TagData, String> resolver)
	{
		List<LocatedTagData> located = new ArrayList<LocatedTagData>();
		// The output keeps the input order, one located tag per read.
		for (TagData t : tags) located.add(new LocatedTagData(t, resolver.apply(t)));
		return located;
	}
}

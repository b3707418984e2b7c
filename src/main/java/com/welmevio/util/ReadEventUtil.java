package com.welmevio.util;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.TagData;

import java.util.Collection;

public class ReadEventUtil
{
	/**
	 * The inventories as JSON for the web page, one object per device:
	 * [{"deviceId":..., "tags":[{"epc":..., "port":..., "location":..., "time":...}]}], the time
	 * being when the tag was first seen, or last seen with useLatestInTime; location only for
	 * located tags.
	 */
	public static String toWebJSON2(Collection<Inventory> invs, boolean useLatestInTime)
	{
		StringBuilder sb = new StringBuilder("[");
		
		for (Inventory inv : invs)
		{
			if (sb.length() > 1) sb.append(',');
			sb.append("{\"deviceId\":").append(JSONUtil.quote(inv.getDeviceId())).append(",\"tags\":[");
			
			boolean first = true;
			for (TagData t : inv.getItems().values())
			{
				sb.append(first ? "" : ",").append("{\"epc\":").append(JSONUtil.quote(t.getEPC())).append(",\"port\":").append(t.getPort());
				if (t instanceof LocatedTagData) sb.append(",\"location\":").append(JSONUtil.quote(((LocatedTagData) t).getLocation()));
				sb.append(",\"time\":").append(useLatestInTime ? t.getLastSeen() : t.getFirstSeen()).append('}');
				first = false;
			}
			sb.append("]}");
		}
		return sb.append(']').toString();
	}
}

package com.welmevio.util;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.csv.CSVExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;

public class InventoryCoreUtil
{
	/**
	 * Writes the inventory's tags as CSV: the columns of the setting "com.welmevio.rest.csv.columns",
	 * then TID and LOCATION if asked for; the header line if asked for.
	 */
	public static void toCSV(CSVExporter csv, Inventory inv, boolean header, boolean withTID, boolean withLocation)
	{
		List<CSVExporter.CSVHeader> headers = new ArrayList<CSVExporter.CSVHeader>();
		String columns = ConfigurationHelper.getGlobal().getString("com.welmevio.rest.csv.columns", "DEVICE,EPC,ANTENNA,RSSI,COUNT,FIRST_SEEN,LAST_SEEN");
		
		for (String s : StringUtil.toList(columns, ",")) headers.add(csv.fromString(s));
		if (withTID) headers.add(csv.fromString("TID"));
		if (withLocation) headers.add(csv.fromString("LOCATION"));
		csv.setHeaders(headers, header);
		
		for (TagData t : inv.getItems().values())
		{
			Map<CSVExporter.CSVHeader, String> row = new HashMap<CSVExporter.CSVHeader, String>();
			row.put(CSVUtil.Header.DEVICE, inv.getDeviceId());
			row.put(CSVUtil.Header.EPC, t.getEPC());
			row.put(CSVUtil.Header.TID, String.valueOf(t.getDataInLayer(0, TagDataValueId.TID)));
			row.put(CSVUtil.Header.ANTENNA, Integer.toString(t.getPort()));
			row.put(CSVUtil.Header.RSSI, Integer.toString(t.getRssi()));
			row.put(CSVUtil.Header.COUNT, Integer.toString(t.getCount()));
			row.put(CSVUtil.Header.FIRST_SEEN, Long.toString(t.getFirstSeen()));
			row.put(CSVUtil.Header.LAST_SEEN, Long.toString(t.getLastSeen()));
			row.put(CSVUtil.Header.LOCATION, t instanceof LocatedTagData ? ((LocatedTagData) t).getLocation() : "");
			csv.addRow(row);
		}
	}
}

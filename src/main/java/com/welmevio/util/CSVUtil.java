package com.welmevio.util;

import com.welmevio.util.csv.CSVExporter;

public class CSVUtil
{
	/**
	 * The columns of an inventory.
	 */
	public enum Header implements CSVExporter.CSVHeader
	{
		DEVICE, EPC, TID, ANTENNA, RSSI, COUNT, FIRST_SEEN, LAST_SEEN, LOCATION
	}
	
	/**
	 * The value as a CSV cell: quoted when it holds a comma, a quote or a line break.
	 */
	public static String quote(String s)
	{
		if (s == null) return "";
		return s.matches("(?s).*[,\"\r\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}
}

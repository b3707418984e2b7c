package com.welmevio.util.csv;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes rows of values as CSV.
 */
public interface CSVExporter
{
	/**
	 * A column; its text is its header.
	 */
	interface CSVHeader
	{
	}
	
	/**
	 * The column of the name.
	 */
	CSVHeader fromString(String s);
	
	/**
	 * The columns, written as the first line when print is set.
	 */
	void setHeaders(List<CSVHeader> headers, boolean print);
	
	/**
	 * A line with the values of the columns ("" where the map has none).
	 */
	void addRow(Map<CSVHeader, String> values);
	
	InputStream getInputStream();
}

/*
 * Builds CSV text in a growing buffer. setHeaders fixes the column order, and each addRow appends
 * one line in that order. getInputStream hands out the text so far as UTF-8 bytes.
 */
package com.welmevio.util.csv;

import com.welmevio.util.CSVUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A CSV text kept in memory.
 */
public abstract class InMemoryCSVExporter implements CSVExporter
{
	private final StringBuilder text = new StringBuilder();
	
	private List<CSVHeader> headers = new ArrayList<CSVHeader>();
	
	public void setHeaders(List<CSVHeader> headers, boolean print)
	{
		// Copied, so that later changes to the caller's list do not change the columns; a row
		// added before this call has no columns and comes out as an empty line.
		this.headers = new ArrayList<CSVHeader>(headers);
		
		List<String> cells = new ArrayList<String>();
		for (CSVHeader h : headers) cells.add(h.toString());
		if (print) line(cells);
	}
	
	public void addRow(Map<CSVHeader, String> values)
	{
		List<String> cells = new ArrayList<String>();
		for (CSVHeader h : headers) cells.add(values.getOrDefault(h, ""));
		line(cells);
	}
	
	private void line(List<String> cells)
	{
		for (int i = 0; i < cells.size(); i++) text.append(i == 0 ? "" : ",").append(CSVUtil.quote(cells.get(i)));
		// Lines end in CRLF.
		text.append("\r\n");
	}
	
	public InputStream getInputStream()
	{
		// Each call returns a new stream over the text as it is now; rows added later are not in
		// it.
		return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
	}
}

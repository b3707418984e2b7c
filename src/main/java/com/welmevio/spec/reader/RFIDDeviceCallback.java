/*
 * Receives what a reader reports as events, each with a type and the tags read.
 */
package com.welmevio.spec.reader;

import com.welmevio.spec.model.TagData;

import java.util.List;

/**
 * Takes what a reader reports.
 */
public interface RFIDDeviceCallback
{
	void callback(Event event);
	
	interface Event
	{
		enum EventType { TAG_READ }
		
		EventType getType();
		
		List<TagData> getTags();
	}
}

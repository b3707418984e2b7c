/*
 * Carries one reader event to a device callback: the event type and the list of tags, both fixed
 * at construction and returned as stored.
 */
package com.welmevio.reader.impl;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.reader.RFIDDeviceCallback;

import java.util.List;

public class DefaultEvent implements RFIDDeviceCallback.Event
{
	private final EventType type;
	
	private final List<TagData> tags;
	
	public DefaultEvent(EventType type, List<TagData> tags)
	{
		this.type = type;
		this.tags = tags;
	}
	
	public EventType getType()
	{
		return type;
	}
	
	public List<TagData> getTags()
	{
		return tags;
	}
}

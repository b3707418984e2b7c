package com.welmevio.device.impl;

import com.welmevio.agent.util.AgentUtil;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.model.TagData;

import java.util.LinkedHashSet;
import java.util.Set;

import net.ihg.util.log.ClassLog;

/**
 * The EPC alarm read mode: reads continuously and raises an alarm (log and the agent's feed) for
 * each tag that is not in its AD (anti-duplicate) filter yet, then adds the tag to the filter.
 */
public class EPCAlarmReadModeSupport extends DefaultReadMode
{
	private static final ClassLog log = ClassLog.getClassLog("[EPC_ALARM]");
	
	private final Set<String> adFilter = new LinkedHashSet<String>();
	
	public EPCAlarmReadModeSupport(DefaultDevice device)
	{
		super(device, RFIDOperationMode.EPC_ALARM);
	}
	
	@Override
	protected void accepted(TagData t)
	{
		if (adFilter.add(t.getEPC()))
		{
			log.info("Device[" + device.getID() + "] EPC alarm: " + t.getEPC());
			AgentUtil.getStatus().getSyndicate().addEntry("EPC alarm", "Device[" + device.getID() + "] tag " + t.getEPC() + " on antenna " + t.getPort());
		}
	}
	
	/**
	 * The EPCs already alarmed.
	 */
	public synchronized Set<String> getADFilterTags()
	{
		return new LinkedHashSet<String>(adFilter);
	}
}

/*
 * Adaptor declared for Device targets. None of its handlers does any work: read logs the target
 * and operation at info level, and every handler, read included, returns null instead of a
 * response message.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.impl.rest.RESTAdaptorSupport;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.spec.device.Device;

import java.util.Map;

import net.ihg.util.log.ClassLog;

/**
 * Aliases REST Adaptor.
 */
public class AliasesRESTAdaptor extends RESTAdaptorSupport {

	private static final ClassLog log = ClassLog.getClassLog("AliasesRESTAdaptor");

	

	/**
	 * Device is the target type this adaptor reports to its support base.
	 */
	@Override
	public Class getTargetClass() {
		return Device.class;
	}
	


	@Override
	public RESTResponseMessage handleRead(Object target, String op,Object params, Map<String, Object> ctx)  throws Exception 
			{
				// The target is concatenated as a string, so a null target is logged as "null".
				log.info("target: "+ target +" op: "+op);	
				
				return null;
		}


	@Override
	public RESTResponseMessage handleUpdate(Object target, String op,Object params, Map<String, Object> ctx) throws Exception {
			
		return null;
	}

	@Override
	public RESTResponseMessage handleCreate(Object target, String op,Object params, Map<String, Object> ctx) throws Exception {
		return null;
	}

	
	@Override
	public RESTResponseMessage handleDelete(Object target, String op,Map<String, Object> ctx) throws Exception {
		return null;
	}

	
}

/*
 * Only reads do work. The action loses its leading segment, the next segment is looked up first as
 * an alias to a class name and then to a running instance, and the rest of the path goes to the
 * configured adaptor with that instance as its target. A failure at any lookup step produces
 * NO_RUNTIME_OBJECT_FOUND, and update, create and delete return null.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.RESTAdaptor;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;

import java.util.Map;

import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

/**
 * Reader service that resolves an alias to its running instance
 * and forwards read operations to the configured adaptor.
 *
 */
public class AliasesService  extends RESTServiceSupport {


	private static final ClassLog log = ClassLog.getClassLog("AliasesService");
	
	private RESTAdaptor adaptor;
	

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// The adaptor comes from the configuration key "adaptor", and read dereferences it, so
		// onInit must run before any request.
		adaptor = (RESTAdaptor) ch.getObject("adaptor");
		
	}


	@Override
	public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx) {
		
		if(log.isDebugEnabled())
			log.debug("read() read operation");
		
		// The first path segment after the service is the alias name
		String action = StringUtil.truncateFirstPart(request.getAction(), "/");
		
        String aliasesname = StringUtil.getFirstPart(action, "/");
		
		if(ObjectHelper.isVoid(aliasesname)){
			// This branch is taken for a void alias, so the message ends with that void value.
			return new RESTErrorMessage(action, RESTErrorMessage.Error.NO_RUNTIME_OBJECT_FOUND,"Unable to find runtime object for request: "+aliasesname);
			
		}
			
		
		
		
		// Alias-to-class lookup; a void class name means the alias is not known.
		String classname = ClassFactoryUtil.getClassname(aliasesname);
		if(ObjectHelper.isVoid(classname))
			return new RESTErrorMessage(action, RESTErrorMessage.Error.NO_RUNTIME_OBJECT_FOUND,"Unable to find valid object for request: "+aliasesname);
		
		
		// A null result means no running instance of that class exists, and the error reports the
		// class name rather than the alias.
		Object target = ClassFactoryUtil.getRunningInstance(classname);
		
		
		if(target==null)
			return new RESTErrorMessage(action, RESTErrorMessage.Error.NO_RUNTIME_OBJECT_FOUND,"Unable to find runtime object for request: "+classname);
		
		
		// The alias segment is dropped so that the adaptor sees only the remaining operation path.
		action = StringUtil.truncateFirstPart(action, "/");
		
		
		try {
			// params is passed as null; the adaptor gets only the resolved instance, the remaining
			// path and the request context.
			return adaptor.handleRead(target, action, null, ctx);
		} catch (Exception e) {
			// Any exception from the adaptor becomes INTERNAL_ERROR. Only its message is logged at
			// error level, and the stack trace is logged only when debug is enabled.
			log.error("Error handling REST request. Error message: " + e.getMessage());
			if(log.isDebugEnabled())
				log.debug("", e);
			
			return new RESTErrorMessage(action, RESTErrorMessage.Error.INTERNAL_ERROR,"Error executing operation in aliases runtime object.");
		}
		
	}

	@Override
	public RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx) {
	
		return null;
	}

	
	@Override
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx)  {
		return null;
	}

	
	@Override
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) {
		return null;
	}

	
	
	
	
}

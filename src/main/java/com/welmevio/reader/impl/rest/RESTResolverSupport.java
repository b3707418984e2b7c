/*
 * Base for resolvers that hand out one REST service: subclasses supply it through getService(),
 * and resolve() wraps it together with the caller's context.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.rest.RESTService;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public abstract class RESTResolverSupport extends InitializableBase implements ObjectResolver
{
	private static final ClassLog log = ClassLog.getClassLog("DeviceResolver");
	
	
	public RESTResolverSupport()
	{
		
	}
	
	
	@Override
	public void onInit()
	{
		super.onInit();
		getConfigurationHelper();
		
	}

	public abstract RESTService getService() ;
	
	public ObjectResolved resolve(final String context)
	{	
		// getService() is called once per resolve. The wrapper keeps that instance and the
		// original context, and reports no relative context.
		final RESTService s = getService() ;
		return new ObjectResolved() {
			public String getOriginalContext() {
				return context;
			}
			public Object getObject() {
				return s;
			}
			public String getRelativeContext() {
				return null;
			}
		} ;
	}
	

}

/*
 * Resolves every context string to the same AdvanNetConfService, which is created once when the
 * resolver is constructed. The resolved object echoes the context it was given and reports no
 * relative context, so the whole path stays with the service.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.agent.impl.rest.AdvanNetConfService;
import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.rest.RESTService;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class AdvanNetConfResolver extends InitializableBase implements ObjectResolver{

	private static final ClassLog log = ClassLog.getClassLog("[REST]");

	private final RESTService service = new AdvanNetConfService();
	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}
	
	@Override
	public ObjectResolved resolve(final String context) {
		// The ObjectResolved is built inside an AgentContextExecute run, and the cast assumes
		// start() returns what run produced.
		return (ObjectResolved) new AgentContextExecute() {
			@Override
			protected Object run(Object param) {
				return new ObjectResolved() {
					
					@Override
					public String getOriginalContext() {
						return context;
					}
					
					@Override
					public Object getObject() {
						return service;
					}
					
					@Override
					public String getRelativeContext() {
						// A null relative context means no remainder of the path is passed on to
						// the service.
						return null;
					}
				}; 
			}
		}.start();
	}

}

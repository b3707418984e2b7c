/*
 * Maps any context to a single AdvanNetSystemService: resolve wraps, inside an
 * AgentContextExecute, an ObjectResolved that returns the given context unchanged, this resolver's
 * one service instance, and no relative context.
 */
package com.welmevio.agent.impl.rest;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.rest.RESTService;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class AdvanNetSystemResolver extends InitializableBase implements ObjectResolver {
	private static final ClassLog log = ClassLog.getClassLog("[REST]");
	
	/**
	 * Created once per resolver, so every resolved context shares this instance.
	 */
	private final RESTService service = new AdvanNetSystemService(); 
	
	@Override
	public void onInit() {
		super.onInit();
		// The return value is discarded; only the call is made after the base initialisation.
		getConfigurationHelper();
	}
	
	@Override
	public ObjectResolved resolve(final String context) {
		return ((ObjectResolved)new AgentContextExecute() {
			protected Object run(Object param) {
				return new ObjectResolved() {
					public String getOriginalContext() {
						return context;
					}

					public Object getObject() {
						return service;
					}

					public String getRelativeContext() {
						return null;
					}
				};
			}
		}.start());
	}
}

package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTAdaptor;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

/**
 * Base of the adaptors: "debug" and the "slave" adaptor that handles what this one does not.
 */
public abstract class RESTAdaptorSupport extends InitializableBase implements RESTAdaptor {

	protected boolean debug;

	protected RESTAdaptor slave;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBoolean("debug", false);
		slave = (RESTAdaptor) ch.getObject("slave");
	}

	public Class getTargetClass() {
		return Object.class;
	}
}

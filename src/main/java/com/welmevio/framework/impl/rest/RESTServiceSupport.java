/*
 * Base for REST services: it reads the "debug" flag on init and gives default create and delete
 * handlers that return null. Subclasses implement the remaining RESTService operations.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;

import java.util.Map;

import net.ihg.util.InitializableBase;

public abstract class RESTServiceSupport extends InitializableBase implements RESTService {

	protected boolean debug;

	@Override
	public void onInit() {
		super.onInit();
		// The flag is false when the setting is absent.
		debug = getConfigurationHelper().getBoolean("debug", false);
	}

	/** A service without creates answers nothing. */
	@Override
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return null;
	}

	/** A service without deletes answers nothing. */
	@Override
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return null;
	}
}

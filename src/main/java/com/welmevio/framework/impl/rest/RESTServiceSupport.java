package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTService;

import net.ihg.util.InitializableBase;

public abstract class RESTServiceSupport extends InitializableBase implements RESTService {

	protected boolean debug;

	@Override
	public void onInit() {
		super.onInit();
		debug = getConfigurationHelper().getBoolean("debug", false);
	}
}

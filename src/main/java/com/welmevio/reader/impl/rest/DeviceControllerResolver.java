/*
 * Device resolver whose getService returns its own DeviceManagementService, a separate instance
 * from the one the base class uses for void addresses.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.spec.rest.RESTService;

public class DeviceControllerResolver extends DeviceResolverSupport {	
	
	private DeviceManagementService mgtService = new DeviceManagementService();
	
	@Override
	public RESTService getService() {
		return mgtService;
	}
	
}

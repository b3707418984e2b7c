/*
 * Resolver whose REST service is the object configured under the key "service". It is loaded in
 * onInit, and until then getService returns null.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.spec.rest.RESTService;

import net.ihg.util.ConfigurationHelper;

public class NetworkResolver extends RESTResolverSupport{

		
		RESTService service;

		@Override
		public void onInit() {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			service = (RESTService) ch.getObject("service");
		}
		
		@Override
		public RESTService getService() {
			return service;
		}

	}

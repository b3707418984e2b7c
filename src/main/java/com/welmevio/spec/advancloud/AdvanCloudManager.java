package com.welmevio.spec.advancloud;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ConfigurationHelper;

public class AdvanCloudManager {

	private static final AdvanCloudManager global = new AdvanCloudManager();

	public static AdvanCloudManager getGlobal() {
		return global;
	}

	/**
	 * The service that the setting advancloud.scloud names, when it is an SCloud instance; else null.
	 */
	public SCloudInstance getSCloudInstance() {
		Object s = ServiceManager.getGlobal().getService(ConfigurationHelper.getGlobal().getString("advancloud.scloud", ""));
		return (s instanceof SCloudInstance) ? (SCloudInstance) s : null;
	}
}

// Stand-in for the net.ihg utility library (not served by any registry): base of objects configured by a ConfigurationHelper.
package net.ihg.util;

public class InitializableBase {
	private ConfigurationHelper configurationHelper;

	/** Stores the helper, then calls onInit(). */
	public void init(ConfigurationHelper ch) {
		this.configurationHelper = ch;
		onInit();
	}

	public void onInit() {
	}

	/** The helper given to init(), or the global helper (prefix "") if init() was never called. */
	public ConfigurationHelper getConfigurationHelper() {
		return configurationHelper != null ? configurationHelper : ConfigurationHelper.getGlobal();
	}
}

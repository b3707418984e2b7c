// Stand-in for the net.ihg utility library (not served by any registry): base of the services run by ServiceManager.
package net.ihg.impl.services;

import net.ihg.util.InitializableBase;

/** onInit reads "enabled" (default true), "debug" and "verbose" (default false) from the service's settings. */
public abstract class AbstractService extends InitializableBase {
	protected boolean enabled = true;
	/** Set by the boot task of a service on the scheduler thread, too. */
	protected volatile boolean running;
	protected boolean debug;
	protected boolean verbose;
	private String serviceName;

	@Override
	public void onInit() {
		super.onInit();
		enabled = getConfigurationHelper().getBoolean("enabled", true);
		debug = getConfigurationHelper().getBoolean("debug", false);
		verbose = getConfigurationHelper().getBoolean("verbose", false);
	}

	/** The name set by ServiceManager, else the simple class name. */
	public String getServiceName() {
		return serviceName != null ? serviceName : getClass().getSimpleName();
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isDisabled() {
		return !enabled;
	}

	public boolean isRunning() {
		return running;
	}

	public abstract void start();

	public abstract void stop();
}

// Stand-in for the net.ihg utility library (not served by any registry): creates, starts and stops the configured services.
package net.ihg.framework.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

/**
 * Settings: services=A,B,... (in start order) and, for each, service.<Name>=<class or alias>;
 * the service's own settings are under service.<Name>. (e.g. service.A.enabled=false).
 */
public class ServiceManager {
	private static final ClassLog log = ClassLog.getClassLog("ServiceManager");
	private static final ServiceManager global = new ServiceManager();

	private final Map<String, Object> services = Collections.synchronizedMap(new LinkedHashMap<>());

	public static ServiceManager getGlobal() {
		return global;
	}

	/** Creates, names, initializes and registers (also as a running instance) each listed service. */
	public void init(ConfigurationHelper global) {
		for (String name : StringUtil.toList(global.getString("services"), ",")) {
			String key = "service." + name;
			Object s = ClassFactoryManager.getGlobal().getInstance(global.getString(key, ""));
			if (s == null) {
				log.error("Service [" + name + "] cannot be created from " + key + "=" + global.getString(key));
				continue;
			}
			if (s instanceof AbstractService) ((AbstractService) s).setServiceName(name);
			if (s instanceof InitializableBase) ((InitializableBase) s).init(global.getSubHelper(key));
			services.put(name, s);
			ClassFactoryUtil.registerRunningInstance(name, s);
		}
	}

	/** Starts the enabled services in order; a failing start is logged and the rest still start. */
	public void startAll() {
		run(list(), true);
	}

	/** Stops the services in reverse order. */
	public void stopAll() {
		List<Object> l = list();
		Collections.reverse(l);
		run(l, false);
	}

	private void run(List<Object> l, boolean start) {
		for (Object o : l) {
			if (!(o instanceof AbstractService)) continue;
			AbstractService s = (AbstractService) o;
			try {
				if (!start) s.stop();
				else if (!s.isDisabled()) s.start();
			} catch (RuntimeException e) {
				log.error("Service [" + s.getServiceName() + "] failed to " + (start ? "start: " : "stop: ") + e.getMessage(), e);
			}
		}
	}

	public Object getService(String name) {
		return services.get(name);
	}

	public Collection<String> getServiceNames() {
		synchronized (services) {
			return new ArrayList<>(services.keySet());
		}
	}

	private List<Object> list() {
		synchronized (services) {
			return new ArrayList<>(services.values());
		}
	}
}

/*
 * Boots the agent process: main loads the settings file named by the first argument when one is
 * given, start() runs the startup, and a shutdown hook then calls stop(). start() has a fixed
 * order: it initialises the global services from the global settings, publishes the agent status
 * as the shared context and logs a start entry to its feed, creates the devices and the
 * controller, and registers the configured REST contexts on the HTTP connector. Only after all
 * that does it start the services.
 */
package com.welmevio.agent;

import com.welmevio.agent.context.AgentContextUtil;
import com.welmevio.agent.util.AgentStatus;
import com.welmevio.agent.util.AgentUtil;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.RESTManager;
import com.welmevio.framework.spec.rest.RESTProtocol;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.util.DeviceUtil;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;

/**
 * Starts the agent: loads the settings (the first argument names a file read over the classpath
 * settings), creates the services, the agent context and the REST contexts, then starts the
 * services.
 */
public class AdvanNetMain {

	public static void main(String[] args) {
		if (args.length > 0) {
			ConfigurationHelper.load(args[0]);
		}
		start();
		// The hook is only registered after start() returns, so a startup that throws leaves no
		// hook behind.
		Runtime.getRuntime().addShutdownHook(new Thread(AdvanNetMain::stop));
	}

	public static void start() {
		ConfigurationHelper global = ConfigurationHelper.getGlobal();

		ServiceManager.getGlobal().init(global);

		AgentStatus status = AgentUtil.getStatus();
		AgentContextUtil.setContext(status);
		status.getSyndicate().addEntry("AdvanNet started", "AdvanNet " + status.getID() + " " + status.getVersion() + " started.");

		DeviceUtil.createDevices();
		ControllerManager.getDeviceInstance();

		RESTConnector conn = RESTManager.getGlobal().getManagement().getConnector(RESTProtocol.HTTP);
		ConfigurationHelper contexts = new ConfigurationHelper("rest.context.");
		// Each comma-separated name in "rest.contexts" is looked up under the prefix
		// "rest.context.", e.g. the name "api" reads the object setting "rest.context.api".
		for (String name : StringUtil.toList(global.getString("rest.contexts"), ",")) {
			conn.addContext(name, (ObjectResolver) contexts.getObject(name));
		}

		ServiceManager.getGlobal().startAll();
	}

	public static void stop() {
		ServiceManager.getGlobal().stopAll();
	}
}

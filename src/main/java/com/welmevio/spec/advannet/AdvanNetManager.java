package com.welmevio.spec.advannet;

import com.welmevio.agent.util.AgentStatus;
import com.welmevio.agent.util.AgentUtil;
import com.welmevio.spec.conf.ConfManagement;
import com.welmevio.spec.conf.ConfRuntime;
import com.welmevio.spec.event.EventManagement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ihg.framework.kernel.User;
import net.ihg.util.ConfigurationHelper;

/**
 * The agent's managers, one global instance made on first use.
 */
public class AdvanNetManager {

	private static AdvanNetManager global;

	private final ConfManagement confManagement = new ConfManagement();

	private final ConfRuntime confRuntime = new ConfRuntime(confManagement);

	private final EventManagement eventManagement = new EventManagement();

	private final Map<String, Configurator> configurators = new ConcurrentHashMap<>();

	public static synchronized AdvanNetManager getGlobal() {
		if (global == null) {
			global = new AdvanNetManager();
		}
		return global;
	}

	public ConfManagement getConfManagement() {
		return confManagement;
	}

	public ConfRuntime getConfRuntime() {
		return confRuntime;
	}

	/**
	 * The configurator of the ID, made on first use.
	 */
	public Configurator getConfigurator(String id) {
		return configurators.computeIfAbsent(id, k -> new Configurator());
	}

	/**
	 * The user management: the manager itself.
	 */
	public AdvanNetManager getUserManagement() {
		return this;
	}

	/**
	 * The user whose password is the setting users.<username>.password; null if none or another.
	 */
	public User getUserForUsernamePassword(String username, String password) {
		String pw = ConfigurationHelper.getGlobal().getString("users." + username + ".password");
		return (pw != null && pw.equals(password)) ? new User(username, password) : null;
	}

	/**
	 * The same status object as AgentUtil.getStatus().
	 */
	public AgentStatus getAdvanNetStatus() {
		return AgentUtil.getStatus();
	}

	public EventManagement getEventManagement() {
		return eventManagement;
	}
}

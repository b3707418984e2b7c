package com.welmevio.os;

import java.util.ArrayList;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

/**
 * Runs the appliance's OS commands that the settings name: os.command.<ID>=<program and arguments>
 * (split at blanks, run without a shell); os.task.<ID>=<command IDs, comma separated>.
 */
public class OSManager {

	private static final ClassLog log = ClassLog.getClassLog("[OS]");

	private static final OSManager global = new OSManager();

	private final ConfigurationHelper ch = new ConfigurationHelper("os.");

	public static OSManager getGlobal() {
		return global;
	}

	/**
	 * The management side of the manager: the manager itself.
	 */
	public OSManager getOSManagement() {
		return this;
	}

	public String executeCommand(String commandID) throws Exception {
		return executeCommand(commandID, null);
	}

	/**
	 * Runs the command of the ID with the blank-separated params appended; answers its output.
	 */
	public String executeCommand(String commandID, String params) throws Exception {
		String command = ch.getString("command." + commandID);
		if (ObjectHelper.isVoid(command)) throw new IllegalArgumentException("Unknown OS command ID: " + commandID);
		List<String> l = new ArrayList<String>(StringUtil.toList(command, " "));
		l.addAll(StringUtil.toList(params, " "));
		log.info("Executing OS command [" + commandID + "]: " + l);
		return OSUtil.runOSCommandX(l.toArray(new String[l.size()]));
	}

	/**
	 * Runs the commands of the task in order.
	 */
	public void executeTasks(String taskID) throws Exception {
		for (String commandID : StringUtil.toList(ch.getString("task." + taskID), ",")) {
			log.info(executeCommand(commandID));
		}
	}

	public void reboot() {
		try {
			log.info(executeCommand("Reboot"));
		} catch (Exception e) {
			log.error("Reboot failed: " + e.getMessage(), e);
		}
	}
}

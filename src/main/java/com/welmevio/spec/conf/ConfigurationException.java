/*
 * Checked exception with a message only; ActuatorConf.verify throws it for rejected actions.
 */
package com.welmevio.spec.conf;

public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}

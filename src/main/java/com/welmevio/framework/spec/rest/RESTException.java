/*
 * Checked exception declared by the connector's handle method.
 */
package com.welmevio.framework.spec.rest;

public class RESTException extends Exception {

	private static final long serialVersionUID = 1L;
}

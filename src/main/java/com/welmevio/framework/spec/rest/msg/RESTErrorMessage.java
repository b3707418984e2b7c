/*
 * Error answer rendered as an "error" element with action, code and message children; getStatus
 * reports the error code instead of OK.
 */
package com.welmevio.framework.spec.rest.msg;

import java.util.LinkedHashMap;
import java.util.Map;

public class RESTErrorMessage extends RESTResponseMessage {

	public enum Error {
		COMMUNICATIONS_ERROR, CONFIGURATION_ERROR, INTERNAL_ERROR, INVALID_PARAMS, INVALID_REQUEST,
		INVALID_TARGET, INVALID_USER, NO_CONF_OBJECT_FOUND, NO_OBJECT_FOUND, NO_RUNTIME_OBJECT_FOUND,
		NO_SPECIFIABLE_OBJECT, OPERATION_NOT_EXECUTED, OP_ERROR, UNKNOWN_DEVICE, UNKNOWN_OPERATION
	}

	private final String action;

	private final Error error;

	private final String message;

	public RESTErrorMessage(String action, Error error) {
		// Without a message, the code's name serves as the message, e.g. INVALID_PARAMS.
		this(action, error, error.name());
	}

	public RESTErrorMessage(String action, Error error, String message) {
		this.action = action;
		this.error = error;
		this.message = message;
	}

	public RESTErrorMessage(String action, Error error, Throwable cause) {
		// A cause whose message is null yields the text "null"; a null cause throws
		// NullPointerException.
		this(action, error, String.valueOf(cause.getMessage()));
	}

	/**
	 * The cause is not sent to the caller.
	 */
	public RESTErrorMessage(String action, Error error, String message, Throwable cause) {
		this(action, error, message);
	}

	public String getStatus() {
		return error.name();
	}

	public String getXMLName() {
		return "error";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// A null action or message is rendered as empty text. The map keeps insertion order:
		// action, code, message.
		map.put("action", action == null ? "" : action);
		map.put("code", error.name());
		map.put("message", message == null ? "" : message);
		return map;
	}
}

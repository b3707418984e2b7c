package com.welmevio.framework.spec.rest.msg;

/**
 * The agent's status as the XML document.
 */
public class RESTStatusResponseMessage extends RESTRawResponseMessage {

	public RESTStatusResponseMessage(Object status) {
		super(status);
	}
}

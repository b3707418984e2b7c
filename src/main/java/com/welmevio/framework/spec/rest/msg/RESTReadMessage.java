/*
 * Request message for READ operations; adds nothing to its parent.
 */
package com.welmevio.framework.spec.rest.msg;

public class RESTReadMessage extends RESTRequestMessage {

	public RESTReadMessage(String action, String queryString, String body) {
		super(action, queryString, body);
	}
}

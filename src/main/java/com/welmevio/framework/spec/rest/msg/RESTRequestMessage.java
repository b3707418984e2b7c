package com.welmevio.framework.spec.rest.msg;

/**
 * A request: the path without its leading "/" as the action, the query string and the body.
 */
public class RESTRequestMessage implements QueryStringMessage {

	private final String action;

	private final String queryString;

	private final String body;

	public RESTRequestMessage(String action, String queryString, String body) {
		this.action = action;
		this.queryString = queryString;
		this.body = body;
	}

	public String getAction() {
		return action;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getBody() {
		return body;
	}
}

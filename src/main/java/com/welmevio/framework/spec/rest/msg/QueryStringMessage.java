/*
 * Interface for messages that expose the request's query string.
 */
package com.welmevio.framework.spec.rest.msg;

public interface QueryStringMessage {

	String getQueryString();
}

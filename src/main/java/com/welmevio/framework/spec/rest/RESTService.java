/*
 * Contract of an object the connector dispatches to: one method per Operation, each taking the
 * request message and the shared context map and answering a response message.
 */
package com.welmevio.framework.spec.rest;

import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;

import java.util.Map;

public interface RESTService {

	enum Operation {
		READ, CREATE, UPDATE, DELETE
	}

	RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx) throws Exception;

	RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx) throws Exception;

	RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) throws Exception;

	RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) throws Exception;
}

/*
 * Interface for an object that carries out read, update, create and delete on a target of one
 * class, each answering a response message.
 */
package com.welmevio.framework.spec.rest;

import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;

import java.util.Map;

/**
 * Carries out a REST operation on a target object.
 */
public interface RESTAdaptor {

	Class getTargetClass();

	RESTResponseMessage handleRead(Object target, String op, Object params, Map<String, Object> ctx) throws Exception;

	RESTResponseMessage handleUpdate(Object target, String op, Object params, Map<String, Object> ctx) throws Exception;

	RESTResponseMessage handleCreate(Object target, String op, Object params, Map<String, Object> ctx) throws Exception;

	/**
	 * Delete takes no parameters, unlike the other three operations.
	 */
	RESTResponseMessage handleDelete(Object target, String op, Map<String, Object> ctx) throws Exception;
}

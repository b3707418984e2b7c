/*
 * Serves one resolved address. The resolver sets its adaptor, address and device set, and read and
 * update then forward to the adaptor, using the "LAST_PART" context entry as the operation. An
 * address that is neither a special name nor a known device ID gets UNKNOWN_DEVICE. IOException
 * maps to COMMUNICATIONS_ERROR and DeviceException to INTERNAL_ERROR, while other exceptions
 * propagate. Create and delete return null.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.RESTAdaptor;
import com.welmevio.framework.spec.rest.msg.QueryStringMessage;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.log.ClassLog;

public class DeviceService  extends RESTServiceSupport {
	
	 private static final ClassLog log = ClassLog.getClassLog("[REST_DEVICE]");
	

	/**
	 * Replaced by the resolver on every resolve; for an unknown address it holds a single null.
	 */
	private Set<Device> devices;
	private RESTAdaptor adaptor;
	
	private String address;

	@Override
	public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx)
			throws Exception {

		// The operation path comes from the request context, and both read and update rely on the
		// caller storing it under "LAST_PART".
		String lastPart = (String) ctx.get("LAST_PART");

		if (debug && log.isDebugEnabled()) {
			log.debug("read() read operation: " + address);
		}
		
		// The query string is only logged and does not change what is read.
		if (request instanceof QueryStringMessage) {
			QueryStringMessage qsm = (QueryStringMessage) request;
			if (debug && log.isDebugEnabled()) {
				log.debug("read() queryString: " + qsm.getQueryString());
			}
		}

		// The device-ID check is skipped for "all" and "jsonMinDevices", so those two addresses
		// always reach the adaptor.
		if (!DeviceResolverSupport.ALL_DEVICES.equals(address) 
				&& !DeviceResolverSupport.JSON_MIN_DEVICES.equals(address) 				
				&& DeviceManager.getGlobal().getManagement().getDeviceForID(address) == null) {
			return new RESTErrorMessage(lastPart, RESTErrorMessage.Error.UNKNOWN_DEVICE);
		} 
		else {
			try {
				// For jsonMinDevices the target is null and the operation is forced to the
				// constant name, so LAST_PART is ignored.
				if (DeviceResolverSupport.JSON_MIN_DEVICES.equals(address)) {
					return adaptor.handleRead(null, DeviceResolverSupport.JSON_MIN_DEVICES, null, ctx);
				}
				else if (DeviceResolverSupport.ALL_DEVICES.equals(address)) {
					// For "all" the target passed is null rather than the device set the resolver
					// collected.
					return adaptor.handleRead(null, lastPart, null, ctx);
				}
				else {
					// Single-device case: the set holds the one device found for this address.
					return adaptor.handleRead(devices, lastPart, null, ctx);
				}
			} 
			catch (IOException e) {
				log.error("read() IOException: " + e.getMessage());
				if (log.isDebugEnabled())
					log.debug("", e);
				// Read errors keep the exception as the cause, while update's error messages carry
				// only its message text.
				return new RESTErrorMessage(lastPart, RESTErrorMessage.Error.COMMUNICATIONS_ERROR, e
						.getMessage(), e);
			} catch (DeviceException e) {
				log.error("read() DeviceException: " + e.getMessage(), e);
				return new RESTErrorMessage(lastPart, RESTErrorMessage.Error.INTERNAL_ERROR, e
						.getMessage(), e);
			}
		}
	}
	
	@Override
	public RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {

		if (debug && log.isDebugEnabled()) {
			log.debug("read() read operation: " + address);
		}

		String lastPart = (String) ctx.get("LAST_PART");

		// Unlike read, update has no jsonMinDevices exemption, so that address is rejected unless
		// it is a device ID. For "all" the device set itself is passed as the target.
		if (!DeviceResolverSupport.ALL_DEVICES.equals(address)
				&& DeviceManager.getGlobal().getManagement().getDeviceForID(address) == null) {
			return new RESTErrorMessage(lastPart, RESTErrorMessage.Error.UNKNOWN_DEVICE);
		} else {
			try {
				// The request is wrapped as the only element of a params list.
				List<Object> params = new ArrayList<Object>();
				params.add(request);
				return adaptor.handleUpdate(devices, lastPart, params, ctx);
			} catch (IOException e) {
				log.error("read() error: " + e.getMessage());
				if (log.isDebugEnabled())
					log.debug("", e);
				return new RESTErrorMessage(lastPart, RESTErrorMessage.Error.COMMUNICATIONS_ERROR, e
						.getMessage());
			} catch (DeviceException e) {
				log.error("read() error: " + e.getMessage());
				if (log.isDebugEnabled())
					log.debug("", e);
				return new RESTErrorMessage(lastPart, RESTErrorMessage.Error.INTERNAL_ERROR, e
						.getMessage());
			}
		}

	}

	@Override
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return null;
	}

	@Override
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return null;
	}

	public void setDevices(Set<Device> devices) {
		this.devices = devices;
	}
	
	public void setAdaptor(RESTAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}

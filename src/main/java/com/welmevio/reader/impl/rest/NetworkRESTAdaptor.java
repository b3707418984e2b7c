/*
 * Only update does any work, and only for the op "changeip". The map under "request" is turned
 * into typed old and new addresses, a MAC, a type and a version. The discovered device at the old
 * address is then looked up and changed with discovery paused. A false result becomes
 * OPERATION_NOT_EXECUTED and success an OK message, any other op gets INVALID_REQUEST, and read,
 * create and delete return null.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.impl.rest.RESTAdaptorSupport;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTOKResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.util.RESTUtil;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.NetworkDeviceUtil;
import com.welmevio.util.net.NetworkUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.EnumUtil;
import net.ihg.util.log.ClassLog;

/**
 * Network REST Adaptor.
 * Handles the changeip update operation, changing the ip of a discovered network device.
 * 
 */
public class NetworkRESTAdaptor extends RESTAdaptorSupport {

	private static final ClassLog log = ClassLog.getClassLog("NetworkRESTAdaptor");
	

	@Override
	public Class getTargetClass() {
		// Declares Object as the target class; handleUpdate never reads its target.
		return Object.class;
	}
	

	@Override
	public RESTResponseMessage handleRead(Object target, String op,Object params, Map<String, Object> ctx) throws Exception {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public RESTResponseMessage handleUpdate(Object target, String op,Object params, Map<String, Object> ctx) throws Exception {
			
		// RESTUtil.getParams unwraps the raw params, and only a Map result is accepted for
		// changeip.
		Object newParams = RESTUtil.getParams(params);
		if("changeip".equals(op)){
			if(!(newParams instanceof Map)){
				return new RESTErrorMessage(op,RESTErrorMessage.Error.INVALID_REQUEST,"Request is invalid for the "+op+" operation.");
			}
			else{
				// The nested map under "request" must hold old-ip, ip, mac, type and version. A
				// missing map or a failed conversion throws here, before discovery is paused, and
				// the exception leaves the method instead of becoming an error message.
				newParams =  ((Map<String, String>) newParams).get("request");
				Map<String,Object> realParams = new HashMap<String,Object>();
				
				// The old address is kept in its own variable because it is also used to find the
				// device.
				InetAddress oldAddress = InetAddress.getByAddress(NetworkUtil.addressFromString((String) ((Map) newParams).get("old-ip")));
				realParams.put("OLD_ADDRESS",  oldAddress);
				realParams.put("NEW_ADDRESS",  InetAddress.getByAddress(NetworkUtil.addressFromString((String) ((Map) newParams).get("ip"))));
				realParams.put("MAC_ADDRESS",  NetworkUtil.macFromFormattedString((String) ((Map) newParams).get("mac")));
				realParams.put("TYPE",  EnumUtil.getEnumForString(NetworkDevice.Type.class,(String) ((Map) newParams).get("type")));
				realParams.put("VERSION",  EnumUtil.getEnumForString(NetworkDevice.Version.class,(String) ((Map) newParams).get("version")));

				// Discovery is paused while the device ip is being changed
				DeviceManager.getGlobal().getDeviceDiscoverer().pause();
				// The try block starts only after the pause, so the finally block restarts
				// discovery after success, a false result or an exception.
				try{
					// The device is found by the textual form of the old address that
					// getHostAddress returns.
					NetworkDevice dev = DeviceManager.getGlobal().getDeviceDiscoverer().getNetworkDevice(oldAddress.getHostAddress());
					if(!NetworkDeviceUtil.changeIp(dev, realParams)){
						return new RESTErrorMessage(op,RESTErrorMessage.Error.OPERATION_NOT_EXECUTED,"Unable to change device IP. Is the device in the same subnet?");
					}
					else{
						return new RESTOKResponseMessage();
					}
				}catch(Exception e){
					log.error("Error changing ip: " + e.getMessage());
					if(log.isDebugEnabled())
						log.debug("", e);
					
					// The caught exception is passed into the INTERNAL_ERROR message.
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR,e);
				}
				
				finally{
					DeviceManager.getGlobal().getDeviceDiscoverer().restart();
				}
			}
		}
		else{
			// Any op other than "changeip", including null, is rejected here.
			return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST);
		}
	}
	

	@Override
	public RESTResponseMessage handleCreate(Object target, String op,Object params, Map<String, Object> ctx) throws Exception {
		return null;
	}


	@Override
	public RESTResponseMessage handleDelete(Object target, String op,Map<String, Object> ctx) throws Exception {
		return null;
	}

}

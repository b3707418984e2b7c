/*
 * Read builds one list named "devices" from two sources: every managed device ID, rendered with
 * toNiceXML, followed by every candidate the global discoverer reports, rendered with toXML. The
 * request and context are not consulted, and update, create and delete return null.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.msg.RESTListResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.DeviceUtil;

import java.util.Iterator;
import java.util.Map;

import net.ihg.util.log.ClassLog;

public class DeviceManagementService extends RESTServiceSupport {

	private static final ClassLog log = ClassLog.getClassLog("[REST_DEVICE_MGM]");

	/**
	 * No-argument constructor, because resolvers create this service directly with new.
	 */
	public DeviceManagementService(){
		
	}
	
	@Override
	public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx) {

		// debug is inherited from RESTServiceSupport, and a message is logged only when both it
		// and the logger's debug level are on.
		if (debug && log.isDebugEnabled()) {
			log.debug("read() read operation");
		}

		RESTListResponseMessage msg = new RESTListResponseMessage("devices");
		
		DeviceManagement mgt = DeviceManager.getGlobal().getManagement();
		// Managed devices are fetched one ID at a time through the global DeviceManager's
		// management.
		Iterator<String> it = mgt.getDevicesIDs();
		while (it.hasNext()) {
			String id = it.next();
			msg.addItem(DeviceUtil.toNiceXML(mgt.getDeviceForID(id), false));
			
		}
		// Discovered candidates that are not yet managed devices
		Iterator<NetworkDevice> nds = DeviceManager.getGlobal().getDeviceDiscoverer().discoverCandidates();
		// Candidates are appended after the managed devices, so the list gives managed entries
		// first and then discovered ones.
		while (nds.hasNext()) {
			NetworkDevice candidate = nds.next();
			msg.addItem(DeviceUtil.toXML(candidate));
		}
		return msg;
	}

	@Override
	public RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx) {
		return null;
	}

	@Override
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) {
		return null;
	}

	@Override
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) {
		return null;
	}
	
}

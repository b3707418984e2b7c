/*
 * Maps a context path to a REST service: the first segment is the device address and the rest is
 * passed on as the relative context. A void address gives the management service, "all" gives a
 * DeviceService over every device, and any other address gives a DeviceService over the device
 * with that ID. DeviceService objects are cached per address, and their device set is replaced on
 * each resolve.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.rest.RESTAdaptor;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.util.DeviceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public abstract class DeviceResolverSupport extends InitializableBase implements
		ObjectResolver {

	private static final ClassLog log = ClassLog
			.getClassLog("DeviceResolver");

	public static final String ALL_DEVICES = "all";
	public static final String JSON_MIN_DEVICES = "jsonMinDevices";
	
	/**
	 * Cache keyed by address in a plain HashMap, so concurrent resolves for one address share and
	 * update the same DeviceService.
	 */
	private Map<String, DeviceService> services = new HashMap<String, DeviceService>();
	private DeviceManagementService mgtService = new DeviceManagementService();
	private RESTAdaptor deviceAdaptor;
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// The adaptor configured under "adaptor" is handed to every DeviceService created
		// afterwards, so onInit must run before resolve.
		deviceAdaptor = (RESTAdaptor) ch.getObject("adaptor");
		
	}
	public abstract RESTService getService();

	@Override
	public ObjectResolved resolve(final String context) {
		
	
		final String address = StringUtil.getFirstPart(context, "/");
		String lastPart = StringUtil.truncateFirstPart(context, "/");
		
		// If the remainder equals the address, as when the context is a single segment, there is
		// no relative context.
		if (lastPart != null && lastPart.equals(address))
			lastPart = null;
		// Final copy so that the anonymous ObjectResolved classes can capture it.
		final String eLastPart = lastPart;
		
		//Null address is to manage devices 
		if (ObjectHelper.isVoid(address)) {
			return new ObjectResolved() {
				
				@Override
				public String getOriginalContext() {
					return context;
				}
				
				@Override
				public Object getObject() {
					return mgtService;
				}
				
				@Override
				public String getRelativeContext() {
					return eLastPart;
				}
			};
		}
					
		
		Set<Device> devices = new HashSet<Device>();
		
		//All devices are specified as /all
		if (DeviceResolverSupport.ALL_DEVICES.equals(address)) {
			devices.addAll(DeviceUtil.getAllDevices());
		} 
		else {
			// An unknown ID puts null into the set.
			devices.add(DeviceManager.getGlobal().getManagement().getDeviceForID(address));
		}
		
		
		// One DeviceService is cached per address of a known device (or "all") and reused across
		// requests.
		DeviceService service = services.get(address);
		if(service==null){
			service = new DeviceService();
			service.setAdaptor(deviceAdaptor);
			service.setAddress(address);
			// A set containing null means the address matched no device. That service is still
			// returned but is not cached, so it is rebuilt on the next request.
			if (!devices.contains(null)) services.put(address, service);
		}
		// This runs for cached and new services alike, so a cached "all" service picks up the
		// current device list on each call.
		service.setDevices(devices);
		
		final DeviceService s = service;
		return new ObjectResolved() {

			@Override
			public String getOriginalContext() {
				return context;
			}

			@Override
			public Object getObject() {
				
				return s;
			}

			@Override
			public String getRelativeContext() {
				return eLastPart;
			}
		};
	}
}

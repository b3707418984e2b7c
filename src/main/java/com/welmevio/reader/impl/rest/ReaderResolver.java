/*
 * Maps a resolver context to a REST service. An empty first segment gets the shared management
 * service; any other segment is treated as a reader address, with "all" meaning every reader. One
 * ReaderService is cached per address and reused. Its reader set and local context are overwritten
 * on every resolve, so a cached service reflects the most recent resolve for that address.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.rest.RESTAdaptor;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.util.ReaderUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class ReaderResolver extends InitializableBase implements ObjectResolver
{
	private static final ClassLog log = ClassLog.getClassLog("ReaderResolver");

	private static final String ALL_DEVICES = "all";

	/**
	 * Cache keyed by the first context segment. Entries are added here and never removed.
	 */
	private Map<String, ReaderService> readers = new HashMap<String, ReaderService>();
	
	private ReaderManagementService mgtService = new ReaderManagementService() ;
	
	/**
	 * Loaded from the configuration key "adaptor" in onInit() and given to each new ReaderService,
	 * so resolve() must follow initialization.
	 */
	private RESTAdaptor deviceAdaptor;

	public ReaderResolver()
	{

	}

	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		deviceAdaptor = (RESTAdaptor) ch.getObject("adaptor");
	}

	public ObjectResolved resolve(final String context)
	{
		
		String address = StringUtil.getFirstPart(context, "/");
		String lastPart = StringUtil.truncateFirstPart(context, "/") ;
		// A remainder equal to the first segment counts as no remainder. ReaderService then lists
		// its readers instead of delegating to the adaptor.
		if (lastPart != null && lastPart.equals(address)) lastPart = null ;
		if (ObjectHelper.isVoid(address)) {
			return new ObjectResolved()
			{
				public String getOriginalContext()
				{
					return context;
				}
	
				public Object getObject()
				{
					return mgtService;
				}
	
				public String getRelativeContext()
				{
					return null;
				}
			};
		}
		
		Set<RFIDReader> devices = new HashSet<RFIDReader>();
		// For "all" the set holds every reader from ReaderUtil; otherwise it holds the one reader
		// found for the address.
		if (ALL_DEVICES.equals(address)) {
			devices.addAll(ReaderUtil.getAllReaders()) ; 
		} else {
			devices.add(ReaderManager.getGlobal().getManagement().getReaderForIP(address));
		}
		
		// The adaptor and address are fixed when the service is first created, and later calls
		// reuse that instance.
		ReaderService service = readers.get(address);
		if (service == null)
		{
			service = new ReaderService();
			service.setAdaptor(deviceAdaptor);
			service.setAddress(address) ;
			readers.put(address, service);
		}
		service.setDevices(devices);
		service.setLocalContext(lastPart) ;
		final ReaderService s = service;
		return new ObjectResolved()
		{
			public String getOriginalContext()
			{
				return context;
			}

			public Object getObject()
			{
				return s ;
			}

			public String getRelativeContext()
			{
				return null;
			}
		} ;
	}
}

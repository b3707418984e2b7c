/*
 * Serves read requests for a set of readers, which ReaderResolver configures through the setters
 * before each use. read() rejects an address that is neither "all" nor known to the reader
 * manager. With no local context it lists the readers as XML; otherwise it passes the readers and
 * the context to the adaptor. update, create and delete return null.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.RESTAdaptor;
import com.welmevio.framework.spec.rest.msg.QueryStringMessage;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage.Error;
import com.welmevio.framework.spec.rest.msg.RESTListResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.util.ReaderUtil;

import java.util.Map;
import java.util.Set;

import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;

public class ReaderService extends RESTServiceSupport
{
	private static final ClassLog log = ClassLog.getClassLog("[REST_READER]");
	
	/**
	 * Set by setDevices(). read() either iterates it or passes it whole to the adaptor.
	 */
	private Set<RFIDReader> readers ;
	/**
	 * Path remainder after the address. A void value means list the readers; anything else is
	 * passed to handleRead.
	 */
	private String lastPart ;
	private RESTAdaptor adaptor ;
	private String address ;
	
	public ReaderService()
	{
		
	}
	
	@Override
	public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx) throws Exception
	{
		if (debug && log.isDebugEnabled()) log.debug("read() read operation") ;
		if (request instanceof QueryStringMessage) {
			QueryStringMessage qsm = (QueryStringMessage)request ;
			if (debug && log.isDebugEnabled()) log.info("read() queryString: "+qsm.getQueryString()) ;
		}
		// The address is looked up again in the global manager at read time, so a reader that has
		// disappeared since resolve is reported as UNKNOWN_DEVICE.
		if (!"all".equals(address) && ReaderManager.getGlobal().getManagement().getReaderForIP(address) == null) {
			// Unknown device
			return new RESTErrorMessage(lastPart,Error.UNKNOWN_DEVICE) ;
		}
		// With no local context the response is only the reader list, one XML item per reader in
		// the set.
		if (ObjectHelper.isVoid(lastPart)) {
			RESTListResponseMessage msg = new RESTListResponseMessage("readers") ;
			msg.setTagName("readers") ;
			for (RFIDReader r : readers) msg.addItem(ReaderUtil.toXML(r)) ;
			return msg ;
		}
		// Otherwise the whole reader set and the local context go to the adaptor, with null for
		// the parameter argument.
		return adaptor.handleRead(readers,lastPart, null, ctx) ;
	}

	@Override
	public RESTResponseMessage update(RESTRequestMessage request,Map<String, Object> ctx)
	{
		return null ;
	}

	@Override
	public RESTResponseMessage create(RESTRequestMessage request,Map<String, Object> ctx)
	{
		return null ;
	}

	@Override
	public RESTResponseMessage delete(RESTRequestMessage request,Map<String, Object> ctx)
	{
		return null ;
	}

	public void setAdaptor(RESTAdaptor adaptor)
	{
		this.adaptor = adaptor;
	}
	
	public void setDevices(Set<RFIDReader> readers)
	{
		this.readers = readers ;
	}
	
	public void setLocalContext(String lastPart)
	{
		this.lastPart = lastPart ;
	}
	
	public void setAddress(String address) {
		this.address = address ;
	}
}

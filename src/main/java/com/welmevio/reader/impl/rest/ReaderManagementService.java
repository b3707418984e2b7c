/*
 * Lists every reader known to the global reader manager as XML items of a "readers" list. It
 * serves reads only: update, create and delete return null.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.msg.RESTListResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.spec.reader.RFIDReaderManagement;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.util.ReaderUtil;

import java.util.Iterator;
import java.util.Map;

import net.ihg.util.log.ClassLog;

public class ReaderManagementService extends RESTServiceSupport
{
	private static final ClassLog log = ClassLog.getClassLog("DeviceManagementService");
	
	@Override
	public RESTResponseMessage read(RESTReadMessage request, Map<String, Object> ctx)
	{
		log.info("read() read operation");
		
		RESTListResponseMessage msg = new RESTListResponseMessage("readers") ;
		msg.setTagName("readers");
		// Each IP from the management iterator is looked up again to get its reader, and
		// ReaderUtil.toXML turns that reader into one list item. With no readers the list is
		// empty.
		RFIDReaderManagement mgt = ReaderManager.getGlobal().getManagement() ;
		Iterator<String> it = mgt.getReadersIPs() ;
		while (it.hasNext()) {
			String id = it.next();
			msg.addItem(ReaderUtil.toXML(mgt.getReaderForIP(id))) ;
		}
		
		return msg;
	}

	@Override
	public RESTResponseMessage update(RESTRequestMessage request, Map<String, Object> ctx)
	{
		return null;
	}

	@Override
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx)
	{
		return null;
	}

	@Override
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx)
	{
		return null;
	}

	
}

/*
 * Answers REST requests about network status and forwards updates to a configured adaptor. read()
 * picks a check by the prefix of the action: internet access, cloud connection, or whether a named
 * host answers a ping. It turns the check's result into a simple response, and a failed check
 * becomes a fixed negative state rather than an error. update() hands the request to the adaptor
 * that onInit() loads from configuration, so it needs initialization first.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.RESTAdaptor;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage.Error;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTSimpleResponseMessage;
import com.welmevio.product.adcl.ADCLBusService;
import com.welmevio.util.AdvanCloudUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class NetworkService extends RESTServiceSupport
{
	private static final ClassLog log = ClassLog.getClassLog("NetworkService");
	
	/**
	 * Taken from the configuration key "adaptor" in onInit(). Only update() uses it, and it stays
	 * null until onInit() runs.
	 */
	private RESTAdaptor adaptor ;
	
	@Override
	public void onInit()
	{
		super.onInit();		
		ConfigurationHelper ch = getConfigurationHelper();
		adaptor = (RESTAdaptor)ch.getObject("adaptor") ;
	}
	
	public RESTResponseMessage read(RESTReadMessage request, final Map<String, Object> ctx) throws Exception
	{		
		// The dispatch runs as the run() body of an AgentContextExecute, and the object returned
		// by start() is cast to the response, so each branch below must return a
		// RESTResponseMessage.
		return (RESTResponseMessage) new AgentContextExecute() {
			
			@Override
			protected Object run(Object param)
			{
				final String action = StringUtil.truncateFirstPart(request.getAction(), "/") ;
				if (log.isDebugEnabled()) log.debug("read() read operation");
				// An action that is void after truncation is reported as no object found before
				// any prefix is tested.
				if (ObjectHelper.isVoid(action)) {
			 		return new RESTErrorMessage(action,Error.NO_RUNTIME_OBJECT_FOUND,
			 				"Unable to find system object for request: "+action) ;
			 	}
				// Actions are matched by prefix, so text after the keyword still selects this
				// check, and the order of the tests decides which branch wins.
				if (action.startsWith("haveInternet")) {
					try
					{
						return new RESTSimpleResponseMessage(action, "2.3.0", NetworkUtil.haveInternetAccess(800).toString());
					}
					catch(Exception ex)
					{
						// Log at most once a minute
						if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "haveInternet", 60000)) {
							
							// The throttle key joins the class name with the check name, so the
							// internet and cloud checks are rate-limited independently of each
							// other.
							log.error("", ex);
						}
						// A failed check is reported as InternetAccess.NO inside a normal simple
						// response instead of an error message.
						return new RESTSimpleResponseMessage(action, "2.3.0", NetworkUtil.InternetAccess.NO.toString());
					}
				}
				else if (action.startsWith("haveCloudConnection")) {
					try
					{
						return new RESTSimpleResponseMessage(action, "2.3.0", AdvanCloudUtil.isConnected().toString());
					}
					catch(Exception ex)
					{
						// Log at most once a minute
						if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "haveCloudConnection", 60000)) {
							
							log.error("", ex);
						}
						// A failure here maps to ConnectState.ERROR, matching the fallback of the
						// internet check.
						return new RESTSimpleResponseMessage(action, "2.3.0", ADCLBusService.ConnectState.ERROR.toString());
					}
				}
				else if (action.startsWith("isAlive")) {
					// The host to ping is the last '/'-separated part of the action. A void result
					// returns INVALID_REQUEST without pinging.
					String server = StringUtil.getLastPart(action, "/");
					if(ObjectHelper.isVoid(server)) {
						
						// No server specified
				 		return new RESTErrorMessage(action,Error.INVALID_REQUEST,
			 				 "IP or name not defined: "+action);
					}
					else {
						// The ping result is turned into response text by string concatenation.
						return new RESTSimpleResponseMessage(action, "2.3.0", ""+NetworkUtil.ping(server, 1000));
					}
				}
				else {
			 		// Unknown action
			 		return new RESTErrorMessage(action,Error.INTERNAL_ERROR,"Unknwon action: "+action) ;
			 	}
			}
		}.start() ;
	}
	
	@Override
	public RESTResponseMessage update(RESTRequestMessage request,final Map<String, Object> ctx)
	{
		RESTResponseMessage response = null ;
		log.info("request: "+request.getAction());
		// Unlike read(), this takes the last part of the path as the action.
		final String action = StringUtil.getLastPart(request.getAction(), "/");
		try {
			List<Object> params = new ArrayList<Object>() ;
			params.add(request) ;
			// The request travels as the single element of the parameter list, with null as the
			// first argument.
			response = adaptor.handleUpdate(null, action, params, ctx) ;
		}
		catch (IOException ex) {
			log.error("read() error: "+ex.getMessage()) ;
			if (log.isDebugEnabled()) log.debug("",ex);
			// IOException is caught before the general Exception so that communication failures
			// get COMMUNICATIONS_ERROR. Any other failure becomes INTERNAL_ERROR.
			response = new RESTErrorMessage(action,Error.COMMUNICATIONS_ERROR,ex.getMessage()) ;
		}
		catch (Exception ex) {
			log.error("read() error: "+ex.getMessage()) ;
			if (log.isDebugEnabled()) log.debug("",ex);
			response = new RESTErrorMessage(action,Error.INTERNAL_ERROR,ex.getMessage()) ;
		}
		return response ;
	}
	
}

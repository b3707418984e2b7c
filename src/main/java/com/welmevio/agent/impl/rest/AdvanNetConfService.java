/*
 * Serves the configuration REST endpoints: read answers queries, reset, save and export requests,
 * and update imports a system configuration or a certificate. Both methods do their work inside an
 * AgentContextExecute. They first answer ADVANNET_CONTEXT_NOT_FOUND when AgentContextUtil reports
 * no context, then choose a branch by matching the action against fixed names or prefixes. Each
 * branch goes through the global AdvanNetManager: its conf management stores, loads, resets and
 * looks up system modes, and its conf runtime holds the live SystemConfig that save and export
 * persist and import replaces.
 */
package com.welmevio.agent.impl.rest;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.agent.context.AgentContextUtil;
import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTOKResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTSimpleResponseMessage;
import com.welmevio.framework.util.RESTUtil;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.conf.SystemConfig;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.SSLCertUtil;
import com.welmevio.util.Specifiable;
import com.welmevio.util.SpecifiableUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.DateUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.VersionMismatchException;
import net.ihg.util.log.ClassLog;

public class AdvanNetConfService extends RESTServiceSupport {
	/**
	 * Shared by read and update, which log only at debug level here, except the error line in
	 * update's outer catch.
	 */
	private static final ClassLog log = ClassLog.getClassLog("[REST_SERVICE]");

	/**
	 * The response is built in run; the value returned by start() is cast back to
	 * RESTResponseMessage, so every branch must return a RESTResponseMessage.
	 */
	public RESTResponseMessage read(final RESTReadMessage request, final Map<String,Object> ctx)
	throws Exception {
		return (RESTResponseMessage) new AgentContextExecute() {
			protected Object run(Object param) {
				// The branches below match the value returned by truncateFirstPart, which can
				// still hold '/'-separated parts, as the prefix branches show; the untruncated
				// request.getAction() is used only by the systems branch.
				String action = StringUtil.truncateFirstPart(request.getAction(),"/");
                // The action is computed before this check so that even the missing-context error
                // carries the action name.
                if (! AgentContextUtil.hasContext()) return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"ADVANNET_CONTEXT_NOT_FOUND");
				if (log.isDebugEnabled()) log.debug("read() read operation");

				// An empty action cannot name any operation, so it is rejected before any prefix
				// test.
				if (ObjectHelper.isVoid(action)) {
					return new RESTErrorMessage(action,RESTErrorMessage.Error.NO_RUNTIME_OBJECT_FOUND,
							"Unable to find runtime object for request: "+action);
				} else if (action.startsWith("systems")) {
					// The action is turned into a call path on the conf management object, e.g.
					// "systems/a/b" becomes "getSystemModes/a/b" and then "getSystemModes.a.b".
					// The result is marshalled under the full original action; exceptions from
					// invokeCall are not caught here.
					action = StringUtil.replaceString(action,"systems","getSystemModes");
					action = StringUtil.replaceChar(action,'/','.');
					return RESTUtil.toXMLMarshallable(request.getAction(),ObjectHelper.invokeCall(AdvanNetManager.getGlobal().getConfManagement(),action,true,true));
				} else if ("useLogin".equals(action)) {
					// useLogin and useSearchIp return their boolean flag as the text "true" or
					// "false".
					return new RESTSimpleResponseMessage(action,"2.3.0",Boolean.toString(AdvanNetUtil.isGUILoginEnabled()));
				} else if ("useSearchIp".equals(action)) {
					return new RESTSimpleResponseMessage(action,"2.3.0",Boolean.toString(AdvanNetUtil.isGUISearchIpEnabled()));
				} else if (action.startsWith("guiParam")) {
					// guiParam and param differ only in the lookup used; the name is whatever
					// StringUtil.getLastPart returns for the action split on '/'.
					String paramName = StringUtil.getLastPart(action,"/");
					return new RESTSimpleResponseMessage(action,"2.3.0",AdvanNetUtil.getGUIParameter(paramName, ""));
				} else if (action.startsWith("param")) {
					String paramName = StringUtil.getLastPart(action,"/");
					return new RESTSimpleResponseMessage(action,"2.3.0",AdvanNetUtil.getParameter(paramName, ""));
				} else if ("reset".equals(action)) {
					// resetSystemConfig reports success as a boolean, which selects an OK reply or
					// an INTERNAL_ERROR.
					if (AdvanNetManager.getGlobal().getConfManagement().resetSystemConfig()) {
						return new RESTOKResponseMessage(action);
					} else {
						return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Unable to reset configuration.");
					}
				} else if (action.startsWith("systemModeByCode/")) {
					String code = StringUtil.getLastPart(action,"/");
					WelmevioCode kc = null;
					try {
						// A code that fails to parse is reported as INVALID_REQUEST, echoing the
						// raw code text, before any lookup is attempted.
						kc = CodeUtil.parseCode(code);
					} catch (WelmevioCodeException e) {
						return new RESTErrorMessage(action,RESTErrorMessage.Error.INVALID_REQUEST,"Invalid Welmevio Code "+code);
					}
					SystemMode systemMode = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(kc);
					// A code that parses but matches no system mode is a separate case,
					// NO_CONF_OBJECT_FOUND.
					if (systemMode == null) {
						return new RESTErrorMessage(action,RESTErrorMessage.Error.NO_CONF_OBJECT_FOUND,"Object ["+code+"] unknown.");
					} else {
						return new RESTSimpleResponseMessage(action,"2.3.0",systemMode);
					}
				} else if (action.startsWith("definitionByClass/")) {
					String classname = StringUtil.getLastPart(action,"/");
					// The class name comes from the request and is resolved through the global
					// ClassFactoryManager. No instance gives NO_OBJECT_FOUND, an instance that is
					// not Specifiable gives NO_SPECIFIABLE_OBJECT, and otherwise its
					// SpecifiableUtil.toXMap form is returned.
					Object obj = ClassFactoryManager.getGlobal().getInstance(classname);
					if (obj == null) {
						return new RESTErrorMessage(action,RESTErrorMessage.Error.NO_OBJECT_FOUND,"Classname["+classname+"] unknown.");
					} else if (! (obj instanceof Specifiable)) {
						return new RESTErrorMessage(action,RESTErrorMessage.Error.NO_SPECIFIABLE_OBJECT,"Classname["+classname+"] is not specifiable.");
					} else {
						Specifiable spec = (Specifiable) obj;
						return new RESTSimpleResponseMessage(action,"2.3.0",SpecifiableUtil.toXMap(spec));
					}
				} else if ("rawExport".equals(action)) {
					// plain XML export
					
					try {
						// The connector is optional. Without it the download headers are skipped,
						// but the export still runs.
						RESTConnector conn = (RESTConnector) ctx.get("CTX_CONNECTOR");

						// The file name is built as "AdvanNet", the short version string, "-",
						// today's date as yyyyMMdd, then ".xml". It is sent in a
						// Content-Disposition attachment header together with a force-download
						// content type.
						if (conn != null) {
							// Set the file name
							String filename = "AdvanNet"+AdvanNetUtil.getStatus().getVersion().toShortString()+"-"+DateUtil.toNiceDateString(new Date(),"yyyyMMdd")+".xml";

							// Set the content disposition header (file name)
							Map<String,String> headers = new HashMap<String,String>();
							headers.put("Content-Disposition", "attachment; filename=\""+filename+"\"");
							conn.getProtocol().put("HTTP_HEADER",headers);

							conn.getProtocol().put("HTTP_CONTENT_TYPE","application/force-download");
						}

						// The live runtime config is stored first and then loaded back, so the
						// export returns what was actually persisted rather than the in-memory
						// object.
						SystemConfig sc = AdvanNetManager.getGlobal().getConfRuntime().getRuntimeSystemConfig();
						AdvanNetManager.getGlobal().getConfManagement().storeSystemConfig(sc);
						sc = AdvanNetManager.getGlobal().getConfManagement().loadSystemConfig();
						// rawExport returns the config itself as a raw response, while export
						// wraps it in a simple response tagged with the action.
						return new RESTRawResponseMessage(sc);
					} catch (Exception e) {
						// Any failure in header setup, store or load ends as the same
						// INTERNAL_ERROR reply; the stack trace goes only to standard error.
						e.printStackTrace();
						return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Error exporting runtime configuration.");
					}
				} else if ("export".equals(action)) {
					// wrapped export
					
					try {
						// Follows the same steps as rawExport, differing only in the response type
						// returned at the end.
						RESTConnector conn = (RESTConnector) ctx.get("CTX_CONNECTOR");

						if (conn != null) {
							// Set the file name
							String filename = "AdvanNet"+AdvanNetUtil.getStatus().getVersion().toShortString()+"-"+DateUtil.toNiceDateString(new Date(),"yyyyMMdd")+".xml";

							// Set the content disposition header (file name)
							Map<String,String> headers = new HashMap<String,String>();
							headers.put("Content-Disposition", "attachment; filename=\""+filename+"\"");
							conn.getProtocol().put("HTTP_HEADER",headers);

							conn.getProtocol().put("HTTP_CONTENT_TYPE","application/force-download");
						}

						SystemConfig sc = AdvanNetManager.getGlobal().getConfRuntime().getRuntimeSystemConfig();
						AdvanNetManager.getGlobal().getConfManagement().storeSystemConfig(sc);
						sc = AdvanNetManager.getGlobal().getConfManagement().loadSystemConfig();
						return new RESTSimpleResponseMessage(action,"2.3.0",sc);
					} catch (Exception e) {
						e.printStackTrace();
						return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Error exporting runtime configuration.");
					}
				} else if ("save".equals(action)) {
					try {
						// save stores the live runtime config without reloading it, and replies
						// with a plain OK.
						SystemConfig sc = AdvanNetManager.getGlobal().getConfRuntime().getRuntimeSystemConfig();
						AdvanNetManager.getGlobal().getConfManagement().storeSystemConfig(sc);
						return new RESTOKResponseMessage(action);
					} catch (Exception e) {
						e.printStackTrace();
						return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Error persisting runtime configuration.");
					}
				} else {
					// Any other action ends here as INTERNAL_ERROR naming the operation, whereas
					// update uses UNKNOWN_OPERATION for the same case.
					return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Error executing operation["+action+"] in configuration runtime.");
				}
			}
		}.start();
	}

	/**
	 * Unlike read, any exception thrown inside the branches is caught by the outer handler and
	 * turned into an INTERNAL_ERROR reply naming the action.
	 */
	public RESTResponseMessage update(final RESTRequestMessage request, final Map<String,Object> ctx)
	throws Exception {
		return (RESTResponseMessage) new AgentContextExecute() {
			protected Object run(Object param) {
				String action = request.getAction();
				
				// avoid a leading void string ("")
				if (action.startsWith("/")) action = action.substring(1);
				// This runs after the leading '/' is removed, so the action is matched on what
				// truncateFirstPart leaves of the remaining path.
				action = StringUtil.truncateFirstPart(action,"/");
				
                if (! AgentContextUtil.hasContext()) return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"ADVANNET_CONTEXT_NOT_FOUND");

                try {
                    // RESTUtil.getParams receives a one-element list holding the whole request and
                    // extracts the payload that the import branches inspect.
                    List<Object> params = new ArrayList<Object>();
                    params.add(request);

                    if (log.isDebugEnabled()) log.debug("update() update operation");

                    if (ObjectHelper.isVoid(action)) {
                        return new RESTErrorMessage(action,RESTErrorMessage.Error.NO_RUNTIME_OBJECT_FOUND,
                                "Unable to find runtime object for request: "+action);
                    } else if ("import".equals(action)) {
                        Object newParams = RESTUtil.getParams(params,true);
                        // Only a SystemConfig payload can be imported; anything else is answered
                        // as INVALID_REQUEST.
                        if (newParams instanceof SystemConfig) {
                            SystemConfig sc = (SystemConfig)newParams;
                            
                            try {
                            	// import passes false and importForce passes true as the second
                            	// argument to applyAllConfig; that flag is the only difference
                            	// between the two branches. A false result is an import failure.
                            	boolean importedOK = AdvanNetManager.getGlobal().getConfRuntime().applyAllConfig(sc,false);
                            	
                            	if (!importedOK) {
                            		return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Unable to import configuration.");
                            	}
                            }
                            catch (VersionMismatchException e) {
                            	// On a version mismatch the reply quotes both the imported file's
                            	// runtime config version and this instance's version.
                            	e.printStackTrace();
                            	return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Unable to import configuration. It seems the version of the imported file ("+sc.getRuntimeConfig().getVersion()+") does not match the current version of this AdvanNet instance: "+AdvanNetUtil.getStatus().getVersion());
                            }
                            
                        } else {
                            return new RESTErrorMessage(action,RESTErrorMessage.Error.INVALID_REQUEST,
                                    "Request is invalid for the "+action+" operation. Are you sure the imported file is an AdvanNet system configuration file?");
                        }
                    } else if ("importForce".equals(action)) {
                        Object newParams = RESTUtil.getParams(params,true);
                        if (newParams instanceof SystemConfig) {
                            SystemConfig sc = (SystemConfig)newParams;
                            
                            try {
                            	boolean importedOK = AdvanNetManager.getGlobal().getConfRuntime().applyAllConfig(sc,true);
                            	
                            	if (!importedOK) {
                            		return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Unable to import configuration.");
                            	}
                            }
                            catch (VersionMismatchException e) {
                            	e.printStackTrace();
                            	return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Unable to import configuration. It seems the version of the imported file ("+sc.getRuntimeConfig().getVersion()+") does not match the current version of this AdvanNet instance: "+AdvanNetUtil.getStatus().getVersion());
                            }
                            
                        } else {
                            return new RESTErrorMessage(action,RESTErrorMessage.Error.INVALID_REQUEST,
                                    "Request is invalid for the "+action+" operation. Are you sure the imported file is an AdvanNet system configuration file?");
                        }
                    } else if ("importCertificate".equals(action)) {
                        Object newParams = RESTUtil.getParams(params,true);
                        try {
        					// The payload is cast to String. A non-String payload throws
        					// ClassCastException, which is caught here like any import failure and
        					// reported with its message.
        					SSLCertUtil.importCertificate((String)newParams);
        				} catch (Exception e) {
        					return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Unable to import certificate.. Error: "+e.getMessage());
        				}
                    } else {
                        // Unmatched actions return UNKNOWN_OPERATION directly.
                        return new RESTErrorMessage(action,RESTErrorMessage.Error.UNKNOWN_OPERATION,"Operation ["+action+"] unknown.");
                    }
                    
                    // Reached only when an import or certificate branch finishes without returning
                    // an error.
                    return new RESTOKResponseMessage(action);
                } catch (Exception e) {
                    // Only the message is logged at error level; the full stack trace is logged
                    // only when debug is enabled.
                    log.error("Error: "+e.getMessage());
                    if (log.isDebugEnabled()) log.debug("",e);
                    return new RESTErrorMessage(action,RESTErrorMessage.Error.INTERNAL_ERROR,"Error executing operation "+action+". Error: "+e.getMessage());
                }
			}
		}.start();
	}

	public RESTResponseMessage create(RESTRequestMessage request, Map<String,Object> ctx)
	throws Exception {
		// unused for now
		return null;
	}

	public RESTResponseMessage delete(RESTRequestMessage request, Map<String,Object> ctx)
	throws Exception {
		// unused for now
		return null;
	}
	
	private SystemConfig getAntennas(Map newParams) throws Exception {
		Map result = newParams;
		if (newParams.containsKey("request")) {
			result = (Map) newParams.get("request");
		}
		
		return null;
	}
}

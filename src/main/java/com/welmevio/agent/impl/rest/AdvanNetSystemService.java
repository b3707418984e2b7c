/*
 * Serves the agent's system-level REST endpoints. read matches an action path against a fixed
 * chain of prefixes and answers from live runtime state: processors, the device controller,
 * downloadable files, services, runtime objects, metrics, OS commands, cloud flush and ping, and
 * device discovery. update applies a posted payload onto the matching live object, checks a login,
 * or runs an OS command with parameters. Both methods do their work inside an AgentContextExecute,
 * cast the result of start() back to a response, and return an error when no agent context is
 * present. create and delete return null.
 */
package com.welmevio.agent.impl.rest;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.agent.context.AgentContextUtil;
import com.welmevio.comm.CommUtil;
import com.welmevio.framework.impl.rest.RESTServiceSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage.Error;
import com.welmevio.framework.spec.rest.msg.RESTOKResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawStreamResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTSimpleResponseMessage;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.framework.util.RESTUtil;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.spec.advancloud.ADCLSettingsExporter;
import com.welmevio.spec.advancloud.AdvanCloudManager;
import com.welmevio.spec.advancloud.SCloudInstance;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.SystemParam;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.Spec;
import com.welmevio.util.ZipUtil;
import com.welmevio.util.log.LogrotateInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.kernel.User;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public class AdvanNetSystemService extends RESTServiceSupport {

	/**
	 * One logger shared by both handlers; debug output is guarded by isDebugEnabled so the message
	 * string is only built when debug logging is on.
	 */
	private static final ClassLog	log				= ClassLog.getClassLog("[REST_SERVICE]");

	/**
	 * Read once, when the class loads, from the global configuration with a default of true. When
	 * true, downloaded files are streamed through LogrotateInputStream; when false, a plain
	 * FileInputStream is used.
	 */
	private static final boolean	APPLY_LOGROTATE	= ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.rest.ApplyLogrotate",
																							"com.welmevio.rest.ApplyLogrotate", true);

	/**
	 * Each branch builds its own response object and returns it from run(). An action that no
	 * branch matches gets UNKNOWN_OPERATION. The checks run in order, so an exact match or a
	 * longer prefix must come before any shorter prefix that would also match it.
	 */
	@Override
	public RESTResponseMessage read(final RESTReadMessage request, final Map<String, Object> ctx) throws Exception {
		// The anonymous run() does all the work; start() returns its value, which is then cast to
		// RESTResponseMessage.
		return (RESTResponseMessage) new AgentContextExecute() {

			@Override
			protected Object run(Object param) {

				String action = request.getAction();
				// StringUtil.truncateFirstPart with "/" trims the action before it is matched.
				// Every branch below compares against this trimmed form, and every error message
				// reports it.
				action = StringUtil.truncateFirstPart(action, "/");

				// The action is computed before this check so that the context error can still
				// carry it.
				if (!AgentContextUtil.hasContext()) return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CONTEXT_NOT_FOUND");

				if (log.isDebugEnabled()) log.debug("read() read operation");

				// An empty or void action is reported as NO_RUNTIME_OBJECT_FOUND, not as an
				// unknown operation.
				if (ObjectHelper.isVoid(action)) return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND,
																				"Unable to find system object for request: " + action);

				// "firmware" answers with a bare OK that carries no action and no payload.
				if (action.equals("firmware")) {
					return new RESTOKResponseMessage();
				}
				// On read, "login" has an empty body and drops to the fallback error at the end of
				// run(); logins are checked in update.
				if (action.equals("login")) {
				} else if (action.equals("processor")) {
					// Returns the processor held by the current device controller instance.
					InventoryProcessor ip = ControllerManager.getDeviceInstance().getProcessor();
					return new RESTSimpleResponseMessage(action, "2.3.0", ip);
				} else if (action.equals("controller")) {
					DeviceController controller = ControllerManager.getDeviceInstance();
					return new RESTSimpleResponseMessage(action, "2.3.0", controller);

				} else if (action.startsWith("fs/removeFile/")) {
					// The remainder of the path is a name, not a path. Only a name beginning with
					// "CSV" deletes anything, and it deletes the whole configured CSV directory.
					// Any other name returns OK and leaves files untouched.
					String filename = action.substring("fs/removeFile/".length());
					try {
						if (filename.indexOf("CSV") == 0) {
							File f = new File(ConfigurationHelper.getGlobal().getString("com.welmevio.rest.aliasfile.AdvanNetCSVSDir"));
							FileUtil.deleteDir(f, true);
						}
						return new RESTOKResponseMessage(action);

					} catch (Exception e) {

						// A delete failure is logged and returned as INTERNAL_ERROR, and the
						// exception message is appended.
						log.error("", e);
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_REMOVE_FILE: " + e.getMessage());

					}

				} else if (action.startsWith("fs/retrieveFile/")) {
					// The remainder is an alias id. It is resolved through the configuration key
					// "com.welmevio.rest.aliasfile." plus the id, never used directly as a path.
					String filename = action.substring("fs/retrieveFile/".length());
					if (ObjectHelper.isVoid(filename)) return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "FILE_ID_NOT_DEFINED " + filename);
					// On Linux, log-directory aliases first run the PERSIST_LOGS task so the files
					// on disk are current. A failure there is only printed, and the download goes
					// ahead.
					if (filename.startsWith("AdvanNetLogDir") && OSUtil.IS_LINUX) {
						// persist current log file
						try {
							OSManager.getGlobal().executeTasks("PERSIST_LOGS");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// On Linux ARM, "sync" flushes pending writes before the files are measured
					// and read. A sync failure is logged, and the download goes ahead.
					if (OSUtil.IS_LINUX_ARM) try {
						OSUtil.runOSCommandX("sync");
					} catch (IOException e) {
						log.error("Error syncing disks", e);
					}
					// This File is only a placeholder; both branches below replace it before it is
					// streamed.
					File f = new File(filename);
					String tmp = ConfigurationHelper.getGlobal().getString("com.welmevio.rest.aliasfile." + filename);
					// An alias with no configured value is rejected before any file work is done.
					if (ObjectHelper.isVoid(tmp)) return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_UNKNOWN_FILE_ID " + filename);
					// A comma-separated value names several paths, which are bundled into one
					// temporary zip named "advannet_" plus the id plus ".zip". For example, an id
					// "logs" whose value is "a.log,b.log" yields advannet_logs.zip containing both
					// files.
					if (tmp.indexOf(",") != -1) {
						List l = StringUtil.toList(tmp, ",");
						String entry;
						File f2 = null;
						try {
							f2 = FileUtil.createTempFilePreserveName("advannet_" + filename + ".zip");
						} catch (IOException e1) {
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_CREATE_TMP_FILE");
						}
						// The running size is checked after each entry is added, against 100 *
						// 1024 * 1024 = 104857600 bytes. For example, entries of 60 MB and 50 MB
						// pass the first check and fail at the second, so the request errors even
						// though part of the zip is already written.
						int totalSize = 0;
						for (Iterator iterator = l.iterator(); iterator.hasNext();) {
							entry = (String) iterator.next();
							// Blank entries, such as those left by a trailing comma, are skipped.
							// Unreadable entries are logged and skipped, so the zip may hold fewer
							// files than the alias lists.
							if (ObjectHelper.isVoid(entry)) continue;
							f = new File(entry);
							if (!f.canRead()) {
								log.warn("File: " + f.getAbsolutePath() + " cannot be read. Ignoring it");
								continue;
							}
							totalSize += FileUtil.getFolderSize(f);
							if (totalSize > 100 * 1024 * 1024L) {
								return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_RETRIEVE_FILE: file is too big: " +
																										totalSize / 1024 + " Kb.");
							}
							try {
								// Each readable entry is appended to the same temporary archive.
								ZipUtil.addToZip(f2, new File[] { f });
							} catch (Exception e) {
								return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_RETRIEVE_FILE: " + e.getMessage());
							}
						}
						// The archive, not the last entry, becomes the file that is streamed.
						f = f2;
					} else {
						// A single path from the alias is used as given. It may be a file or a
						// directory.
						if (!ObjectHelper.isVoid(tmp)) f = new File(tmp);
						if (!f.canRead()) return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_RETRIEVE_FILE");
						// The limit here is 50 * 1024 * 1024 = 52428800 bytes. The size is
						// reported in Kb by integer division, so 60000000 bytes shows as 58593 Kb.
						long size = FileUtil.getFolderSize(f);
						if (size > (50 * 1024 * 1024)) {
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_RETRIEVE_FILE: file is too big: " + size / 1024 +
																									" Kb.");
						}
						// A directory cannot be sent as one stream, so it is zipped into a
						// temporary file first, and that file is sent.
						if (f.isDirectory()) { // ZIP it first
							try {
								File f2 = FileUtil.createTempFilePreserveName("advannet_" + filename + ".zip");
								ZipUtil.zipFolder(f, f2, true);
								f = f2;
							} catch (Exception e) {
								return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_RETRIEVE_FILE: " + e.getMessage());
							}
						}
					}
					// When the request context carries a connector, the Content-Disposition header
					// and a force-download content type tell clients to save the body under the
					// file's name. Without a connector, the stream is returned without these
					// headers.
					RESTConnector conn = (RESTConnector) ctx.get("CTX_CONNECTOR");
					if (conn != null) {
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
						conn.getProtocol().put("HTTP_HEADER", headers);
						conn.getProtocol().put("HTTP_CONTENT_TYPE", "application/force-download");
					}
					try {
						// The opened stream is handed to the response message, which reads the
						// file after this method returns. An open failure is returned as
						// INTERNAL_ERROR.
						if (APPLY_LOGROTATE) {
							return new RESTRawStreamResponseMessage(new BufferedInputStream(new LogrotateInputStream(f)));
						} else {
							return new RESTRawStreamResponseMessage(new BufferedInputStream(new FileInputStream(f)));
						}
					} catch (IOException e) {
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CANNOT_RETRIEVE_FILE: " + e.getMessage());
					}

				} else if (action.startsWith("services/byId/")) {
					// The first segment is the service id, and any remaining segments become a
					// dotted property path for ObjectHelper.invokeCall. For example,
					// "net/config/port" gives id "net" and path "config.port"; a result that is a
					// Spec is converted to an XML form.
					String id = action.substring("services/byId/".length());
					String path = null;
					if (id.indexOf("/") != -1) {
						path = StringUtil.getSecondPart(id, "/");
						path = path.replace('/', '.');
					}
					id = StringUtil.getFirstPart(id, "/");
					Object service = ServiceManager.getGlobal().getService(id);
					if (service != null && !ObjectHelper.isVoid(path)) {
						service = ObjectHelper.invokeCall(service, path);
						if (service instanceof Spec) service = RESTUtil.toXMLMarshallable(path, service);
					}
					// A missing service or a non-XML result both end in this type error, not in
					// NO_RUNTIME_OBJECT_FOUND.
					if (service instanceof XMLMarshallable)
						return new RESTSimpleResponseMessage(action, "2.3.0", (XMLMarshallable) service);
					else
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Service identified by [" + id +
																					"] is not of the expected class type.");

				} else if (action.startsWith("services/ids")) {
					// Lists the names of all services registered with the global ServiceManager.
					Collection<String> services = ServiceManager.getGlobal().getServiceNames();
					return new RESTSimpleResponseMessage(action, "2.3.0", XMLMarshallableUtil.toXMLMarshallable(services));

				} else if (action.startsWith("runtime/byId/")) {
					// Only the last path segment is used as the id; for example,
					// "runtime/byId/a/b" looks up "b".
					String id = StringUtil.getLastPart(action, "/");
					Object obj = ClassFactoryUtil.getRunningInstanceById(id);
					if (obj == null)
						return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Runtime object with id [" + id + "] unknown.");
					else if (!(obj instanceof XMLMarshallable))
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Runtime object identified by [" + id +
																					"] is not of the expected class type.");
					return new RESTSimpleResponseMessage(action, "2.3.0", (XMLMarshallable) obj);

				} else if (action.startsWith("param/byId/")) {
					// The id is looked up as a SystemParam and applied to the runtime
					// configuration. An unknown id is not an error; the branch still returns OK.
					String id = StringUtil.truncateFirstPart(action, "param/byId/");
					SystemParam anp = (SystemParam) ParamUtil.getParamForId(SystemParam.class, id);
					if (anp != null) {
						try {
							AdvanNetManager.getGlobal().getConfRuntime().setParameter(anp, true);
						} catch (ParamException e) {
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, e.getMessage());
						}
					}
					return new RESTOKResponseMessage(action);

				} else if (action.startsWith("runtime/ids")) {
					// Lists the ids of the running instances that ClassFactoryUtil knows about.
					Collection<String> services = ClassFactoryUtil.getRunningInstanceIds();
					return new RESTSimpleResponseMessage(action, "2.3.0", XMLMarshallableUtil.toXMLMarshallable(services));

				} else if (action.startsWith("runtime/byClass/")) {
					// Only a running instance is returned here; nothing is created.
					String classname = StringUtil.getLastPart(action, "/");
					Object obj = ClassFactoryUtil.getRunningInstance(classname);
					if (obj == null)
						return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Runtime object with class [" + classname + "] unknown.");
					else if (!(obj instanceof XMLMarshallable))
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Runtime object identified class [" + classname +
																					"] is not of the expected class type.");
					return new RESTSimpleResponseMessage(action, "2.3.0", (XMLMarshallable) obj);

				} else if (action.startsWith("runtime/newByClass/")) {
					// An already running instance of the class is reused. A new one is created
					// through ClassFactoryManager only when none is running.
					String classname = StringUtil.getLastPart(action, "/");
					Object obj = ClassFactoryUtil.getRunningInstance(classname);
					if (obj == null) {
						obj = ClassFactoryManager.getGlobal().getInstance(classname);
						if (obj == null)
							return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Unable ro create runtime object with class [" +
																								classname + "].");
					}
					if (!(obj instanceof XMLMarshallable))
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Created runtime object identified by class [" +
																					classname +
																					"] is not of the expected class type.");
					return new RESTSimpleResponseMessage(action, "2.3.0", (XMLMarshallable) obj);

				} else if (action.startsWith("runtime/reboot")) {
					// The reboot request is issued before the response is built, so OK is sent
					// only if reboot() returns.
					OSManager.getGlobal().getOSManagement().reboot();
					return new RESTOKResponseMessage(action);
				} else if (action.startsWith("runtime/metrics/ids")) {
					Set<String> set = MetricsManager.getGlobal().getManagement().getIds();
					return new RESTSimpleResponseMessage(action, "2.3.0", XMLMarshallableUtil.toXMLMarshallable(set));

				} else if (action.startsWith("runtime/metrics")) {
					// The id is everything after "runtime/metrics", including a leading slash; for
					// example, "runtime/metrics/cpu" looks up "/cpu". The metric is returned as
					// its toString() text.
					String id = action.substring("runtime/metrics".length());
					if (id != null && id.length() > 0) {
						Metric m = MetricsManager.getGlobal().getManagement().getById(id);
						if (m != null) return new RESTSimpleResponseMessage(action, "2.3.0", m.toString());
					}
					return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Unable to access metric defined by " + action);

				} else if (action.startsWith("processor/byId/")) {
					// The processor is returned as its XMap with the "slave" entry removed. The
					// processor update branch restores that entry from the live object.
					String id = StringUtil.getLastPart(action, "/");
					Object obj = ClassFactoryUtil.getRunningInstanceById(id);
					if (obj == null)
						return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Object [" + id + "] unknown.");
					else if (!(obj instanceof InventoryProcessor))
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Object identified by [" + id +
																					"] is not of the expected class type.");
					
					Map m = ((InventoryProcessor) obj).toXMap();
					m.remove("slave");
					
					return new RESTSimpleResponseMessage(action, "2.3.0", m);

				} else if (action.startsWith("os/exec/")) {
					// The last segment is passed as a command id to the OS management layer, and
					// its output string is returned.
					String commandID = StringUtil.getLastPart(action, "/");
					String ret;
					try {
						ret = OSManager.getGlobal().getOSManagement().executeCommand(commandID);
						return new RESTSimpleResponseMessage(action, "2.3.0", ret);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Command cannot be executed: " + commandID);
					}
				} else if (action.equalsIgnoreCase("os/FactoryReset")) {
					// FactoryReset and DataReset are matched case-insensitively and run the same
					// way, with fixed command ids.
					String commandID = "FactoryReset";
					String ret;
					try {
						ret = OSManager.getGlobal().getOSManagement().executeCommand(commandID);
						return new RESTSimpleResponseMessage(action, "2.3.0", ret);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Command cannot be executed: " + commandID);
					}
				} else if (action.equalsIgnoreCase("os/DataReset")) {
					String commandID = "DataReset";
					String ret;
					try {
						ret = OSManager.getGlobal().getOSManagement().executeCommand(commandID);
						return new RESTSimpleResponseMessage(action, "2.3.0", ret);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Command cannot be executed: " + commandID);
					}
				} else if (action.equalsIgnoreCase("scloud/shutdownProcessing")) {
					try {
						// Forces the SCloud instance to flush. A missing instance is an error
						// rather than a silent OK.
						SCloudInstance scloud = AdvanCloudManager.getGlobal().getSCloudInstance();
						if (scloud != null) {
							scloud.forceFlush();
							return new RESTOKResponseMessage(action);
						}
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Scloud not found. Command cannot be executed: " + action);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Command cannot be executed: " + action);
					}

				} else if (action.equalsIgnoreCase("scloud/ping")) {
					try {
						// OK only when ping() returns true; a false result and a missing instance
						// give different error messages.
						SCloudInstance scloud = AdvanCloudManager.getGlobal().getSCloudInstance();
						if (scloud != null) {
							boolean pingOk = scloud.ping();
							if (pingOk) {
								return new RESTOKResponseMessage(action);
							}
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "SCloud ping failed.");
						}
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Scloud not found. Command cannot be executed: " + action);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Command cannot be executed: " + action);
					}
				} else if (action.startsWith("devices/addByAddress/")) {

					//addByAddress/22_com22 OR
					//addByAddress/192_168_1_216_simulator_25.1
					String address = action.substring("devices/addByAddress/".length());
					// Underscores stand in for slashes so the address fits in one path segment.
					// For example, "host_simulator_X" becomes "host/simulator/X".
					address = StringUtil.replaceChar(address, '_', '/');
					boolean isCommPort = CommUtil.isCommPort(address);
					DeviceSpec spec = null;
					boolean simulator = false;
					// Splits off the device code. Continuing the example, the address becomes
					// "host" and the code "simulator_X", which then yields code "X" with the
					// simulator flag set.
					if (! isCommPort && address.indexOf('/') != -1) {
						String s = StringUtil.replaceChar(StringUtil.getSecondPart(address, "/"), '/', '_');
						address = StringUtil.getFirstPart(address, "/");

						try {
							if (s.startsWith("simulator_")) {
								s = s.substring("simulator_".length());
								simulator = true;
								log.warn("Instantiating a simulator with code[" + s + "] at address: " + address);
							}

							// If the code cannot be parsed or resolved, spec stays null and the
							// device type is left for discovery to determine at the address.
							spec = CodeUtil.resolveSpec(CodeUtil.parseCode(s));
						} catch (WelmevioCodeException e) {
							log.warn("Cannot resolve device spec from code: " + s +  ". Trying to figure out device type at address: " + address);
						}
					}
					Device d = null;
					try {
						// Comm ports are passed as the address string; any other address is first
						// resolved with InetAddress.getByName, which may do a DNS lookup.
						if (isCommPort) {
							d = DeviceUtil.getDeviceFromAddress(address, spec, simulator);

						} else {
							InetAddress inetAddress = InetAddress.getByName(address);
							d = DeviceUtil.getDeviceFromAddress(inetAddress, spec, simulator);

						}

					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (DeviceConnectException e) {
						e.printStackTrace();
					}

					if (d == null) {
						System.out.println("Device is NULL");
						return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Device cannot be found at address: " + address);
					}

					System.out.println("Return device[" + d.getID() + "]");

					// The found device is returned in the XML form built by DeviceUtil.toNiceXML.
					return new RESTSimpleResponseMessage(action, "2.3.0", DeviceUtil.toNiceXML(d, true));

				} else {

					System.out.println("Device is NULL");

					// Any action that no branch above matched ends here.
					return new RESTErrorMessage(action, Error.UNKNOWN_OPERATION, "Operation [" + action + "] unknown.");
				}

				// reached by "login"
				System.out.println("Devie is NULL");

				// Only a matched branch that has no return of its own reaches this point.
				return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Error executing operation in configuration system.");

			}
		}.start();

	}

	/**
	 * Also strips one leading "/" before trimming the action. Any exception thrown inside the
	 * dispatch is caught and returned as INTERNAL_ERROR with the exception attached.
	 */
	@Override
	public RESTResponseMessage update(final RESTRequestMessage request, final Map<String, Object> ctx) throws Exception {
		return (RESTResponseMessage) new AgentContextExecute() {

			@Override
			protected Object run(Object param) {

				String action = request.getAction();
				if (action.startsWith("/")) action = action.substring(1);
				action = StringUtil.truncateFirstPart(action, "/");
				if (!AgentContextUtil.hasContext()) return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "ADVANNET_CONTEXT_NOT_FOUND");
				try {
					// RESTUtil.getParams takes a list, so the request is wrapped as its only
					// element and the posted body is decoded from it.
					List<Object> params = new ArrayList<Object>();
					params.add(request);
					if (log.isDebugEnabled()) log.debug("update() update operation");

					if (ObjectHelper.isVoid(action)) return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND,
																					"Unable to find system object for request: " + action);

					// Expects a map with a "user" map holding "username" and "password". If either
					// map is absent, the resulting exception is turned into INTERNAL_ERROR by the
					// outer catch.
					if (action.startsWith("login")) {
						Object newParams = RESTUtil.getParams(params, true);
						Map m = (Map) ((Map) newParams).get("user");
						User u = AdvanNetManager.getGlobal().getUserManagement().getUserForUsernamePassword((String) m.get("username"),
																																(String) m.get("password"));
						if (u == null) {
							return new RESTErrorMessage(action, Error.INVALID_USER, "Invalid user or password");
						} else if (u instanceof XMLMarshallable)
							return new RESTSimpleResponseMessage(action, "2.3.0", (XMLMarshallable) u);
						else {
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Unable to transform user to XML object");
						}
					} else if (action.startsWith("processor/byId/")) {
						// The target must be a running InventoryProcessor, and the body must
						// decode to one.
						String id = StringUtil.getLastPart(action, "/");
						Object obj = ClassFactoryUtil.getRunningInstanceById(id);
						if (obj == null)
							return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Object [" + id + "] unknown.");
						else if (!(obj instanceof InventoryProcessor))
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Object identified by [" + id +
																						"] is not of the expected class type.");
						Object newParams = RESTUtil.getParams(params, true);
						if (newParams == null)
							return new RESTErrorMessage(action, Error.INVALID_REQUEST);
						else if (!(newParams instanceof InventoryProcessor))
							return new RESTErrorMessage(action, Error.INVALID_REQUEST, "request is not of the expected class type.");
						// The posted map is combined with the current map through
						// XMapUtil.overrideMissing. "slave" is then always taken from the live
						// object, so a client cannot change it.
						Map currentMap = ((InventoryProcessor) obj).toXMap();
						Map newMap = ((InventoryProcessor) newParams).toXMap();
						XMapUtil.overrideMissing(newMap, currentMap);
						newMap.put("slave", currentMap.get("slave"));
						((InventoryProcessor) obj).fromXMap(newMap);
						return new RESTSimpleResponseMessage(action, "2.3.0", (InventoryProcessor) obj);
					} else if (action.startsWith("services/byId/")) {
						// Unlike read, only the last segment is used here, so nested property
						// paths are not supported on update.
						String id = StringUtil.getLastPart(action, "/");
						Object obj = ServiceManager.getGlobal().getService(id);
						if (obj == null)
							return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Service [" + id + "] unknown.");
						else if (!(obj instanceof XMLMarshallable))
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Service identified by [" + id +
																						"] is not of the expected class type.");
						Object newParams = RESTUtil.getParams(params, true);
						if (newParams == null)
							return new RESTErrorMessage(action, Error.INVALID_REQUEST);
						else if (!(newParams instanceof XMLMarshallable))
							return new RESTErrorMessage(action, Error.INVALID_REQUEST, "request is not of the expected class type.");
						((XMLMarshallable) obj).fromXMap(((XMLMarshallable) newParams).toXMap());

						// After new settings are applied, exporter services write them out. An
						// export IOException is logged, and the updated service is still returned.
						if (obj instanceof ADCLSettingsExporter) {
							try {
								log.info("Exporting ADCL settings...");
								((ADCLSettingsExporter) obj).export();
							} catch (IOException e) {
								log.error(e.getMessage(), e);
							}
						}

						return new RESTSimpleResponseMessage(action, "2.3.0", (XMLMarshallable) obj);

					} else if (action.startsWith("runtime/byClass/")) {
						// The posted state is copied onto the running instance of the class; this
						// branch never creates one.
						String classname = StringUtil.getLastPart(action, "/");
						Object obj = ClassFactoryUtil.getRunningInstance(classname);
						if (obj == null)
							return new RESTErrorMessage(action, Error.NO_RUNTIME_OBJECT_FOUND, "Runtime object with class [" + classname + "] unknown.");
						else if (!(obj instanceof XMLMarshallable))
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Runtime object identified class [" + classname +
																						"] is not of the expected class type.");
						Object newParams = RESTUtil.getParams(params, true);
						if (newParams == null)
							return new RESTErrorMessage(action, Error.INVALID_REQUEST);
						else if (!(newParams instanceof XMLMarshallable))
							return new RESTErrorMessage(action, Error.INVALID_REQUEST, "request is not of the expected class type.");
						((XMLMarshallable) obj).fromXMap(((XMLMarshallable) newParams).toXMap());
						return new RESTSimpleResponseMessage(action, "2.3.0", (XMLMarshallable) obj);

					} else if (action.equals("controller")) {
						// The controller is cast to XMLMarshallable. If it is not one, the
						// ClassCastException is reported by the outer catch.
						DeviceController controller = ControllerManager.getDeviceInstance();
						Object newParams = RESTUtil.getParams(params, true);
						if (newParams == null)
							return new RESTErrorMessage(action, Error.INVALID_REQUEST);
						else if (!(newParams instanceof XMLMarshallable))
							return new RESTErrorMessage(action, Error.INVALID_REQUEST, "request is not of the expected class type.");
						((XMLMarshallable) controller).fromXMap(((XMLMarshallable) newParams).toXMap());
						return new RESTSimpleResponseMessage(action, "2.3.0", controller);

					} else if (action.startsWith("os/exec/")) {
						String commandID = StringUtil.getLastPart(action, "/");

						// The decoded body is cast to String and passed as the script's
						// parameters.
						String scriptParams = (String) RESTUtil.getParams(params, true);

						String ret;
						try {
							ret = OSManager.getGlobal().getOSManagement().executeCommand(commandID, scriptParams);
							return new RESTSimpleResponseMessage(action, "2.3.0", ret);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Command[" + commandID + "] cannot be executed: " +
																						e.getMessage());
						}
					}
					// Actions that match no branch above return OK and change nothing.
					return new RESTOKResponseMessage(action);
				} catch (Exception e) {

					// Failures are both printed and logged, and the exception is attached to the
					// error response.
					e.printStackTrace();
					log.error("Error: " + e.getMessage(), e);
					return new RESTErrorMessage(action, Error.INTERNAL_ERROR, "Error executing operation " + action + ". Error: " + e.getMessage(),
												e);

				}
			}
		}.start();
	}

	/**
	 * create is not served here; it returns null.
	 */
	@Override
	public RESTResponseMessage create(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return null;
	}

	/**
	 * delete is not served here; it returns null.
	 */
	@Override
	public RESTResponseMessage delete(RESTRequestMessage request, Map<String, Object> ctx) throws Exception {
		return null;
	}

}

/*
 * Runs a small embedded HTTP server that lets clients read and change the attached device's
 * operating settings and the alarm mute flag. onInit reads the port, the remote-access flag and
 * the CORS lists. start does not build the server itself: it schedules a callback on the global
 * Scheduler service, and that callback creates, wires and starts the server. Each endpoint handler
 * follows the same order: tag and log the request, vet the caller with checkCaller, apply CORS
 * rules with processCORS, then branch on the HTTP method and reply through respond. The running,
 * starting and server fields are shared between start, stop and the scheduled callback.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.net.NetworkUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.impl.services.AbstractService;
import net.ihg.mutil.FileUtil;
import net.ihg.mutil.TransformCollection;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.winstone.boot.Server;

/**
 * Lifecycle hooks come from AbstractService, and the enabled, running and debug flags used below
 * are inherited from it rather than declared here.
 */
public class HttpRestConfigService extends AbstractService {

	/**
	 * Handlers compare these with case-sensitive equals against HttpExchange.getRequestMethod, so
	 * any other spelling falls through to the unsupported-method branch.
	 */
	private static final String GET = "GET".intern();
	private static final String POST = "POST".intern();
	private static final String PUT = "PUT".intern();
	private static final String OPTIONS = "OPTIONS".intern();
	private static final String DELETE = "DELETE".intern();
	
    /**
     * processCORS reads Origin and Access-Control-Request-Method from the request and writes the
     * Allow-* headers onto the response.
     */
    private static final String HEADER_CORS_ORIGIN =          "Origin".intern();
    private static final String HEADER_CORS_ACRM   =          "Access-Control-Request-Method".intern();
    private static final String HEADER_CORS_ACAO   =          "Access-Control-Allow-Origin".intern();
    private static final String HEADER_CORS_ACAM   =          "Access-Control-Allow-Methods".intern();
    private static final String HEADER_CORS_ACRH   =          "Access-Control-Request-Headers".intern();
    private static final String HEADER_CORS_ACAH   =          "Access-Control-Allow-Headers".intern();
    
    /**
     * Every reply goes through sendResponseHeaders with a length of 0, so each status listed here
     * is sent with a chunked body.
     */
    private static final int HTTP_OK_STATUS           = 200;
    private static final int HTTP_ERROR_INVALID_REQ   = 400;
    private static final int HTTP_ERROR_UNAUTHORIZED  = 401;
    private static final int HTTP_METHOD_NOT_ALLOWED  = 405;
    private static final int HTTP_ERROR_SERVER        = 500;

    private static ClassLog log = ClassLogFactory.getLog("[REST_CONF]");

	/**
	 * This is read once when the class loads. When the property is exactly "true", start and stop
	 * return at once and no server is ever created.
	 */
	private static final boolean GLOBAL_DISABLE = System.getProperty("com.welmevio.http2.disable", "false").equals("true");

	/**
	 * Set in onInit, with 3191 as the default.
	 */
	private int port;
    /**
     * Stays null until the scheduled callback runs, which is why stop checks it before stopping.
     */
    private HttpServer server;
    /**
     * This static counter is shared by every instance. Each handler takes one value per request,
     * so the header log line and the body log line of the same request carry the same number.
     */
    private static AtomicLong requestID = new AtomicLong(0);

    /**
     * Only read in this class. While true, start and stop do nothing and onInit logs that the
     * service is disabled.
     */
    private boolean initError = false;
    /**
     * Keeps a second start call from scheduling another server while the first callback is still
     * pending. It is cleared in the callback's finally block, or when scheduling itself throws.
     */
    private boolean starting  = false;
	/**
	 * When false, checkCaller rejects any request whose remote address NetworkUtil.isHostAddress
	 * does not accept.
	 */
	private boolean allowRemote;
    /**
     * isAuthorized matches an origin against these entries either exactly or as the part after
     * "://".
     */
    private List<String> allowedCorsOrigins;
	/**
	 * Skips the Origin validity check in processCORS and makes isAuthorized return true. Because
	 * that return happens inside the loop, it still needs at least one entry in
	 * allowedCorsOrigins.
	 */
	private boolean allowAllCorsOrigins;
	/**
	 * Both lists are copied into preflight (OPTIONS) responses exactly as configured.
	 */
	private List<String> allowedCorsAllowHeaders;
	private List<String> allowedCorsAllowMethods;

	/**
	 * Each setting is read with a configuration key, a system property name and a default.
	 * Comma-separated strings are split into lists.
	 */
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		port = ch.getInt("port", 3191);
		allowRemote   = ch.getBooleanX("allowRemote",  "com.welmevio.http2.AllowRemote",  false);
		
		allowAllCorsOrigins     = ch.getBooleanX("allowAllCorsOrigins", "com.welmevio.http2.AllowAllCorsOrigins", false);
		allowedCorsOrigins      = StringUtil.toList(ch.getStringX("allowedCorsOrigins",      "com.welmevio.http2.AllowedCorsOrigins", "vendor.example"), ",");
		allowedCorsAllowHeaders = StringUtil.toList(ch.getStringX("allowedCorsAllowHeaders", "com.welmevio.http2.AllowedCorsAllowHeaders", "Accept,Content-Type,Origin"), ",");
		allowedCorsAllowMethods = StringUtil.toList(ch.getStringX("allowedCorsAllowMethods", "com.welmevio.http2.AllowedCorsAllowMethods", "GET,PUT,POST,DELETE,OPTIONS"), ",");
		
		if (initError) log.warn("service is disabled.");
	}
	
	public synchronized void start() {
    	if (GLOBAL_DISABLE) return;
		if (enabled && !running && !initError && !starting) {
			if (log.isDebugEnabled()) log.debug(getServiceName() + " starting...");

            // The port is probed with a 500 timeout before anything is scheduled, so a busy port
            // throws to the caller here and not later inside the callback. starting is not yet set
            // at this point, so a later retry is not blocked.
            if (!NetworkUtil.isPortAvailable(port, 500)) {
                throw new RuntimeException("PORT " + port + " BUSY.");
            }
            
            // Set before scheduling so that repeated start calls fail the guard above until the
            // callback clears the flag.
            starting = true;

            try {
                // The scheduler is looked up by name. A missing service or a failed cast lands in
                // the outer catch, which resets starting.
                SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
                // The task runs after a 1 ms delay. Its callback returns true only when the server
                // started.
                service.scheduleTask(new SchedulerServiceCallback() {
					public String getName() {
						return "Thread["+getServiceName() + "]";
					}
					public boolean callback() {
						boolean bstatus = false;
						try {
	                        // Binds on all interfaces with a backlog of 0, which HttpServer treats
	                        // as the system default. Remote callers are filtered per request by
	                        // checkCaller, not by the bind address.
	                        server = HttpServer.create(new InetSocketAddress(port), 0);
	                        // HttpServer picks the context with the longest matching path prefix,
	                        // so this handler answers every path that the more specific contexts
	                        // below do not claim. It does a caller check but no CORS processing.
	                        server.createContext("/", (t) -> {
	                            long ID = requestID.incrementAndGet();
                            	logRequestHeader(ID, t);
	                            
	                            try {
	                                // checkCaller's SocketException and UnknownHostException are
	                                // IOExceptions and map to 500. Its own RuntimeException falls
	                                // to the second catch and maps to 401.
	                                checkCaller(t);
	                            } catch (IOException e) {
	                                respond(t, e.getMessage(), HTTP_ERROR_SERVER);
	                                return;
	                            } catch (Exception e) {
	                                respond(t, "", HTTP_ERROR_UNAUTHORIZED);
	                                return;
	                            }
	                            
	                            respond(t, "The service is up and running!", HTTP_OK_STATUS);
	                        });
	
	                        // GET returns the JSON configurator's mute flag as true or false. POST
	                        // sets that flag from the request body.
	                        server.createContext("/config/alarms/mute", (t) -> {
	                            long ID = requestID.incrementAndGet();
	                            logRequestHeader(ID, t);
	                            
	                            try {
	                            	checkCaller(t);
	                            } catch (IOException e) {
	                                respond(t, e.getMessage(), HTTP_ERROR_SERVER);
	                                return;
	                            } catch (Exception e) {
	                                respond(t, null, HTTP_ERROR_UNAUTHORIZED);
	                                return;
	                            }
	                            
	                            Exception ex = null;
	                            try {
	                            	// Runs before the method dispatch so the Allow-Origin header
	                            	// is already on the response when it is sent. PUT and DELETE
	                            	// are not in this list, so a PUT that carries an Origin header
	                            	// gets 500 CORS_REQUEST_METHOD_NOT_ALLOWED, while a PUT
	                            	// without one reaches the 405 branch.
	                            	processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequestMethod()));
	                            	if (GET.equals(t.getRequestMethod())) {
	                            		// The header must be set before respond, because respond
	                            		// sends the headers immediately.
	                            		t.getResponseHeaders().put("Content-Type", Collections.singletonList("application/json"));
	                            		respond(t, Boolean.toString(AdvanNetManager.getGlobal().getConfigurator("JSON").isMutted()), HTTP_OK_STATUS);
	                                    return;
	                            	} else if (POST.equals(t.getRequestMethod())) {
	                            		byte[] body = FileUtil.inputStreamToByteArray(t.getRequestBody());
	                                    logRequestBody(ID, t, body);
	                            		// The body is read as a boolean, with false as the
	                            		// fallback.
	                            		boolean b = ObjectHelper.figureOutBoolean(body, false);
	                            		AdvanNetManager.getGlobal().getConfigurator("JSON").mute(b);
	                            		// After a successful reply, control leaves the try with ex
	                            		// still null, so no second response is attempted.
	                            		respond(t, null, HTTP_OK_STATUS);
	                            	} else if (OPTIONS.equals(t.getRequestMethod())) {
                                        printResponseHeaders(t);
	                            		respond(t, null, HTTP_OK_STATUS);
		                            } else {
		                                // Unsupported method
		                                t.sendResponseHeaders(HTTP_METHOD_NOT_ALLOWED, 0);
		                                // Closing the response stream completes the exchange, even
		                                // though nothing was written.
		                                OutputStream os = t.getResponseBody();
		                                os.close();
		                                return;
		                            }
	                            } catch (Exception e1) { 
	                            	e1.printStackTrace();
	                            	ex = e1;
	                            }
	                            
	                            // Only reached after an exception in the dispatch above; the
	                            // exception's message becomes the 500 body.
	                            if (ex != null) respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
	                        });

	                        // Read-only endpoint that lists the IDs of the device's modes as JSON.
	                        // If getTheOnlyDeviceOrFail throws, the catch turns that into a 500
	                        // carrying its message.
	                        server.createContext("/config/operation/devicemodes", (t) -> {
	                            long ID = requestID.incrementAndGet();
	                            logRequestHeader(ID, t);
	                            
	                            try {
	                            	checkCaller(t);
	                            } catch (IOException e) {
	                                respond(t, e.getMessage(), HTTP_ERROR_SERVER);
	                                return;
	                            } catch (Exception e) {
	                                respond(t, null, HTTP_ERROR_UNAUTHORIZED);
	                                return;
	                            }
	                            
	                            Exception ex = null;
	                            try {
	                                processCORS(t, Arrays.asList(GET, OPTIONS), OPTIONS.equals(t.getRequestMethod()));
	                            	if (GET.equals(t.getRequestMethod())) {
		                                Device d = DeviceUtil.getTheOnlyDeviceOrFail();
		                            	// Maps each DeviceMode element to its getID value before
		                            	// serialisation.
		                            	TransformCollection o = new TransformCollection<String>(d.getDeviceModes()) {
		                            		public String transform(Object object) {
		                            			return ((DeviceMode)object).getID();
		                            		}
		                            	};
	                            		respond(t, JSONUtil.toJSON(o), HTTP_OK_STATUS);
	                            	} else if (OPTIONS.equals(t.getRequestMethod())) {
	                                    printResponseHeaders(t);
	                                    respond(t, null, HTTP_OK_STATUS);
	                            	} else {
	                                    // Here an unsupported method goes through respond with 405
	                                    // and an empty body. The other endpoints write the same
	                                    // status inline.
	                                    respond(t, null, HTTP_METHOD_NOT_ALLOWED);
	                            	}
	                            } catch (Exception e) {
	                            	e.printStackTrace();
	                            	ex = e;
	                            	// The catch replies directly, so this handler has no ex check
	                            	// after the try.
	                            	respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
	                            }
	                        });
	
	                        // GET returns the active read mode's name. POST switches the mode to
	                        // the enum constant named in the body.
	                        server.createContext("/config/operation/readmode", (t) -> {
	                            long ID = requestID.incrementAndGet();
	                            logRequestHeader(ID, t);
	                            
	                            try {
	                            	checkCaller(t);
	                            } catch (IOException e) {
	                                respond(t, e.getMessage(), HTTP_ERROR_SERVER);
	                                return;
	                            } catch (Exception e) {
	                                respond(t, null, HTTP_ERROR_UNAUTHORIZED);
	                                return;
	                            }
	                            
	                            Exception ex = null;
	                            try {
	                            	processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequestMethod()));
	                            	if (GET.equals(t.getRequestMethod())) {
		                                Device d = DeviceUtil.getTheOnlyDeviceOrFail();
		                            	RFIDOperationMode mode = d.getActiveReadMode();
	                                    respond(t, mode.toString(), HTTP_OK_STATUS);
	                                    return;
	                            	} else if (POST.equals(t.getRequestMethod())) {
	                            		byte[] body = FileUtil.inputStreamToByteArray(t.getRequestBody());
	                                    logRequestBody(ID, t, body);
	                            		Device d = DeviceUtil.getTheOnlyDeviceOrFail();
	                            		// An empty body is answered with 400 before any parsing is
	                            		// tried.
	                            		if (body == null || body.length <= 0) {
	                            			respond(t, null, HTTP_ERROR_INVALID_REQ);
	                            		} else {
	                            			RFIDOperationMode mode = null;
	                            			try {
	                            				// valueOf needs the exact constant name, so a body
	                            				// with different case or a trailing newline throws
	                            				// and gets 400. The bytes are decoded with the
	                            				// platform default charset.
	                            				mode = RFIDOperationMode.valueOf(new String(body));
	                            			} catch (IllegalArgumentException e) {
	                            				respond(t, null, HTTP_ERROR_INVALID_REQ);
	                            				return;
	                            			}
	                            			if (mode == null) {
	                            				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
	                            				return;
	                            			}
	                            			DeviceUtil.switchReadMode(d, mode);
	                            			// The log reads the mode back from the device after
	                            			// the switch, not from the parsed value.
	                            			log.info("Changed read mode to: " + d.getActiveReadMode());
	                            	        respond(t, mode.toString(), HTTP_OK_STATUS);
	                            		}
	                            		// Returning here, after either the 400 or the 200, keeps
	                            		// control away from the ex check below.
	                            		return;
	                            	} else if (OPTIONS.equals(t.getRequestMethod())) {
                                        printResponseHeaders(t);
	                                    respond(t, null, HTTP_OK_STATUS);
	                            	} else {
		                                // Unsupported method
		                                t.sendResponseHeaders(HTTP_METHOD_NOT_ALLOWED, 0);
		                                OutputStream os = t.getResponseBody();
		                                os.close();
		                                return;
	                            	}
	                            } catch (Exception e) {
	                            	e.printStackTrace();
	                            	ex = e;
	                            }
	                            
	                            if (ex != null) respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
	                        });
	                        
	                        // Read-only endpoint that lists each read mode's getMode() value as a
	                        // JSON array of strings.
	                        server.createContext("/config/operation/readmodes", (t) -> {
	                            long ID = requestID.incrementAndGet();
	                            logRequestHeader(ID, t);
	                            
	                            try {
	                            	checkCaller(t);
	                            } catch (IOException e) {
	                                respond(t, e.getMessage(), HTTP_ERROR_SERVER);
	                                return;
	                            } catch (Exception e) {
	                                respond(t, null, HTTP_ERROR_UNAUTHORIZED);
	                                return;
	                            }
	                            
	                            Exception ex = null;
	                            try {
	                                processCORS(t, Arrays.asList(GET, OPTIONS), OPTIONS.equals(t.getRequestMethod()));
	                            	if (GET.equals(t.getRequestMethod())) {
	                                    printResponseHeaders(t);
		                                Device d = DeviceUtil.getTheOnlyDeviceOrFail();
		                                TransformCollection o = new TransformCollection<String>(d.getReadModes()) {
		                            		public String transform(Object object) {
		                            			return ((RFIDReadMode)object).getMode().toString();
		                            		}
		                                };
	                            		respond(t, JSONUtil.toJSON(o), HTTP_OK_STATUS);
	                            	} else if (OPTIONS.equals(t.getRequestMethod())) {
	                                    respond(t, null, HTTP_OK_STATUS);
	                                } else {
	                                    respond(t, null, HTTP_METHOD_NOT_ALLOWED);
	                                }
	                            } catch (Exception e) {
	                            	e.printStackTrace();
	                            	ex = e;
	                            	respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
	                            }
	                        });
	
	                        // GET returns the active device mode string. POST passes the raw body
	                        // to switchDeviceMode without checking it here and echoes the body
	                        // back on success.
	                        server.createContext("/config/operation/devicemode", (t) -> {
	                            long ID = requestID.incrementAndGet();
	                            logRequestHeader(ID, t);
	                            
	                            try {
	                            	checkCaller(t);
	                            } catch (IOException e) {
	                                respond(t, e.getMessage(), HTTP_ERROR_SERVER);
	                                return;
	                            } catch (Exception e) {
	                                respond(t, null, HTTP_ERROR_UNAUTHORIZED);
	                                return;
	                            }
	                            
	                            Exception ex = null;
	                            try{
	                            	processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequestMethod()));
	                            	if (GET.equals(t.getRequestMethod())) {
		                                Device d = DeviceUtil.getTheOnlyDeviceOrFail();
		                            	String mode = d.getActiveDeviceMode();
	                                    respond(t, mode.toString(), HTTP_OK_STATUS);
	                                    return;
	                            	} else if (POST.equals(t.getRequestMethod())) {
	                            		byte[] body = FileUtil.inputStreamToByteArray(t.getRequestBody());
	                                    logRequestBody(ID, t, body);
	                            		Device d = DeviceUtil.getTheOnlyDeviceOrFail();
	                            		if (body == null || body.length <= 0) {
	                            			respond(t, null, HTTP_ERROR_INVALID_REQ);
	                            		} else {
	                            			// Any exception thrown by the switch reaches the catch
	                            			// below, so the client gets a 500 with its message
	                            			// instead of the echo.
	                            			DeviceUtil.switchDeviceMode(d, new String(body));
	                            			log.info("Changed device mode to: " + d.getActiveDeviceMode());
	                            	        respond(t, new String(body), HTTP_OK_STATUS);
	                            		}
	                            		return;
	                            	} else if (OPTIONS.equals(t.getRequestMethod())) {
                                        printResponseHeaders(t);
	                                    respond(t, null, HTTP_OK_STATUS);
	                            	} else {
		                                // Unsupported method
		                                t.sendResponseHeaders(HTTP_METHOD_NOT_ALLOWED, 0);
		                                OutputStream os = t.getResponseBody();
		                                os.close();
		                                return;
	                            	}
	                            } catch (Exception e) {
	                            	e.printStackTrace();
	                            	ex = e;
	                            }
	                            
	                            if (ex != null) respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
	                        });
	                        
	                        // GET reports the device's current RunStatus from the DeviceManager
	                        // monitor. POST requests a change of state.
	                        server.createContext("/config/operation/state", (t) -> {
	                            long ID = requestID.incrementAndGet();
	                            logRequestHeader(ID, t);
	                            
	                            try {
	                            	checkCaller(t);
	                            } catch (IOException e) {
	                                respond(t, e.getMessage(), HTTP_ERROR_SERVER);
	                                return;
	                            } catch (Exception e) {
	                                respond(t, null, HTTP_ERROR_UNAUTHORIZED);
	                                return;
	                            }
	                            
	                            Exception ex = null;
	                            try {
	                            	processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequestMethod()));
									if (GET.equals(t.getRequestMethod())) {
										Device d = DeviceUtil.getTheOnlyDeviceOrFail();
										DeviceMonitor.RunningStatus.RunStatus rs = DeviceManager.getGlobal().getMonitor().getRunningMode(d).getStatus(); 
										respond(t, rs.toString(), HTTP_OK_STATUS);
									} else if (POST.equals(t.getRequestMethod())) {
										byte[] body = FileUtil.inputStreamToByteArray(t.getRequestBody());
										logRequestBody(ID, t, body);

										Device d = DeviceUtil.getTheOnlyDeviceOrFail();
										if (body == null || body.length <= 0) {
											respond(t, null, HTTP_ERROR_INVALID_REQ);
										} else {
											DeviceMonitor.RunningStatus.RunStatus rs = null;
											try {
												rs = DeviceMonitor.RunningStatus.RunStatus.valueOf(new String(body));
											} catch (IllegalArgumentException e) {
												respond(t, null, HTTP_ERROR_INVALID_REQ);
												return;
											}
											if (rs == null) {
												respond(t, null, HTTP_METHOD_NOT_ALLOWED);
												return;
											}
											// Only RUNNING, STOPPED and SHUTDOWN may be requested.
											// Any other constant that parses is answered with 405.
											if (!(DeviceMonitor.RunningStatus.RunStatus.RUNNING.equals(rs) || DeviceMonitor.RunningStatus.RunStatus.STOPPED.equals(rs) || DeviceMonitor.RunningStatus.RunStatus.SHUTDOWN.equals(rs))) {
												respond(t, null,HTTP_METHOD_NOT_ALLOWED);
												return;
											}
											DeviceUtil.switchRunningStatus(d, rs);
											log.info("Changed state to: " + rs);
											respond(t, new String(body), HTTP_OK_STATUS);
										}
										return;
									} else if (OPTIONS.equals(t.getRequestMethod())) {
                                        printResponseHeaders(t);
										respond(t, null, HTTP_OK_STATUS);
									} else {
										t.sendResponseHeaders(HTTP_METHOD_NOT_ALLOWED, 0);
										OutputStream os = t.getResponseBody();
										os.close();
										return;
									}
	                            } catch (Exception e) {
	                            	e.printStackTrace();
	                            	ex = e;
			                    	// This catch answers with 500 directly, like the devicemodes
			                    	// and readmodes handlers.
			                    	respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
	                            }
	                        });
	
	                        // A null executor makes HttpServer run handlers on the thread created
	                        // by start, so requests are served one at a time and a slow device
	                        // call holds up the next request.
	                        server.setExecutor(null);
	                        server.start();
	                        if (debug) log.info("REST service started.");
	                        // running becomes true only after server.start succeeds, so a stop
	                        // call before this point does nothing.
	                        running = true;
	                        bstatus = true;
						} catch (Throwable e) {
							log.error("Error starting REST web server[" + e.getClass().getName() + "]: " + e.getMessage());
							if (log.isDebugEnabled()) log.error("", e);
							bstatus = false;
						} finally {
							// Runs on success and on failure, so a failed attempt does not block
							// later start calls.
							starting = false;
						}
						return bstatus;
					}}, 1, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Reached when the scheduler lookup or scheduleTask throws. Clearing starting here
                // lets start be called again.
                starting = false;
                log.error("Error starting REST services: " + e.getMessage());
                if (log.isDebugEnabled()) log.debug("", e);
            }
		}
	}

	/**
	 * A request without an Origin header returns at once and gets no CORS headers. Otherwise it
	 * throws unless Origin appears exactly once with a non-empty value other than the literal
	 * "null" (this check is skipped when allowAllCorsOrigins is set), the method is in
	 * allowedMethods, and isAuthorized accepts the origin. When options is true, preflight headers
	 * are added.
	 */
	protected void processCORS(HttpExchange t, List<String> allowedMethods, boolean options) throws Exception {
        // Request headers are printed to stdout on every call, even when no Origin header is
        // present.
        printHeaders(t);
        
        if (!t.getRequestHeaders().containsKey(HEADER_CORS_ORIGIN)) return;
        List<String> l = t.getRequestHeaders().get(HEADER_CORS_ORIGIN);
        if (!allowAllCorsOrigins && (l == null || l.size() != 1 || l.size() == 1 && ( ObjectHelper.isVoid(l.get(0)) || "null".equalsIgnoreCase(l.get(0))))) {
            throw new Exception("INVALID_CORS_HEADER[" + HEADER_CORS_ORIGIN + "] " + l);
        }

        if (!allowedMethods.contains(t.getRequestMethod())) {
            throw new Exception("CORS_REQUEST_METHOD_NOT_ALLOWED");
        }

        // When allowAllCorsOrigins is false, the check above guarantees the list holds exactly one
        // value at this point.
        String origin = l.get(0);
		List<String> methods = t.getRequestHeaders().get(HEADER_CORS_ACRM);
        
		if (!isAuthorized(origin, methods)) {
        	throw new Exception("CORS_REQUEST_NOT_AUTHORIZED");
        }

        // The request's own origin is echoed back rather than "*", because the CORS standard does
        // not allow a wildcard together with Access-Control-Allow-Credentials set to true.
        t.getResponseHeaders().put(HEADER_CORS_ACAO, Collections.singletonList(origin));
        if (options) {
            t.getResponseHeaders().put(HEADER_CORS_ACAM, allowedCorsAllowMethods);
            t.getResponseHeaders().put(HEADER_CORS_ACAH, allowedCorsAllowHeaders);
            t.getResponseHeaders().put("Content-Type", Arrays.asList("application/json"));
            t.getResponseHeaders().put("Access-Control-Allow-Credentials", Arrays.asList("true"));
        }
	}

	protected boolean isAuthorized(String origin, List<String> methods) {
        for (String authorized : allowedCorsOrigins) {
        	//TODO Filter by method type.
            if (allowAllCorsOrigins || origin.equals(authorized) || origin.endsWith("://" + authorized)) return true;
        }
        // Also reached when the list is empty, whatever allowAllCorsOrigins holds.
        return false;
	}
	
	/**
	 * Prints the request headers to stdout, separately from the class log.
	 */
	protected void printHeaders(HttpExchange t) {
        System.out.println();
        System.out.println("Request headers:");
        t.getRequestHeaders().forEach((n, l) -> System.out.println("Name[" + n + "] " + l));
	}
	
	protected void printResponseHeaders(HttpExchange t) {
        System.out.println();
        System.out.println("Response headers:");
        t.getResponseHeaders().forEach((n, l) -> System.out.println("Name[" + n + "] " + l));
	}
	
    /**
     * The empty log line separates requests in the log. The id ties this line to the matching
     * logRequestBody entry.
     */
    protected void logRequestHeader(long id, HttpExchange t) {
    	log.info("");
    	log.info("[" + t.getRequestMethod() + "] Client[" + t.getRemoteAddress() + "][" + id + "] " + t.getRequestURI());
	}

    /**
     * The body is decoded with the platform default charset. A null body is skipped.
     */
    protected void logRequestBody(long id, HttpExchange t, byte[] body) {
    	if (body != null) {
			log.info("Client[" + t.getRemoteAddress() + "][" + id + "] Request: " + new String(body));
		}
	}

	/**
	 * A non-empty message is streamed as a chunked body. A null or empty message sends only the
	 * status and an empty body. In both cases the response is complete when the method returns, so
	 * a handler must not call it twice for one exchange.
	 */
	protected void respond(HttpExchange t, String message, int status) throws IOException {
        if (ObjectHelper.isNotVoid(message)) {
            // Every Content-Length spelling is removed so that no length header is sent alongside
            // the chunked transfer.
            t.getResponseHeaders().put("Transfer-Encoding", Arrays.asList("chunked"));
            t.getResponseHeaders().remove("Content-Length");
            t.getResponseHeaders().remove("Content-length");
            t.getResponseHeaders().remove("content-length");
            
            // A length of 0 tells HttpExchange to stream the body in chunks of unknown total
            // length.
            t.sendResponseHeaders(status, 0);
            
    		System.out.println("Protocol: " + t.getProtocol());
    		System.out.println("Code: "     + t.getResponseCode());
	        printResponseHeaders(t);
            
	        System.out.println("Response");
            System.out.println(message);
            
            // Encoded with the platform default charset. Only the mute endpoint's GET sets a
            // Content-Type before this point, apart from preflight replies.
            byte[] bb = message.getBytes();
            
            OutputStream os = t.getResponseBody();
            
            os.write(bb);
            os.flush();
            os.close();
        } else {
            // Length 0 here too, so even a reply with no message goes out as an empty chunked body
            // rather than with no body at all.
            t.sendResponseHeaders(status, 0);
	        printResponseHeaders(t);
            OutputStream os = t.getResponseBody();
            os.close();
        }
	}

	/**
	 * Passes every caller when allowRemote is true. Otherwise the remote address must satisfy
	 * NetworkUtil.isHostAddress, or a RuntimeException is thrown. The handlers map that exception
	 * to 401 and the declared IOExceptions to 500.
	 */
	protected void checkCaller(HttpExchange t) throws SocketException, UnknownHostException {
        if (!allowRemote && !NetworkUtil.isHostAddress(t.getRemoteAddress().getAddress())) {
        	throw new RuntimeException("No remote clients allowed.");
        }
	}
	
	/**
	 * Synchronized with start, so it cannot run while start is scheduling. It acts only after the
	 * callback has set running, and it leaves the server field set.
	 */
	public synchronized void stop() {
		if (GLOBAL_DISABLE) return;
		if (enabled && running && !initError) {
			if (log.isDebugEnabled())
				log.debug("Service: stopping " + getServiceName() + "...");
			try {
				// A delay of 0 stops the server at once, without waiting for exchanges still in
				// progress.
				if (server != null) server.stop(0);
				running = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Meaningful only after onInit has run; it holds 3191 unless configured.
	 */
	public int getPort() {
		return port;
	}
	/**
	 * True only when the base class reports the service disabled and initError is false.
	 */
	public boolean isDisabled() {
		return super.isDisabled() && !initError;
	}
}

/*
 * Runs an embedded HTTP server that lets clients read and change the single device's running
 * state, device mode and read mode, list the available modes, read or set alarm muting, and read
 * the AdvanNet version and build. onInit loads the port, remote-access and CORS settings and
 * registers a cron callback; start relies on those values when it builds the server and binds each
 * path to a handler. Each path handler takes a number from the static requestID counter, checks
 * the caller address, applies the CORS rules, then dispatches on the HTTP method and answers
 * through respond. Handlers record their elapsed nanoseconds into servingTime, which callback
 * later reads to log averages and percentiles.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.httpd.AsyncNIOServer;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.StringUtil;
import net.ihg.util.TransformCollection;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * HTTP REST JSON Config service
 * 
 * AdvaNet configuration thru REST calls.
 * 
 * The general structure of the service is like that:
 * 
 * BASE_URL is http://[IP_ADDRESS]:[PORT]
 * 
 * /config
 *  |
 *  |/operation
 *  		|/state
 *  		|/readmodes
 *  		|/readmode
 *  		|/devicemode
 *  		|/devicemodes
 *  |
 *  |/alarms
 *  		|/mute
 *  |
 * /system
 *  |
 *  |/advannet
 *  		|/version
 *  		|/build
 * 
 * Stats about the served requests are logged periodically through a cron callback.
 */
public class HttpRestJSONConfigService 
	extends AbstractService 
		implements CronCallback
{
	/**
	 * Methods and headers are compared with equals, so interning only shares instances. The CORS
	 * names are the request headers read and the response headers set by processCORS.
	 */
	private static final String 	GET 							= "GET".intern();
	private static final String 	POST 								= "POST".intern();
	private static final String 	PUT 								= "PUT".intern();
	private static final String 	OPTIONS 							= "OPTIONS".intern();
	private static final String 	DELETE 								= "DELETE".intern();	
	private static final String 	HEADER_CORS_ORIGIN 					= "Origin".intern();
	private static final String 	HEADER_CORS_ACRM 					= "Access-Control-Request-Method".intern();
	private static final String 	HEADER_CORS_ACAO 					= "Access-Control-Allow-Origin".intern();
	private static final String 	HEADER_CORS_ACAM 					= "Access-Control-Allow-Methods".intern();
	private static final String 	HEADER_CORS_ACRH 					= "Access-Control-Request-Headers".intern();
	private static final String 	HEADER_CORS_ACAH 					= "Access-Control-Allow-Headers".intern();
	//
	private static final int 		HTTP_OK_STATUS 						= 200;
	/**
	 * In the handlers, 401 is sent only when checkCaller throws a non-IO exception. 500 is sent
	 * for an IOException from checkCaller and for any exception after it, CORS rejections from
	 * processCORS included.
	 */
	private static final int 		HTTP_ERROR_INVALID_REQ 				= 400;
	private static final int 		HTTP_ERROR_UNAUTHORIZED 			= 401;
	private static final int 		HTTP_METHOD_NOT_ALLOWED 			= 405;
	private static final int 		HTTP_ERROR_SERVER 					= 500;
	//
	private static ClassLog log = ClassLogFactory.getLog("[REST_JSON]");
	//
	private static final boolean GLOBAL_DISABLE = System.getProperty("com.welmevio.http2.disable", "false").equals("true");

	/**
	 * Fed with System.nanoTime differences by the path handlers (not the "/" handler), so its
	 * values are nanoseconds; callback reads the average and the 99 and 99.999 percentiles from
	 * it.
	 */
	private Metric servingTime;

	/**
	 * Set by onInit, 3191 when not configured; start probes it for availability before building
	 * the server.
	 */
	private int port;
	private AsyncNIOServer server;
	/**
	 * Static, so the count is shared by every instance of the service. It is incremented once per
	 * request on every path, "/" included, so it can exceed the number of samples in servingTime.
	 */
	private static AtomicLong requestID = new AtomicLong(0);
	/**
	 * Set only for the duration of start's build attempt, so a second start call made while one is
	 * in progress does nothing.
	 */
	private boolean starting = false;
	/**
	 * When false, checkCaller rejects any request whose remote address is not one of this host's
	 * own addresses.
	 */
	private boolean allowRemote;
	/**
	 * Parsed from a comma-separated setting; isAuthorized compares the request Origin with each
	 * entry.
	 */
	private List<String> allowedCorsOrigins;
	private boolean allowAllCorsOrigins;
	/**
	 * These two lists are sent back unchanged as Access-Control-Allow-Headers and
	 * Access-Control-Allow-Methods on OPTIONS preflights.
	 */
	private List<String> allowedCorsAllowHeaders;
	private List<String> allowedCorsAllowMethods;
	private String cronSpec;
	/**
	 * Kept so a later onInit can remove the previous cron registration before adding a new one.
	 */
	private CronHandler cronHandler;
	/**
	 * Last requestID value that was logged; callback prints stats only when the counter has moved
	 * past it.
	 */
	private long lastPrintStats; 
	
	public HttpRestJSONConfigService()
	{
		// Registered in the global metrics registry under a fixed name, so it exists from
		// construction even if start never runs.
		servingTime = MetricsManager.getGlobal().getManagement().registerMetric("/rest/jsonConf/servingTime", Metric.MetricType.Percentile);
	}
	
	/**
	 * Initializes the service.
	 * {@inheritDoc}
	 */
	@Override
	public void onInit()
	{
		// The port and CORS settings are read here, so they change only when onInit runs again,
		// not while the server is up.
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.port = ch.getInt("port", 3191);
		// Each getBooleanX or getStringX call receives both a configuration key and a system
		// property name, plus a default used when neither is set.
		this.allowRemote = ch.getBooleanX("allowRemote", "com.welmevio.http2.AllowRemote", false);
		this.allowAllCorsOrigins = ch.getBooleanX("allowAllCorsOrigins", "com.welmevio.http2.AllowAllCorsOrigins", false);
		// Comma-separated values become lists; for example "a.lan,b.lan" yields two entries
		// checked in order by isAuthorized.
		this.allowedCorsOrigins = StringUtil.toList(ch.getStringX("allowedCorsOrigins", "com.welmevio.http2.AllowedCorsOrigins", "vendor.example"), ",");
		this.allowedCorsAllowHeaders = StringUtil.toList(ch.getStringX("allowedCorsAllowHeaders", "com.welmevio.http2.AllowedCorsAllowHeaders", "Accept,Content-Type,Origin"), ",");
		this.allowedCorsAllowMethods = StringUtil.toList(ch.getStringX("allowedCorsAllowMethods", "com.welmevio.http2.AllowedCorsAllowMethods", "GET,PUT,POST,DELETE,OPTIONS"), ",");
		//
		this.cronSpec = ch.getString("cronSpec", "0,10,20,30,40,50 * * * *");
		// An empty spec leaves any earlier registration in place rather than removing it.
		if (!ObjectHelper.isVoid(this.cronSpec))
		{
			// Removing the old handler first keeps repeated onInit calls from stacking callbacks
			// that would each log the same stats.
			if (this.cronHandler != null)
			{
				CronManager.getGlobal().removeSpecification(this.cronHandler);
			}
			this.cronHandler = CronManager.getGlobal().addSpecification(this.cronSpec, this);
		}
	}
	
	/**
	 * Start of the HTTP2 service.
	 */
	@Override
	public synchronized void start()
	{
		// The system property, the enabled flag and both running and starting must all allow it;
		// otherwise start returns silently.
		if (!GLOBAL_DISABLE && this.enabled && !this.running && !this.starting)
		{
			if (log.isDebugEnabled())
			{
				log.debug(getServiceName() + " starting...");
			}
			
			// The probe runs before starting is set, so the RuntimeException thrown for a busy
			// port propagates to the caller and leaves no flag to reset.
			if (!NetworkUtil.isPortAvailable(this.port, 500))
			{
				throw new RuntimeException("PORT " + port + " BUSY.");
			}
			
			this.starting = true;
			try
			{
				//
				server = new AsyncNIOServer.Builder(port).reuseAddr(true).debug(debug).createServer();
				//
				server.registerCallHandler("/", c -> 
				{
					// The root handler skips caller, CORS and method checks and records no serving
					// time. It answers any request with a plain-text body and an explicit
					// Content-Length.
					long ID = requestID.incrementAndGet();
					logRequestHeader(ID, c);
					byte[] answer = "hello".getBytes();
					c.getResponse().addHeader("Content-Type", "text/plain");
					c.getResponse().addHeader("Content-Length", answer.length);
					c.getResponse().getOutputStream().write(answer);
					c.getResponse().getOutputStream().close();
				});
				//
				server.registerCallHandler("/config/alarms/mute", c -> mute(c));
				server.registerCallHandler("/config/operation/devicemodes", c -> handleDeviceModes(c));
				server.registerCallHandler("/config/operation/readmode", c -> handleReadMode(c));
				server.registerCallHandler("/config/operation/readmodes", c -> handleReadModes(c));
				server.registerCallHandler("/config/operation/devicemode", c -> handleDeviceMode(c));
				server.registerCallHandler("/config/operation/state", c -> handleState(c));
				server.registerCallHandler("/system/advannet/version", c -> handleAdvanNetVersion(c));
				server.registerCallHandler("/system/advannet/build", c -> handleAdvanNetBuild(c));
				//
				server.execute();
				// running is set only after execute returns without throwing, so a failed build
				// leaves the service stopped and able to try start again.
				this.running = true;
				if (debug)
				{
					log.info("REST JSON Config service started.");
				}
			}
			catch (Exception e)
			{
				// Startup failures are logged rather than rethrown, so callers learn of them only
				// through running staying false.
				log.error("Error starting REST JSON Config services: " + e.getMessage());
				if (log.isDebugEnabled())
				{
					log.debug("", e);
				}
			}
			finally
			{
				// Cleared in finally so both success and failure release the guard for later start
				// or stop calls.
				this.starting = false;
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	//                     advannet's build operations
	// ---------------------------------------------------------------------------
	// /system/advannet/build	            			GET, OPTIONS
	//                                      			{string}

	private void handleAdvanNetBuild(AsyncNIOServer.HttpCall t) throws IOException 
	{
		// Serves the AdvanNet build as the version date in epoch milliseconds, or "0" when the
		// date is null. Caller check, CORS and method dispatch run in that order, and every exit
		// records the elapsed time.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, t);
		if (debug) 
		{
			printHeaders(t);
		}
		//
		Exception ex = null;
		try 
		{
			// A RuntimeException from a disallowed remote caller maps to 401; SocketException and
			// UnknownHostException are IOExceptions and map to 500 with their message.
			checkCaller(t);
		} 
		catch (IOException e) 
		{
			respond(t, e.getMessage(), HTTP_ERROR_SERVER);
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			respond(t, null, HTTP_ERROR_UNAUTHORIZED);
			servingTime.record(System.nanoTime() - now);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			// POST is in the allowed list for CORS, yet only GET and OPTIONS get a 200; a POST
			// reaches the 405 branch.
			processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequest().getMethod()));
			// ----------------------------------------------
			// GET
			// ----------------------------------------------
			if (GET.equals(t.getRequest().getMethod())) 
			{
				SoftwareVersion version = AdvanNetManager.getGlobal().getAdvanNetStatus().getVersion();
				respond(t, "" + (version.getDate() != null ? version.getDate().getTime() : 0), HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// ----------------------------------------------
			// OPTIONS
			// ----------------------------------------------
			else if (OPTIONS.equals(t.getRequest().getMethod())) 
			{
				respond(t, null, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// -----------------------------------------------
			// OTHERS
			// -----------------------------------------------
			else 
			{
				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
				servingTime.record(System.nanoTime() - now);
				return;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		// Reached only after the catch above, which always sets ex, so the 500 carries the thrown
		// exception's message.
		respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
		servingTime.record(System.nanoTime() - now);
		return;
	}
	
	// ---------------------------------------------------------------------------
	//                     advannet's version operations
	// ---------------------------------------------------------------------------
	// /system/advannet/version	            			GET, OPTIONS
	//                                      			{string}

	private void handleAdvanNetVersion(AsyncNIOServer.HttpCall t) throws IOException 
	{
		// Serves the AdvanNet version string, following the same caller, CORS and method sequence
		// as handleAdvanNetBuild.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, t);
		if (debug) 
		{
			printHeaders(t);
		}
		//
		Exception ex = null;
		try 
		{
			checkCaller(t);
		} 
		catch (IOException e) 
		{
			respond(t, e.getMessage(), HTTP_ERROR_SERVER);
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			respond(t, null, HTTP_ERROR_UNAUTHORIZED);
			servingTime.record(System.nanoTime() - now);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequest().getMethod()));
			// ----------------------------------------------
			// GET
			// ----------------------------------------------
			if (GET.equals(t.getRequest().getMethod())) 
			{
				SoftwareVersion version = AdvanNetManager.getGlobal().getAdvanNetStatus().getVersion();
				String minorRevision = version.getMinorRevision();
				String v = version.getVersion();
				// A non-empty minor revision is appended with an underscore; for example version
				// "2.4" with minor "7" yields "2.4_7", while an empty minor yields "2.4".
				if (ObjectHelper.isNotVoid(minorRevision))
				{
					v += "_" + minorRevision;
				}
				respond(t, v, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// ----------------------------------------------
			// OPTIONS
			// ----------------------------------------------
			else if (OPTIONS.equals(t.getRequest().getMethod())) 
			{
				respond(t, null, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// -----------------------------------------------
			// OTHERS
			// -----------------------------------------------
			else 
			{
				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
				servingTime.record(System.nanoTime() - now);
				return;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
		servingTime.record(System.nanoTime() - now);
		return;
	}

	// ---------------------------------------------------------------------------
	//                     state operations
	// ---------------------------------------------------------------------------
	// /config/operation/state            				  				GET, POST, OPTIONS
	// returns/expects a JSON object of type				  			{string}
	// RUNNING|STOPPED|SHUTDOWN

	private void handleState(AsyncNIOServer.HttpCall t) throws IOException 
	{
		// GET returns the monitor's run status for the only device; POST parses the body as a run
		// status name and switches the device to it.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, t);
		if (debug) 
		{
			printHeaders(t);
		}
		//
		Exception ex = null;
		try 
		{
			checkCaller(t);
		} 
		catch (IOException e) 
		{
			respond(t, e.getMessage(), HTTP_ERROR_SERVER);
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			respond(t, null, HTTP_ERROR_UNAUTHORIZED);
			servingTime.record(System.nanoTime() - now);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequest().getMethod()));
			// ----------------------------------------------
			// GET
			// ----------------------------------------------
			if (GET.equals(t.getRequest().getMethod())) 
			{
				// getTheOnlyDeviceOrFail's exception, if thrown, lands in the outer catch and
				// becomes a 500.
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				DeviceMonitor.RunningStatus.RunStatus rs = DeviceManager.getGlobal().getMonitor().getRunningMode(d).getStatus();
				respond(t, rs.toString(), HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// ----------------------------------------------
			// POST
			// ----------------------------------------------
			else if (POST.equals(t.getRequest().getMethod())) 
			{
				// The body is read before the device lookup, so it is logged even when that lookup
				// then fails.
				byte[] body = t.getRequest().getMessageBody().getBytes();
				logRequestBody(ID, t, body);
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				if (body != null && body.length > 0)
				{
					DeviceMonitor.RunningStatus.RunStatus rs = null;
					try
					{
						// Enum valueOf is case-sensitive and the body is not trimmed, so "RUNNING"
						// parses while "running" or "RUNNING" followed by a newline gives 400.
						rs = DeviceMonitor.RunningStatus.RunStatus.valueOf(new String(body));
					}
					catch (IllegalArgumentException e)
					{
						respond(t, null, HTTP_ERROR_INVALID_REQ);
						servingTime.record(System.nanoTime() - now);
						return;
					}
					if (rs == null)
					{
						respond(t, null, HTTP_METHOD_NOT_ALLOWED);
						servingTime.record(System.nanoTime() - now);
						return;
					}
					// Only RUNNING, STOPPED and SHUTDOWN may be posted; any other run status
					// constant that parses is answered with 405.
					if (!DeviceMonitor.RunningStatus.RunStatus.RUNNING.equals(rs) &&
					    !DeviceMonitor.RunningStatus.RunStatus.STOPPED.equals(rs) &&
						!DeviceMonitor.RunningStatus.RunStatus.SHUTDOWN.equals(rs))
					{
						respond(t, null, HTTP_METHOD_NOT_ALLOWED);
						servingTime.record(System.nanoTime() - now);
						return;
					}
					DeviceUtil.switchRunningStatus(d, rs);					
					log.info("Changed state to: " + rs);
					// Echoes the raw body text rather than the status re-read from the monitor.
					respond(t, new String(body), HTTP_OK_STATUS);
					servingTime.record(System.nanoTime() - now);
					return;
				}
				respond(t, null, HTTP_ERROR_INVALID_REQ);
				servingTime.record(System.nanoTime() - now);
				return;		
			}
			// ----------------------------------------------
			// OPTIONS
			// ----------------------------------------------
			else if (OPTIONS.equals(t.getRequest().getMethod())) 
			{
				respond(t, null, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
			}
			// -----------------------------------------------
			// OTHERS
			// -----------------------------------------------
			else 
			{
				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
				servingTime.record(System.nanoTime() - now);
			}
			return;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
		servingTime.record(System.nanoTime() - now);
	}

	// ---------------------------------------------------------------------------
	//                     device's mode operations
	// ---------------------------------------------------------------------------
	// /config/operation/devicemode             	  				GET, POST, OPTIONS
	// returns/expects a JSON object of type       					{string}

	private void handleDeviceMode(AsyncNIOServer.HttpCall t) throws IOException 
	{
		// GET returns the device's active mode identifier; POST hands the raw body text to
		// switchDeviceMode, whose failures surface as 500 through the outer catch.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, t);
		if (debug) 
		{
			printHeaders(t);
		}
		//
		Exception ex = null;
		try 
		{
			checkCaller(t);
		} 
		catch (IOException e) 
		{
			respond(t, e.getMessage(), HTTP_ERROR_SERVER);
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			respond(t, null, HTTP_ERROR_UNAUTHORIZED);
			servingTime.record(System.nanoTime() - now);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequest().getMethod()));
			// ----------------------------------------------
			// GET
			// ----------------------------------------------
			if (GET.equals(t.getRequest().getMethod())) 
			{
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				String mode = d.getActiveDeviceMode();
				respond(t, mode.toString(), HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// ----------------------------------------------
			// POST
			// ----------------------------------------------
			else if (POST.equals(t.getRequest().getMethod())) 
			{
				byte[] body = t.getRequest().getMessageBody().getBytes();
				logRequestBody(ID, t, body);
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				if (body != null && body.length > 0)
				{
					DeviceUtil.switchDeviceMode(d, new String(body));					
					// Logs the mode read back from the device after the switch, which may show how
					// the switch was applied while the response still echoes the body.
					log.info("Changed device mode to: " + d.getActiveDeviceMode());
					respond(t, new String(body), HTTP_OK_STATUS);
					servingTime.record(System.nanoTime() - now);
					return;
				}
				respond(t, null, HTTP_ERROR_INVALID_REQ);
				servingTime.record(System.nanoTime() - now);
				return;		
			}
			// ----------------------------------------------
			// OPTIONS
			// ----------------------------------------------
			else if (OPTIONS.equals(t.getRequest().getMethod())) 
			{
				respond(t, null, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// -----------------------------------------------
			// OTHERS
			// -----------------------------------------------
			else 
			{
				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
				servingTime.record(System.nanoTime() - now);
				return;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
		servingTime.record(System.nanoTime() - now);
		return;
	}

	// ---------------------------------------------------------------------------
	//                     device's readModes operations
	// ---------------------------------------------------------------------------
	// /config/operation/readmodes              	  				GET, OPTIONS
	// returns a JSON list of object of type       					{string}

	private void handleReadModes(AsyncNIOServer.HttpCall t) throws IOException 
	{
		// GET-only listing of the device's read modes as a JSON array of strings; OPTIONS gets an
		// empty 200 and other methods 405.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, t);
		if (debug) 
		{
			printHeaders(t);
		}
		//
		Exception ex = null;
		try 
		{
			checkCaller(t);
		} 
		catch (IOException e) 
		{
			respond(t, e.getMessage(), HTTP_ERROR_SERVER);
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			respond(t, null, HTTP_ERROR_UNAUTHORIZED);
			servingTime.record(System.nanoTime() - now);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			processCORS(t, Arrays.asList(GET, OPTIONS), OPTIONS.equals(t.getRequest().getMethod()));
			// ----------------------------------------------
			// GET
			// ----------------------------------------------
			if (GET.equals(t.getRequest().getMethod())) 
			{
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				// TransformCollection maps each element through transform before JSONUtil
				// serialises it, so the array holds one string per read mode, each the toString of
				// that mode's getMode().
				respond(t, JSONUtil.toJSON(new TransformCollection<String>(d.getReadModes()) 
											{
												@Override
												public String transform(Object object) 
												{
													return ((RFIDReadMode) object).getMode().toString();
												}
											}), 
									   HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
			}
			// ----------------------------------------------
			// OPTIONS
			// ----------------------------------------------
			else if (OPTIONS.equals(t.getRequest().getMethod())) 
			{
				respond(t, null, HTTP_OK_STATUS);
			}
			else 
			{
				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
			}
			// A single timing record here covers the GET, OPTIONS and other-method branches alike.
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
		servingTime.record(System.nanoTime() - now);
		return;
	}

	// ---------------------------------------------------------------------------
	//                     device's readMode operations
	// ---------------------------------------------------------------------------
	// /config/operation/readmode              	  					GET, POST, OPTIONS
	// returns/expects a JSON object of type       					{string}

	private void handleReadMode(AsyncNIOServer.HttpCall t) throws IOException 
	{
		// GET returns the active RFIDOperationMode; POST parses the body as an RFIDOperationMode
		// constant name and switches the device to it.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, t);
		if (debug) 
		{
			printHeaders(t);
		}
		//
		Exception ex = null;
		try 
		{
			checkCaller(t);
		} 
		catch (IOException e) 
		{
			respond(t, e.getMessage(), HTTP_ERROR_SERVER);
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			respond(t, null, HTTP_ERROR_UNAUTHORIZED);
			servingTime.record(System.nanoTime() - now);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			processCORS(t, Arrays.asList(GET, OPTIONS, POST), OPTIONS.equals(t.getRequest().getMethod()));
			// ----------------------------------------------
			// GET
			// ----------------------------------------------
			if (GET.equals(t.getRequest().getMethod())) 
			{
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				RFIDOperationMode mode = d.getActiveReadMode();
				respond(t, mode.toString(), HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// ----------------------------------------------
			// POST
			// ----------------------------------------------
			else if (POST.equals(t.getRequest().getMethod())) 
			{
				byte[] body = t.getRequest().getMessageBody().getBytes();
				logRequestBody(ID, t, body);
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				if (body != null && body.length > 0)
				{
					RFIDOperationMode mode = null;
					try
					{
						// The same case-sensitive, untrimmed enum parsing as in handleState: an
						// unknown or mis-cased name gives 400.
						mode = RFIDOperationMode.valueOf(new String(body));
					}
					catch (IllegalArgumentException e)
					{
						respond(t, null, HTTP_ERROR_INVALID_REQ);
						servingTime.record(System.nanoTime() - now);
						return;
					}
					if (mode == null)
					{
						respond(t, null, HTTP_METHOD_NOT_ALLOWED);
						servingTime.record(System.nanoTime() - now);
						return;
					}
					DeviceUtil.switchReadMode(d, mode);
					log.info("Changed read mode to: " + d.getActiveReadMode());
					// Answers with the parsed mode's toString, not the raw body, so the reply
					// always names an RFIDOperationMode constant.
					respond(t, mode.toString(), HTTP_OK_STATUS);
					servingTime.record(System.nanoTime() - now);
					return;
				}
				respond(t, null, HTTP_ERROR_INVALID_REQ);
				servingTime.record(System.nanoTime() - now);
				return;		
			}
			// ----------------------------------------------
			// OPTIONS
			// ----------------------------------------------
			else if (OPTIONS.equals(t.getRequest().getMethod())) 
			{
				respond(t, null, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// -----------------------------------------------
			// OTHERS
			// -----------------------------------------------
			else 
			{
				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
				servingTime.record(System.nanoTime() - now);
				return;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
		servingTime.record(System.nanoTime() - now);
		return;
	}

	// ---------------------------------------------------------------------------
	//                     device's modes operations
	// ---------------------------------------------------------------------------
	// /config/operation/devicemodes               	  				GET, OPTIONS
	// returns a JSON list of object of type       					{string}

	private void handleDeviceModes(AsyncNIOServer.HttpCall t) throws IOException 
	{
		// GET-only listing of the device's mode identifiers as a JSON array, built the same way as
		// the read-mode list.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, t);
		if (debug) 
		{
			printHeaders(t);
		}
		//
		Exception ex = null;
		try 
		{
			checkCaller(t);
		} 
		catch (IOException e) 
		{
			respond(t, e.getMessage(), HTTP_ERROR_SERVER);
			servingTime.record(System.nanoTime() - now);
			return;
		} 
		catch (Exception e) 
		{
			respond(t, null, HTTP_ERROR_UNAUTHORIZED);
			servingTime.record(System.nanoTime() - now);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			processCORS(t, Arrays.asList(GET, OPTIONS), OPTIONS.equals(t.getRequest().getMethod()));
			// ----------------------------------------------
			// GET
			// ----------------------------------------------
			if (GET.equals(t.getRequest().getMethod())) 
			{
				Device d = DeviceUtil.getTheOnlyDeviceOrFail();
				respond(t, JSONUtil.toJSON(new TransformCollection<String>(d.getDeviceModes()) 
											{
												@Override
												public String transform(Object object) 
												{
													// Each DeviceMode is reduced to its getID value, the
													// same kind of identifier handleDeviceMode reports
													// as the active mode.
													return ((DeviceMode) object).getID();
												}
											}), 
									   HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
			}
			// ----------------------------------------------
			// OPTIONS
			// ----------------------------------------------
			else if (OPTIONS.equals(t.getRequest().getMethod())) 
			{
				respond(t, null, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
			}
			else 
			{
				respond(t, null, HTTP_METHOD_NOT_ALLOWED);
				servingTime.record(System.nanoTime() - now);
			}
			return;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		respond(t, ex.getMessage(), HTTP_ERROR_SERVER);
		servingTime.record(System.nanoTime() - now);
	}

	// ---------------------------------------------------------------------------
	//                                  mute operations
	// ---------------------------------------------------------------------------
	// /config/alarms/mute            GET, POST, PUT, OPTIONS
	// GET returns the mute state; POST/PUT expect a boolean in the body

	private void mute(AsyncNIOServer.HttpCall c) throws IOException 
	{
		// Reads or sets the mute flag of the configurator registered as "JSON" in AdvanNetManager;
		// POST and PUT are handled identically.
		long now = System.nanoTime();
		long ID = requestID.incrementAndGet();
		logRequestHeader(ID, c);
		if (debug) 
		{
			printHeaders(c);
		}
		//
		Exception ex = null;
		try 
		{
			checkCaller(c);
		} 
		catch (IOException e) 
		{
			// Unlike the other handlers, the caller-check failures here return without recording a
			// serving time.
			respond(c, e.getMessage(), HTTP_ERROR_SERVER);
			return;
		} 
		catch (Exception e) 
		{
			respond(c, null, HTTP_ERROR_UNAUTHORIZED);
			return;
		}
		// ---------------------------------------------------------------------------
		try 
		{
			processCORS(c, Arrays.asList(GET, OPTIONS, POST, PUT), OPTIONS.equals(c.getRequest().getMethod()));
			if (GET.equals(c.getRequest().getMethod())) 
			{
				// Only the GET reply is labelled application/json; its body is the bare literal
				// true or false.
				c.getResponse().addHeader("Content-Type", "application/json");
				respond(c, Boolean.toString(AdvanNetManager.getGlobal().getConfigurator("JSON").isMutted()), HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// ----------------------
			// MUTE
			// ----------------------
			else if (POST.equals(c.getRequest().getMethod()) || PUT.equals(c.getRequest().getMethod())) 
			{
				byte[] body = c.getRequest().getMessageBody().getBytes();
				logRequestBody(ID, c, body);
				if (body != null && body.length > 0)
				{
					// The body is trimmed by ByteUtil.trim and converted by figureOutBoolean with
					// false as its second argument; the result is applied with mute and the reply
					// carries no body.
					boolean b = ObjectHelper.figureOutBoolean(ByteUtil.trim(body), false);
					AdvanNetManager.getGlobal().getConfigurator("JSON").mute(b);
					respond(c, null, HTTP_OK_STATUS);
					servingTime.record(System.nanoTime() - now);
					return;
				}
				respond(c, null, HTTP_ERROR_INVALID_REQ);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// -----------------------
			// OPTIONS
			// -----------------------
			else if (OPTIONS.equals(c.getRequest().getMethod())) 
			{
				respond(c, null, HTTP_OK_STATUS);
				servingTime.record(System.nanoTime() - now);
				return;
			}
			// -----------------------
			// others
			// -----------------------
			else 
			{
				respond(c, null, HTTP_METHOD_NOT_ALLOWED); // OTHER HTTP
															// METHODS
				servingTime.record(System.nanoTime() - now);
				return;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ex = e;
		}
		respond(c, ex != null ? ex.getMessage() : null, HTTP_ERROR_SERVER); // ERROR
		servingTime.record(System.nanoTime() - now);
	}

	/**
	 * Stopping the HTTP2 service.
	 */
	@Override
	public synchronized void stop() 
	{
		// Only a running, enabled service is stopped. If destroy throws, the exception is printed
		// and running stays true, so a later stop call can try again.
		if (!GLOBAL_DISABLE && this.enabled && this.running) 
		{
			if (log.isDebugEnabled()) 
			{
				log.info("Service: stopping " + getServiceName() + "...");
			}
			try 
			{
				if(server!=null) 
				{
					server.destroy();
				}
				this.running = false;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the listening port.
	 * @return Listening port.
	 */
	public int getPort()
	{
		return port;
	}
	
	/**
	 * Returns if the service is disabled.
	 * @return If the service is disabled.
	 */
	@Override
	public boolean isDisabled()
	{
		return super.isDisabled();
	}
	
	/**
	 * Process CORS requests
	 * @param allowedMethods Allowed methods.
	 * @param options If it is an OPTIONS request. Will respond accordingly.
	 * @throws Exception If the request is not authorized.
	 */
	protected void processCORS(AsyncNIOServer.HttpCall t, List<String> allowedMethods, boolean options) throws Exception 
	{
		// No Origin header means a non-browser or same-origin call, which returns here with no
		// CORS headers and no method or origin checks.
		String origin = t.getRequest().getHeaders().get(HEADER_CORS_ORIGIN);
		if (ObjectHelper.isVoid(origin)) 
		{
			return; // not a CORS request
		}
		// After the return above, only the literal origin "null" can fail this test, and only
		// while allowAllCorsOrigins is off.
		if (!this.allowAllCorsOrigins && (origin == null || ObjectHelper.isVoid(origin) || "null".equalsIgnoreCase(origin))) 
		{
			throw new Exception("INVALID_CORS_HEADER[" + HEADER_CORS_ORIGIN + "] " + origin);
		}
		// Checks the actual request method; a preflight arrives as OPTIONS, which every handler's
		// list includes, so the requested method only reaches isAuthorized.
		if (!allowedMethods.contains(t.getRequest().getMethod())) 
		{
			throw new Exception("CORS_REQUEST_METHOD_NOT_ALLOWED");
		}
		String reqMethods = t.getRequest().getHeader(HEADER_CORS_ACRM);
		// Access-Control-Request-Method is split on commas; without the header an empty list is
		// passed.
		List<String> methods = (reqMethods != null) ? StringUtil.toList(reqMethods.trim(), ",") : Collections.EMPTY_LIST;
		if (!isAuthorized(origin, methods)) 
		{
			throw new Exception("CORS_REQUEST_NOT_AUTHORIZED");
		} 
		else 
		{
			// Echoes the caller's own origin rather than a wildcard, which browsers require
			// alongside the Access-Control-Allow-Credentials header added below.
			t.getResponse().addHeader(HEADER_CORS_ACAO, origin);
		}
		if (options)
		{
			// Preflight replies advertise the configured lists, not the per-handler allowedMethods
			// list.
			t.getResponse().addHeader(HEADER_CORS_ACAM, this.allowedCorsAllowMethods);
			t.getResponse().addHeader(HEADER_CORS_ACAH, this.allowedCorsAllowHeaders);
			t.getResponse().addHeader("Content-Type", "application/json");
			t.getResponse().addHeader("Access-Control-Allow-Credentials", "true");
		}
	}

	/**
	 * Checks the origin against the allowed list.
	 * @param origin Origin
	 * @param methods Methods
	 * @return If the request is authorized.
	 */
	protected boolean isAuthorized(String origin, List<String> methods) 
	{
		for (String authorized : this.allowedCorsOrigins) 
		{
			if (allowAllCorsOrigins || origin.equals(authorized) || origin.endsWith("://" + authorized)) 
			{
				return true; // methods are not checked here
			}
		}
		return false;
	}
	
	/**
	 * Logs each request header name with its value list; the handlers call it only when debug is
	 * on.
	 */
	protected void printHeaders(AsyncNIOServer.HttpCall t) 
	{
		log.info("Request headers:");
		t.getRequest().getHeaders().forEach((n, l) -> 
		{
			log.info("Name[" + n + "] " + l);
		});
	}
	
	protected void printResponseHeaders(AsyncNIOServer.HttpCall t) 
	{
		log.info("Response headers:");
		t.getResponse().getHeaders().forEach((n, l) -> 
		{
			log.info("Name[" + n + "] " + l);
		});
	}
	
	/**
	 * One info line per request: method, remote address, the requestID number and the requested
	 * path, letting log lines for one request be tied to its body line.
	 */
	protected void logRequestHeader(long id, AsyncNIOServer.HttpCall call) 
	{
		log.info("[" + call.getRequest().getMethod() + "] Client[" + call.getRequest().getRemoteAddress()+ "][" + id + "] " + call.getRequest().getFile());
	}
	
	/**
	 * Decodes the body with the platform default charset, the same decoding the handlers use when
	 * parsing it.
	 */
	protected void logRequestBody(long id, AsyncNIOServer.HttpCall t, byte[] body) 
	{
		if (body != null) 
		{
			log.info("Client[" + t.getRequest().getRemoteAddress() + "][" + id + "] Request: " + new String(body));
		}
	}
	
	/**
	 * The three-argument form always passes false for chunked, so the handlers get a fixed
	 * Content-Length body or an empty body.
	 */
	protected void respond(AsyncNIOServer.HttpCall t, String message, int status) throws IOException 
	{
		respond(t, message, status, false);
	}
	
	protected void respond(AsyncNIOServer.HttpCall t, String message, int status, boolean chunked) throws IOException 
	{
		// An empty or null message takes the else branch, which sets only the status and closes
		// the stream, so no Content-Length is added there.
		if (ObjectHelper.isNotVoid(message)) 
		{
			if (chunked) 
			{
				// Basic response header information
				t.getResponse().setStatus(status);
				t.getResponse().addHeader("Transfer-Encoding", Arrays.asList("chunked"));

				if (debug) 
				{
					printResponseHeaders(t);
				}

				// Body
				String msg = StringUtil.CRLF + message.length() + StringUtil.CRLF;
				msg += message + StringUtil.CRLF;
				msg += "0" + StringUtil.CRLF;
				msg += StringUtil.CRLF;
				msg += StringUtil.CRLF;
				if (verbose) 
				{
					log.info("Response");
					log.info(msg);
				}
				byte[] bb = msg.getBytes();
				OutputStream os = t.getResponse().getOutputStream();
				os.write(bb);
				os.flush();
				os.close();
			} 
			else 
			{
				// The Content-Length is the encoded byte count, so it stays correct for multi-byte
				// characters in the message.
				byte[] bb = message.getBytes();
				// Basic response header information
				t.getResponse().setStatus(status);
				t.getResponse().addHeader("Content-Length", bb.length);

				// Closing the stream finishes the response; it must follow setStatus and the
				// headers, since they are set on the response before its body is written.
				OutputStream os = t.getResponse().getOutputStream();
				os.write(bb);
				os.flush();
				os.close();
			}
		} 
		else 
		{
			// Basic response header information
			t.getResponse().setStatus(status);

			if (debug) 
			{
				printResponseHeaders(t);
			}

			OutputStream os = t.getResponse().getOutputStream();
			os.close();
		}
	}

	protected void checkCaller(AsyncNIOServer.HttpCall t) throws SocketException, UnknownHostException 
	{
		// The remote address is compared with this host's own addresses by NetworkUtil, so with
		// allowRemote off only local callers pass. Lookup failures surface as the declared
		// SocketException or UnknownHostException.
		if (!this.allowRemote && !NetworkUtil.isHostAddress(t.getRequest().getRemoteAddress().getAddress())) {
			throw new RuntimeException("No remote clients allowed.");
		}
	}
	
	/**
	 * On Cron event. Prints the stats if new requests were served.
	 * @return Always true.
	 */
	@Override
	public boolean callback(CronHandler handler) 
	{
		// Skips logging when no request arrived since the last tick, so an idle server writes no
		// repeated stats lines.
		if (this.lastPrintStats != requestID.get()) 
		{
			// requestID is read twice, so a request landing between the comparison and this read
			// is counted here and not printed again next tick.
			this.lastPrintStats = requestID.get();
			log.info("[STATS] Requests: " + this.lastPrintStats + ". Serving time Avg: " + servingTime.getMetrics().get(Metric.MetricValue.AvgValue) + " ns. Est Percentile[" + 0.99F + "] " + servingTime.getMetrics().get(Metric.MetricValue.Percentile_99) + " ns. Percentile[" + 0.99999F + "] " + servingTime.getMetrics().get(Metric.MetricValue.Percentile_99_999) + " ns");
			if (this.server != null) 
			{
				// The server's own serving-time metric, when it exposes one, is logged after the
				// handler-level figures.
				Metric m = this.server.getServingTimeMetric();
				if (m != null) 
				{
					log.info("[STATS][HTTPD] Serving time Avg: " + m.getMetrics().get(Metric.MetricValue.AvgValue) + " ns. Est percentile["+0.99F+"] " + m.getMetrics().get(Metric.MetricValue.Percentile_99) + " ns. Est percentile["+0.99999F+"] " + m.getMetrics().get(Metric.MetricValue.Percentile_99_999) + " ns");
				}
			}
		}
		return true;
	}
}

/*
 * Bridges HTTP requests to the global REST manager's HTTP connector. GET, POST and PUT each number
 * the request from a shared atomic counter, build a context map holding the connector and that ID,
 * ask the connector to handle the path as a READ, CREATE or UPDATE operation, and stream the
 * returned representation to the response. Only GET takes the content type and extra headers from
 * the connector's protocol object and resets it afterwards; POST and PUT always answer
 * application/xml. DELETE writes a fixed "Success" body without calling the connector. Two global
 * configuration flags turn on per-request logging and nanosecond timing.
 */
package com.welmevio.agent.web;

import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.RESTException;
import com.welmevio.framework.spec.rest.RESTManager;
import com.welmevio.framework.spec.rest.RESTProtocol;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.Representation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.log.ClassLog;

public class AdvanNetRESTServlet extends HttpServlet implements Servlet {

    /**
     * Both flags are read once at class load, so changing the setting needs a restart; this one
     * turns on the timing log lines.
     */
    private final static boolean DEBUG_TIME =
        ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.rest.DebugTime",
                "com.welmevio.rest.DebugTime", false);

    private final static boolean DEBUG =
        ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.rest.Debug",
                "com.welmevio.rest.Debug", false);

    private final static ClassLog log = ClassLog.getClassLog("[REST_SERVICE]");

    private static final long serialVersionUID = 1850220150861735628L;

    /**
     * Static, so it is shared by all instances and request threads; incrementAndGet gives each
     * request a distinct ID, the first being 1.
     */
    private static AtomicLong requestID = new AtomicLong(0);

    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        response.getWriter().println("Success");
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        long initial = 0;
        long process = 0;
        long send = 0;

        final long ID = requestID.incrementAndGet();

        if (DEBUG_TIME) {
            initial = System.nanoTime();
        }

        if (DEBUG) {
            log.info("GET-" + ID + "[" + request.getPathInfo() + "] from "
                    + request.getRemoteAddr());
        }

        // A path of "/" redirects relative to the current URL, while an empty path redirects to
        // the absolute /index.html; encodeRedirectURL may add a session ID.
        if ("/".equals(request.getPathInfo())) {
            String urlWithSessionID = response.encodeRedirectURL("index.html");
            response.sendRedirect(urlWithSessionID);
            return;
        } else if ("".equals(request.getPathInfo())) {
            String urlWithSessionID = response.encodeRedirectURL("/index.html");
            response.sendRedirect(urlWithSessionID);
            return;
        }

        RESTConnector conn = RESTManager.getGlobal().getManagement().getConnector(RESTProtocol.HTTP);

        Map<String, Object> ctx = new HashMap<String, Object>();

        ctx.put("CTX_CONNECTOR", conn);

        ctx.put("CTX_REQUEST_ID", ID);

        Representation r = null;

        try {
            // A RESTException ends the request with a 500 and no body from the connector.
            r = conn.handle(RESTService.Operation.READ, request.getPathInfo(), request, ctx);
        } catch (RESTException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (final OutOfMemoryError e) {
            log.fatal(e.getMessage(), e);

            // An OutOfMemoryError is logged as fatal and then the whole process exits with status
            // 45.
            System.exit(45);
        }

        if (DEBUG_TIME) {
            process = System.nanoTime();
        }

        RESTProtocol protocol = conn.getProtocol();

        // Content-Length is sent only for a positive length; otherwise none is set and the
        // container decides how to frame the body.
        if (r.getLength() > 0) {
            response.setContentLength(r.getLength());

            if (DEBUG) {
                log.info("GET-" + ID + "[" + request.getPathInfo() + "] Content-Length: "
                        + r.getLength());
            }
        }

        // A content type stored on the protocol under HTTP_CONTENT_TYPE overrides the
        // application/xml default.
        if (protocol.get("HTTP_CONTENT_TYPE") != null) {
            response.setContentType((String) protocol.get("HTTP_CONTENT_TYPE"));
        } else {
            response.setContentType("application/xml");
        }

        // custom headers

        Map<String, String> headers = (Map<String, String>) protocol.get("HTTP_HEADER");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                response.setHeader(entry.getKey(), entry.getValue());
            }
        }

        // Called only after the content type and headers have been copied into the response,
        // before the body is streamed.
        protocol.reset();

        FileUtil.inputStreamToOutputStream(r.getInputStream(), response.getOutputStream());

        if (DEBUG_TIME) {
            send = System.nanoTime();

            // Example with initial 0, process 2,500,000 ns and send 4,000,000 ns: logs 2500 us
            // process, 1500 us send, TOTAL 4 ms; integer division truncates each figure.
            log.info("GET-" + ID + "[" + request.getPathInfo() + "] process time: "
                    + ((process - initial) / 1000) + " us send time: "
                    + ((send - process) / 1000) + " us. TOTAL: " + ((send - initial) / 1000000)
                    + " ms.");
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        final long ID = requestID.incrementAndGet();

        long initial = 0;
        long process = 0;
        long send = 0;

        if (DEBUG_TIME) {
            initial = System.nanoTime();
        }

        if (DEBUG) {
            log.info("POST-" + ID + "[" + request.getPathInfo() + "] from "
                    + request.getRemoteAddr());
        }

        RESTConnector conn = RESTManager.getGlobal().getManagement().getConnector(RESTProtocol.HTTP);

        Map<String, Object> ctx = new HashMap<String, Object>();

        ctx.put("CTX_CONNECTOR", conn);

        ctx.put("CTX_REQUEST_ID", ID);

        Representation r = null;

        try {
            // POST is handled as a CREATE on the same connector, with the same context keys as
            // GET.
            r = conn.handle(RESTService.Operation.CREATE, request.getPathInfo(), request, ctx);
        } catch (RESTException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        if (DEBUG_TIME) {
            process = System.nanoTime();
        }

        // Unlike GET, the protocol's content type and headers are not consulted here.
        response.setContentType("application/xml");

        if (r.getLength() > 0) {
            response.setContentLength(r.getLength());

            if (DEBUG) {
                log.info("POST-" + ID + "[" + request.getPathInfo() + "] Content-Length: "
                        + r.getLength());
            }
        }

        FileUtil.inputStreamToOutputStream(r.getInputStream(), response.getOutputStream());

        if (DEBUG_TIME) {
            send = System.nanoTime();

            log.info("POST-" + ID + "[" + request.getPathInfo() + "] process time: "
                    + ((process - initial) / 1000) + " us send time: "
                    + ((send - process) / 1000) + " us. TOTAL: " + ((send - initial) / 1000000)
                    + " ms.");
        }
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        final long ID = requestID.incrementAndGet();

        long initial = 0;
        long process = 0;
        long send = 0;

        if (DEBUG_TIME) {
            initial = System.nanoTime();
        }

        if (DEBUG) {
            log.info("PUT-" + ID + "[" + request.getPathInfo() + "] from "
                    + request.getRemoteAddr());
        }

        RESTConnector conn = RESTManager.getGlobal().getManagement().getConnector(RESTProtocol.HTTP);

        Map<String, Object> ctx = new HashMap<String, Object>();

        ctx.put("CTX_CONNECTOR", conn);

        ctx.put("CTX_REQUEST_ID", ID);

        Representation r = null;

        try {
            r = conn.handle(RESTService.Operation.UPDATE, request.getPathInfo(), request, ctx);
        } catch (RESTException e) {
            // PUT logs failures through the class log, where GET and POST print the stack trace to
            // standard error.
            log.error("Error procesing PUT request", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        if (DEBUG_TIME) {
            process = System.nanoTime();
        }

        response.setContentType("application/xml");

        // Same rule as GET: a length is set only when the representation reports more than zero
        // bytes.
        if (r.getLength() > 0) {
            response.setContentLength(r.getLength());

            if (DEBUG) {
                log.info("PUT-" + ID + "" + request.getPathInfo() + "] Content-Length: "
                        + r.getLength());
            }
        }

        FileUtil.inputStreamToOutputStream(r.getInputStream(), response.getOutputStream());

        if (DEBUG_TIME) {
            send = System.nanoTime();

            // Same microsecond and millisecond arithmetic as the GET timing line.
            log.info("PUT-" + ID + "[" + request.getPathInfo() + "] process time: "
                    + ((process - initial) / 1000) + " us send time: "
                    + ((send - process) / 1000) + " us. TOTAL: " + ((send - initial) / 1000000)
                    + " ms.");
        }
    }
}

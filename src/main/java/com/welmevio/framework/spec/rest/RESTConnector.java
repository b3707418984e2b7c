/*
 * Routes a request to a REST service and turns its answer into a Representation. handle splits the
 * path into a context name and a rest, asks that context's resolver for the service, and calls the
 * method that matches the operation. Exceptions raised during the lookup or the service call
 * become INTERNAL_ERROR messages. Requests for a context can only succeed after addContext has
 * registered it.
 */
package com.welmevio.framework.spec.rest;

import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawStreamResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTReadMessage;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import net.ihg.util.FileUtil;
import net.ihg.util.xmap.XMapUtil;

/**
 * The HTTP connector: the first path segment names the context, whose resolver gives the service
 * for the rest of the path. Every answer is rendered as XML.
 */
public class RESTConnector {

	private final RESTProtocol protocol = new RESTProtocol();

	/**
	 * Maps each context name to its resolver; a concurrent map lets contexts be added while
	 * requests are being served.
	 */
	private final Map<String, ObjectResolver> contexts = new ConcurrentHashMap<String, ObjectResolver>();

	/**
	 * Counts the requests handled.
	 */
	private final Metric requests = MetricsManager.getGlobal().getManagement().registerMetric("/rest/requests", Metric.MetricType.Counter);

	public RESTProtocol getProtocol() {
		return protocol;
	}

	public void addContext(String name, ObjectResolver resolver) {
		contexts.put(name, resolver);
	}

	public Representation handle(RESTService.Operation op, String path, Object request, Map<String, Object> ctx)
		throws RESTException {

		requests.record(1);
		// Example: "/config/devices/x" gives action "config/devices/x", context "config" and rest
		// "devices/x". A path with no second slash uses the whole action as the context with an
		// empty rest, and null gives an empty context.
		String action = (path == null) ? "" : (path.startsWith("/") ? path.substring(1) : path);
		int i = action.indexOf('/');
		String context = (i < 0) ? action : action.substring(0, i);
		String rest = (i < 0) ? "" : action.substring(i + 1);

		RESTResponseMessage msg;
		try {
			ObjectResolver resolver = contexts.get(context);
			ObjectResolved resolved = (resolver == null) ? null : resolver.resolve(rest);

			if (resolved == null || !(resolved.getObject() instanceof RESTService)) {
				msg = new RESTErrorMessage(action, RESTErrorMessage.Error.NO_RUNTIME_OBJECT_FOUND,
						"No REST service for context: " + context);
			} else {
				RESTService service = (RESTService) resolved.getObject();
				// The service receives the resolver's relative context through ctx under
				// LAST_PART. ctx must be non-null and mutable, or this put throws and the request
				// ends as INTERNAL_ERROR.
				ctx.put("LAST_PART", resolved.getRelativeContext());

				// A request of any other non-null type throws ClassCastException here and is
				// reported as INTERNAL_ERROR.
				HttpServletRequest http = (HttpServletRequest) request;
				String body = null;
				// The body is read only for non-READ operations, so a READ message always has a
				// null body; a null request gives a null body and query.
				if (op != RESTService.Operation.READ && http != null) {
					body = new String(FileUtil.inputStreamToByteArray(http.getInputStream()), StandardCharsets.UTF_8);
				}
				String query = (http == null) ? null : http.getQueryString();

				switch (op) {
				case READ:
					msg = service.read(new RESTReadMessage(action, query, body), ctx);
					break;
				case CREATE:
					msg = service.create(new RESTRequestMessage(action, query, body), ctx);
					break;
				case UPDATE:
					msg = service.update(new RESTRequestMessage(action, query, body), ctx);
					break;
				default:
					msg = service.delete(new RESTRequestMessage(action, query, body), ctx);
				}
			}
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null".
			msg = new RESTErrorMessage(action, RESTErrorMessage.Error.INTERNAL_ERROR, String.valueOf(e.getMessage()), e);
		}
		return render(msg);
	}

	/**
	 * Errors of the services come back as error messages, so the front end always gets a
	 * representation. A null answer is an empty body; a raw stream is sent as it is; any other message as XML.
	 */
	private Representation render(RESTResponseMessage msg) {
		if (msg == null) {
			return new Representation(new byte[0]);
		}
		if (msg instanceof RESTRawStreamResponseMessage) {
			return new Representation(((RESTRawStreamResponseMessage) msg).getInputStream(), -1);
		}
		return new Representation(XMapUtil.toXMLDocument(msg.getXMLName(), msg.toXMap()).getBytes(StandardCharsets.UTF_8));
	}
}

package com.welmevio.httpd;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ihg.util.log.ClassLog;

/**
 * Small HTTP server on the JDK's NIO based HTTP server.
 * 
 * A handler is registered by path; a request goes to the handler of the longest registered path
 * that starts it. Handlers run on a small executor. The response is sent on the first write, flush
 * or close of its output stream: with the Content-Length header the handler set it is of fixed
 * length, without one it is chunked (or empty when the stream is closed unwritten). A call the
 * handler leaves unanswered is answered with its status and no body. Each call is timed (ns)
 * into the serving time metric.
 */
public class AsyncNIOServer
{
	private static ClassLog log = ClassLog.getClassLog("[HTTPD]");
	private static final int THREADS = 4;
	
	private final int port;
	private final boolean debug;
	private final HttpServer server;
	private final Metric servingTime;
	private ExecutorService executor;
	
	@FunctionalInterface
	public interface CallHandler
	{
		void handle(HttpCall call) throws IOException;
	}
	
	public static class Builder
	{
		private final int port;
		private boolean debug;
		
		public Builder(int port)
		{
			this.port = port;
		}
		
		/**
		 * The JDK's server channel binds with SO_REUSEADDR on already (Unix); taken for the callers.
		 */
		public Builder reuseAddr(boolean reuseAddr)
		{
			return this;
		}
		
		/**
		 * Logs each served call.
		 */
		public Builder debug(boolean debug)
		{
			this.debug = debug;
			return this;
		}
		
		public AsyncNIOServer createServer() throws IOException
		{
			return new AsyncNIOServer(port, debug);
		}
	}
	
	private AsyncNIOServer(int port, boolean debug) throws IOException
	{
		this.port = port;
		this.debug = debug;
		this.server = HttpServer.create();
		this.servingTime = MetricsManager.getGlobal().getManagement().registerMetric("/httpd/" + port + "/servingTime", Metric.MetricType.Percentile);
	}
	
	public void registerCallHandler(String path, CallHandler handler)
	{
		server.createContext(path, exchange -> serve(handler, exchange));
	}
	
	/**
	 * Binds the port (all addresses) and starts serving.
	 */
	public void execute() throws IOException
	{
		server.bind(new InetSocketAddress(port), 0);
		executor = Executors.newFixedThreadPool(THREADS, r -> 
		{
			Thread t = new Thread(r, "HTTPD-" + port);
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}
	
	public void destroy()
	{
		server.stop(0);
		if (executor != null)
		{
			executor.shutdownNow();
		}
	}
	
	public Metric getServingTimeMetric()
	{
		return servingTime;
	}
	
	private void serve(CallHandler handler, HttpExchange exchange)
	{
		long now = System.nanoTime();
		HttpCall call = new HttpCall(exchange);
		try
		{
			handler.handle(call);
		}
		catch (Throwable e)
		{
			log.error("Error serving " + exchange.getRequestURI() + ": " + e, e);
			call.response.status = 500;
		}
		try
		{
			call.response.getOutputStream().close();
		}
		catch (IOException e)
		{
			log.warn("Error ending " + exchange.getRequestURI() + ": " + e.getMessage());
		}
		exchange.close();
		long time = System.nanoTime() - now;
		servingTime.record(time);
		if (debug)
		{
			log.info("[" + exchange.getRequestMethod() + "] " + exchange.getRequestURI() + " " + call.response.status + " " + (time / 1000) + " us");
		}
	}
	
	public static class HttpCall
	{
		private final Request request;
		private final Response response;
		
		HttpCall(HttpExchange exchange)
		{
			this.request = new Request(exchange);
			this.response = new Response(exchange);
		}
		
		public Request getRequest()
		{
			return request;
		}
		
		public Response getResponse()
		{
			return response;
		}
	}
	
	public static class Request
	{
		private final HttpExchange exchange;
		private Map<String, String> headers;
		private MessageBody body;
		
		Request(HttpExchange exchange)
		{
			this.exchange = exchange;
		}
		
		public String getMethod()
		{
			return exchange.getRequestMethod();
		}
		
		/**
		 * @return Headers by name (any case); the values of a repeated header joined by commas.
		 */
		public Map<String, String> getHeaders()
		{
			if (headers == null)
			{
				headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				exchange.getRequestHeaders().forEach((n, l) -> headers.put(n, String.join(",", l)));
			}
			return headers;
		}
		
		public String getHeader(String name)
		{
			return getHeaders().get(name);
		}
		
		public MessageBody getMessageBody() throws IOException
		{
			if (body == null)
			{
				body = new MessageBody(exchange.getRequestBody().readAllBytes());
			}
			return body;
		}
		
		public InetSocketAddress getRemoteAddress()
		{
			return exchange.getRemoteAddress();
		}
		
		/**
		 * @return Path and query, as requested.
		 */
		public String getFile()
		{
			return exchange.getRequestURI().toString();
		}
	}
	
	public static class MessageBody
	{
		private final byte[] bytes;
		
		MessageBody(byte[] bytes)
		{
			this.bytes = bytes;
		}
		
		public byte[] getBytes()
		{
			return bytes;
		}
	}
	
	public static class Response
	{
		private final HttpExchange exchange;
		private final Headers headers = new Headers();
		private int status = 200;
		private boolean sent;
		private OutputStream out;
		
		Response(HttpExchange exchange)
		{
			this.exchange = exchange;
		}
		
		public void setStatus(int status)
		{
			this.status = status;
		}
		
		public Map<String, List<String>> getHeaders()
		{
			return headers;
		}
		
		/**
		 * Adds a header; a collection adds one value per element.
		 */
		public void addHeader(String name, Object value)
		{
			if (value instanceof Collection)
			{
				for (Object o : (Collection<?>) value)
				{
					headers.add(name, String.valueOf(o));
				}
			}
			else
			{
				headers.add(name, String.valueOf(value));
			}
		}
		
		/**
		 * @return The body stream; always the same one.
		 */
		public OutputStream getOutputStream()
		{
			if (out == null)
			{
				out = new OutputStream()
				{
					@Override
					public void write(int b) throws IOException
					{
						send(false).write(b);
					}
					
					@Override
					public void write(byte[] b, int off, int len) throws IOException
					{
						send(false).write(b, off, len);
					}
					
					@Override
					public void flush() throws IOException
					{
						send(false).flush();
					}
					
					@Override
					public void close() throws IOException
					{
						send(true).close();
					}
				};
			}
			return out;
		}
		
		/**
		 * Sends status and headers once. The JDK sets Content-Length and Transfer-Encoding itself
		 * from the length passed: the handler's Content-Length, else chunked, or none when closing unwritten.
		 */
		private OutputStream send(boolean closing) throws IOException
		{
			if (!sent)
			{
				sent = true;
				String length = headers.getFirst("Content-Length");
				headers.forEach((n, l) -> 
				{
					if (!n.equalsIgnoreCase("Content-Length") && !n.equalsIgnoreCase("Transfer-Encoding"))
					{
						exchange.getResponseHeaders().put(n, l);
					}
				});
				// the JDK's lengths: -1 no body, 0 chunked, n fixed
				long len = closing ? -1 : 0;
				if (length != null)
				{
					len = Long.parseLong(length.trim());
					if (len == 0)
					{
						len = -1;
					}
				}
				exchange.sendResponseHeaders(status, len);
			}
			return exchange.getResponseBody();
		}
	}
}

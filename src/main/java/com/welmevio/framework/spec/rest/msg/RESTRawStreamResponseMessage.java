package com.welmevio.framework.spec.rest.msg;

import java.io.InputStream;
import java.util.Map;

/**
 * A stream sent as the body as it is.
 */
public class RESTRawStreamResponseMessage extends RESTResponseMessage {

	private final InputStream in;

	public RESTRawStreamResponseMessage(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}

	public String getXMLName() {
		return "stream";
	}

	public Map<String, Object> toXMap() {
		return null;
	}
}

package com.welmevio.util;

import java.util.Map;

/**
 * An object described by parameters.
 */
public interface Specifiable {

	/**
	 * Each parameter's name and the form of its value.
	 */
	Map<String, String> getSpecification();
}

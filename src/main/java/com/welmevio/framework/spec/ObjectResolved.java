/*
 * The result of resolving a path: the object found, plus the original and the remaining context.
 */
package com.welmevio.framework.spec;

public interface ObjectResolved {

	String getOriginalContext();

	Object getObject();

	String getRelativeContext();
}

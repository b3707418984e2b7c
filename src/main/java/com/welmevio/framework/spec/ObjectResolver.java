package com.welmevio.framework.spec;

/**
 * Resolves the rest of a path (after the context name) to the object that serves it.
 */
public interface ObjectResolver {

	ObjectResolved resolve(String context);
}

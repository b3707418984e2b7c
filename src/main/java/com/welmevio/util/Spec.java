package com.welmevio.util;

/**
 * Marks a specification object that is not XMLMarshallable itself; REST answers wrap it.
 */
public interface Spec {
}

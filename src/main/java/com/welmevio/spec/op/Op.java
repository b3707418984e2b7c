package com.welmevio.spec.op;

/**
 * An operation that a device runs on a tag.
 */
public interface Op
{
}

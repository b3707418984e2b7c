package com.welmevio.spec.model;

/**
 * Data of a tag kept beside its EPC: TID, its tag ID memory (hex).
 */
public enum TagDataValueId
{
	TID
}

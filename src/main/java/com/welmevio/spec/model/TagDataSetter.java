package com.welmevio.spec.model;

public interface TagDataSetter
{
	/**
	 * Sets a value of the tag in a data layer (0: what the reader read).
	 */
	void setDataInLayer(int layer, TagDataValueId id, Object value);
}

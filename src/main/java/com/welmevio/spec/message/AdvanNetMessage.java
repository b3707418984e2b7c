package com.welmevio.spec.message;

/**
 * A message that names the AdvanNet instance that sends it.
 */
public interface AdvanNetMessage
{
	void setAdvanNetId(String id);
}

package com.welmevio.util;

public class EventUtil
{
	/**
	 * Queue an event for the event thread, unless 10 events wait already.
	 */
	public static final int RUNTIME_ASYNCH_MAX_10 = 10;
}

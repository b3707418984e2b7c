/*
 * Shared registry that hands out formatters by ID.
 */
package com.welmevio.framework.spec.syndicate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ihg.util.ConfigurationHelper;

/**
 * Formatters by ID, created from the settings "syndicate.formatter.<id>".
 */
public class SyndicateManager {

	private static final SyndicateManager global = new SyndicateManager();

	private final Map<String, SyndicateFormatter> formatters = new ConcurrentHashMap<String, SyndicateFormatter>();

	public static SyndicateManager getGlobal() {
		return global;
	}

	public SyndicateFormatter getFormatterForId(String id) {
		// The first request for an ID builds the formatter from its setting and caches it. If the
		// helper yields null, nothing is stored and the next call tries again.
		return formatters.computeIfAbsent(id,
				k -> (SyndicateFormatter) new ConfigurationHelper("syndicate.formatter.").getObject(k));
	}
}

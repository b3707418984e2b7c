/*
 * Turns a feed into its serialized text form.
 */
package com.welmevio.framework.spec.syndicate;

public interface SyndicateFormatter {

	String serialize(SyndicateFeed feed);
}

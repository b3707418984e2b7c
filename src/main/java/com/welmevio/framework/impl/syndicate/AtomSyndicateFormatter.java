/*
 * Writes a feed as Atom XML text in one pass. The feed is stamped with the last entry's time, and
 * entries are numbered from 1 in list order.
 */
package com.welmevio.framework.impl.syndicate;

import com.welmevio.framework.spec.syndicate.SyndicateFeed;
import com.welmevio.framework.spec.syndicate.SyndicateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes a feed as an Atom 1.0 document.
 */
public class AtomSyndicateFormatter implements SyndicateFormatter {

	public String serialize(SyndicateFeed feed) {
		// A new formatter is made for each call, since SimpleDateFormat is not thread-safe; UTC
		// matches the literal Z in the pattern.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		List<SyndicateFeed.Entry> entries = feed.getEntries();
		// An empty feed is stamped with the current time.
		Date updated = entries.isEmpty() ? new Date() : entries.get(entries.size() - 1).updated;

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
		sb.append("<id>urn:").append(escape(feed.getId())).append("</id>\n");
		sb.append("<title>").append(escape(feed.getTitle())).append("</title>\n");
		sb.append("<updated>").append(df.format(updated)).append("</updated>\n");
		int n = 0;
		for (SyndicateFeed.Entry e : entries) {
			// Entry IDs come from the feed ID and the entry's position, e.g. the second entry of
			// feed "a1" gets "urn:a1:2".
			sb.append("<entry>\n<id>urn:").append(escape(feed.getId())).append(':').append(++n).append("</id>\n");
			sb.append("<title>").append(escape(e.title)).append("</title>\n");
			sb.append("<updated>").append(df.format(e.updated)).append("</updated>\n");
			sb.append("<content type=\"text\">").append(escape(e.content)).append("</content>\n</entry>\n");
		}
		return sb.append("</feed>\n").toString();
	}

	private static String escape(String s) {
		// The ampersand is replaced first, so the entities added afterwards are not escaped again.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

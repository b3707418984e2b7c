/*
 * Feed with an ID, a title and entries kept in the order added. Several threads can add and read
 * entries.
 */
package com.welmevio.framework.spec.syndicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A feed of dated entries, newest last.
 */
public class SyndicateFeed {

	public static class Entry {

		public final String title;

		public final String content;

		public final Date updated;

		Entry(String title, String content) {
			this.title = title;
			this.content = content;
			// Each entry is stamped with its creation time.
			this.updated = new Date();
		}
	}

	private final String id;

	private final String title;

	private final List<Entry> entries = Collections.synchronizedList(new ArrayList<Entry>());

	public SyndicateFeed(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void addEntry(String title, String content) {
		entries.add(new Entry(title, content));
	}

	public List<Entry> getEntries() {
		// Copying iterates the synchronized list, so it must hold the list's lock.
		synchronized (entries) {
			// Callers get a snapshot, so later additions do not appear in it.
			return new ArrayList<Entry>(entries);
		}
	}
}

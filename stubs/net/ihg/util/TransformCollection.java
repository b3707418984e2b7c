// Stand-in for the net.ihg utility library (not served by any registry): a read-only mapped view of a collection.
package net.ihg.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/** A live view of source whose elements are mapped by transform(). */
public abstract class TransformCollection<T> extends AbstractCollection<T> {
	private final Collection<?> source;

	public TransformCollection(Collection<?> source) {
		this.source = source;
	}

	public abstract T transform(Object object);

	@Override
	public Iterator<T> iterator() {
		Iterator<?> it = source.iterator();
		return new Iterator<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return transform(it.next());
			}
		};
	}

	@Override
	public int size() {
		return source.size();
	}
}

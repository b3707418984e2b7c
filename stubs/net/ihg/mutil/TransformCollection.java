// Stand-in for the net.ihg utility library (not served by any registry): same as net.ihg.util.TransformCollection.
package net.ihg.mutil;

import java.util.Collection;

public abstract class TransformCollection<T> extends net.ihg.util.TransformCollection<T> {
	public TransformCollection(Collection<?> source) {
		super(source);
	}
}

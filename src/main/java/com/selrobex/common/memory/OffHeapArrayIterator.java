package com.selrobex.common.memory;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>Iterates over every slot of an {@link OffHeapArray}, from 0 to its length, giving {@code null} for unset slots.</p>
 */
final class OffHeapArrayIterator<T> implements Iterator<T> {

	private final OffHeapArray<T> mArray;

	private long mIndex = 0;

	OffHeapArrayIterator(final OffHeapArray<T> theArray) {
		mArray = theArray;
	}

	@Override
	public boolean hasNext() {
		return mIndex < mArray.length();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mArray.get(mIndex++);
	}
}

package com.selrobex.common.base;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * <p>An {@link Iterator} over a resource that must be closed when the iteration is done.</p>
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

	@Override
	void close();

	/**
	 * <p>Base for closeable iterators that compute each element in {@link #computeNext()} and call {@link #endOfData()}
	 * when there are no more.</p>
	 */
	abstract class AbstractCloseableIterator<T> extends AbstractIterator<T> implements CloseableIterator<T> {
	}
}

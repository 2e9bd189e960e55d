/*
 * Adapts a CloseableIterator of statements to a GraphQueryResult. Any exception from hasNext, next
 * or close is turned into the RuntimeException made by the error processor, QueryExecutionFailure
 * by default. Namespaces come from an Iterable that is read the first time namespaces() is called
 * and cached afterwards. Constructors taking a Runnable wrap the iterator with
 * CloseableIterator.closeAfterLast, passing the callback along.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.function.Function;

import javax.annotation.Nonnull;

public final class IteratorAsGraphQueryResult implements GraphQueryResult {

	private final CloseableIterator<Statement> mIter;

	private final Iterable<Namespace> mNamespacesProvider;

	/**
	 * Null until the first namespaces() call fills it. There is no locking, so concurrent first
	 * calls can each build it.
	 */
	private Namespaces mNamespaces;

	private final Function<Exception, RuntimeException> mErrProcessor;

	public IteratorAsGraphQueryResult(CloseableIterator<Statement> theIter) {
		// The cast selects the three-argument overload taking an error processor rather than the
		// one taking a Runnable.
		this(theIter, Namespaces.DEFAULT, (Function<Exception, RuntimeException>) QueryExecutionFailure::new);
	}

	public IteratorAsGraphQueryResult(CloseableIterator<Statement> theIter, Iterable<Namespace> theNamespacesProvider, Function<Exception, RuntimeException> theErrProcessor) {
		mIter = theIter;
		mNamespacesProvider = theNamespacesProvider;
		mErrProcessor = theErrProcessor;
	}
	public IteratorAsGraphQueryResult(CloseableIterator<Statement> theIter, Iterable<Namespace> theNamespacesProvider, Runnable theOnEnd) {
		this(theIter, theNamespacesProvider, theOnEnd, QueryExecutionFailure::new);
	}

	public IteratorAsGraphQueryResult(CloseableIterator<Statement> theIter, Iterable<Namespace> theNamespacesProvider, Runnable theOnEnd, Function<Exception, RuntimeException> theErrProcessor) {
		mIter = CloseableIterator.closeAfterLast(theIter, theOnEnd);
		mNamespacesProvider = theNamespacesProvider;
		mErrProcessor = theErrProcessor;
	}

	@Nonnull
	@Override
	public Namespaces namespaces() {
		if (mNamespaces == null) {
			try {
				mNamespaces = new NamespacesImpl();
				// If reading the provider fails partway, the partly filled set is dropped and
				// replaced with an empty immutable one. A failing provider therefore yields no
				// namespaces rather than an exception.
				mNamespacesProvider.forEach(((NamespacesImpl) mNamespaces)::add);
			} catch (Exception e) {
				mNamespaces = ImmutableNamespaces.empty();
			}
		}

		return mNamespaces;
	}

	@Override
	public void close() {
		try {
			mIter.close();
		} catch (Exception e) {
			throw mErrProcessor.apply(e);
		}
	}

	@Override
	public boolean hasNext() throws QueryExecutionFailure {
		try {
			return mIter.hasNext();
		} catch (Exception e) {
			throw mErrProcessor.apply(e);
		}
	}

	@Override
	public Statement next() throws QueryExecutionFailure {
		try {
			return mIter.next();
		} catch (Exception e) {
			throw mErrProcessor.apply(e);
		}
	}

	public void remove() throws QueryExecutionFailure {
		// Thrown directly, not passed through the error processor.
		throw new UnsupportedOperationException();
	}
}

/*
 * Adapts a CloseableIterator of binding sets to a SelectQueryResult with a fixed list of variable
 * names. Guava's AbstractIterator drives iteration: computeNext pulls from the wrapped iterator
 * and signals the end with endOfData. Constructors taking a Runnable wrap the iterator with
 * CloseableIterator.closeAfterLast.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;
import java.util.function.Function;

public final class IteratorAsTupleQueryResult extends AbstractIterator<BindingSet> implements SelectQueryResult {

	private final CloseableIterator<BindingSet> mIter;

	private final List<String> mBindingNames;

	private final Function<Exception, RuntimeException> mErrProcessor;

	public IteratorAsTupleQueryResult(BindingSetIterator theIter, Runnable theOnEnd, Function<Exception, RuntimeException> theErrProcessor) {
		// The variable names are read from the BindingSetIterator itself, once, at construction.
		this(theIter, theIter.variables(), theOnEnd, theErrProcessor);
	}

	public IteratorAsTupleQueryResult(CloseableIterator<BindingSet> theIter, List<String> theBindingNames) {
		// The cast selects the overload taking an error processor over the one taking a Runnable,
		// since both three-argument constructors accept a method reference in that position.
		this(theIter, theBindingNames, (Function<Exception, RuntimeException>) QueryExecutionFailure::new);
	}

	public IteratorAsTupleQueryResult(CloseableIterator<BindingSet> theIter, List<String> theBindingNames, Function<Exception, RuntimeException> theErrProcessor) {
		mIter = theIter;
		mBindingNames = theBindingNames;
		mErrProcessor = theErrProcessor;
	}

	public IteratorAsTupleQueryResult(CloseableIterator<BindingSet> theIter, List<String> theBindingNames, Runnable theOnEnd) {
		this(theIter, theBindingNames, theOnEnd, QueryExecutionFailure::new);
	}

	public IteratorAsTupleQueryResult(CloseableIterator<BindingSet> theIter, List<String> theBindingNames, Runnable theOnEnd, Function<Exception, RuntimeException> theErrProcessor) {
		mIter = CloseableIterator.closeAfterLast(theIter, theOnEnd);
		mBindingNames = theBindingNames;
		mErrProcessor = theErrProcessor;
	}

	@Override
	public List<String> variables() {
		return mBindingNames;
	}

	@Override
	public void close() throws QueryExecutionFailure {
		try {
			mIter.close();
		} catch (Exception e) {
			// Close failures are wrapped in QueryExecutionFailure directly, without going through
			// mErrProcessor as iteration failures do.
			throw new QueryExecutionFailure(e);
		}
	}

	@Override
	protected BindingSet computeNext() {
		try {
			// endOfData returns null and marks iteration finished, so later hasNext calls answer
			// false. If this throws, AbstractIterator enters its failed state, and further hasNext
			// calls raise IllegalStateException.
			return mIter.hasNext() ? mIter.next() : endOfData();
		} catch (Exception e) {
			throw mErrProcessor.apply(e);
		}
	}
}

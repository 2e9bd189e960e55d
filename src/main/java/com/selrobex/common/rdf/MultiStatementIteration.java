package com.selrobex.common.rdf;

import com.selrobex.common.iterations.AbstractIteration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * <p>
 * A {@link StatementIteration} over the statements of several iterations, one after another.
 * </p>
 *
 * @param <E> the exception that may be thrown during iteration.
 */
final class MultiStatementIteration<E extends Throwable> extends AbstractIteration<Statement, E> implements StatementIteration<E> {

	private final List<StatementIteration<E>> mIterations;

	/**
	 * The index of the iteration being read.
	 */
	private int mCurrent = 0;

	MultiStatementIteration(final List<StatementIteration<E>> theIterations) {
		mIterations = ImmutableList.copyOf(theIterations);
	}

	@Override
	protected Statement computeNext() throws E {
		while (mCurrent < mIterations.size()) {
			if (mIterations.get(mCurrent).hasNext()) {
				return mIterations.get(mCurrent).next();
			}
			mCurrent++;
		}

		return endOfData();
	}

	@Override
	public Iterable<Namespace> namespaces() throws E {
		List<Namespace> aNamespaces = Lists.newArrayList();
		for (StatementIteration<E> aIter : mIterations) {
			Iterables.addAll(aNamespaces, aIter.namespaces());
		}
		return aNamespaces;
	}

	/**
	 * Closes every iteration, even if an earlier one fails; the first failure is thrown.
	 */
	@Override
	public void close() throws E {
		Throwable aFirst = null;
		for (StatementIteration<E> aIter : mIterations) {
			try {
				aIter.close();
			}
			catch (Throwable e) {
				if (aFirst == null) {
					aFirst = e;
				}
			}
		}

		if (aFirst != null) {
			throw MultiStatementIteration.<E>rethrow(aFirst);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(final Throwable theError) throws E {
		throw (E) theError;
	}
}

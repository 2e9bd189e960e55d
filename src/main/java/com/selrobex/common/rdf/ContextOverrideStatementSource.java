/*
 * Wraps a statement source so that iterating it yields the same subjects, predicates and objects,
 * each rebuilt in this source's context, dropping whatever context they had. Each call to
 * iteration() asks the wrapped source for a fresh iteration, and namespaces and closing pass
 * straight through to the wrapped iteration and source.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.openrdf.ContextAwareStatement;
import com.selrobex.common.iterations.AbstractIteration;

import java.io.IOException;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

/**
 * <p>
 * A {@link StatementSource} which gives the statements of another source, each one in the context of this source.
 * </p>
 */
final class ContextOverrideStatementSource implements StatementSource {

	private final StatementSource mSource;

	private final Resource mContext;

	ContextOverrideStatementSource(final StatementSource theSource, final Resource theContext) {
		mSource = theSource;
		mContext = theContext;
	}

	@Override
	public <E extends Exception> StatementIteration<E> iteration() throws IOException {
		final StatementIteration<E> aIter = mSource.iteration();

		return new ContextIteration<E>(aIter);
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public void close() throws IOException {
		mSource.close();
	}

	/**
	 * Re-tags each statement of the wrapped iteration with the context.
	 */
	private final class ContextIteration<E extends Exception> extends AbstractIteration<Statement, E> implements StatementIteration<E> {
		private final StatementIteration<E> mIter;

		private ContextIteration(final StatementIteration<E> theIter) {
			mIter = theIter;
		}

		@Override
		protected Statement computeNext() throws E {
			if (!mIter.hasNext()) {
				return endOfData();
			}

			Statement aStmt = mIter.next();
			// A ContextAwareStatement is built so that copies of one triple that differ only in
			// context compare unequal.
			return new ContextAwareStatement(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), mContext);
		}

		@Override
		public Iterable<Namespace> namespaces() throws E {
			return mIter.namespaces();
		}

		@Override
		public void close() throws E {
			mIter.close();
		}
	}
}

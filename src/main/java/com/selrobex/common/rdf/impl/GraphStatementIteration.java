package com.selrobex.common.rdf.impl;

import java.util.Iterator;

import org.openrdf.model.Statement;

/**
 * <p>
 * A {@link com.selrobex.common.rdf.StatementIteration} over the statements of an in memory collection.
 * </p>
 */
final class GraphStatementIteration extends AbstractStatementIteration<Exception> {
    private final Iterator<Statement> mIter;

    GraphStatementIteration(final Iterable<Statement> theGraph) {
        mIter = theGraph.iterator();
    }

    @Override
    public boolean hasNext() {
        return mIter.hasNext();
    }

    @Override
    public Statement next() {
        return mIter.next();
    }

    @Override
    public void close() {
        // nothing is held.
    }
}

package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;

/**
 * <p>
 * Base class of a {@link StatementIteration} whose statements declare no namespaces.
 * </p>
 *
 * @param <E> the exception that may be thrown during iteration.
 */
public abstract class AbstractStatementIteration<E extends Throwable> implements StatementIteration<E> {
    /**
     * @return no namespaces.
     */
    @Override
    public Iterable<Namespace> namespaces() throws E {
        return ImmutableList.of();
    }
}

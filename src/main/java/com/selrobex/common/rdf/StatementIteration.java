package com.selrobex.common.rdf;

import com.selrobex.common.iterations.Iteration;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * <p>
 * An {@link Iteration} over <i>RDF</i> statements, which also knows the namespaces declared by their source.
 * </p>
 *
 * @param <E> the exception that may be thrown during iteration.
 */
public interface StatementIteration<E extends Throwable> extends Iteration<Statement, E> {
    /**
     * @return the namespaces of the statements.
     * @throws E if the namespaces cannot be read.
     */
    Iterable<Namespace> namespaces() throws E;
}

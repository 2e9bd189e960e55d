package com.selrobex.common.rdf;

import java.io.IOException;

import org.openrdf.model.Resource;

/**
 * <p>
 * A reference to a collection of <i>RDF</i> statements. Allows the creation of an {@link StatementIteration} over the
 * statements in the source.
 * </p>
 *
 */
public interface StatementSource {

    /**
     * <p>
     * Returns an iteration over all of the statements.
     * </p>
     *
     * @param <E> the exception that may be thrown during iteration.
     * @return the statement iteration.
     * @throws IOException if there was a problem creating the iteration.
     */
    <E extends Exception> StatementIteration<E> iteration() throws IOException;

    /**
     * <p>
     * The context, if any, any statements returned by this source belong to.
     * </p>
     *
     * @return the context, can be <code>null</code>.
     */
    Resource getContext();

    /**
     * <p>
     * Closes any resources that are being held by this statement source, making further iteration not possible.
     * </p>
     *
     * @throws IOException if there was a problem closing the source.
     */
    void close() throws IOException;
}

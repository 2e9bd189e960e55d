package com.selrobex.common.rdf.rio;

import java.io.IOException;

/**
 * <p>Pluggable statement handler used in various places throughout in RDFStreams.</p>
 * <p/>
 */
public interface RDFStatementHandler {

    /**
     * <p>Called to add a set of statements to the implementation.  If there is a problem parsing or handling all of the given statements,
     * then nothing has to be added as they should be added atomically.</p>
     *
     * @param theStatements the set of statements to be added.
     * @throws IOException if there was an IO problem.
     */
    void handleStatements(RDFStatementList theStatements) throws IOException;

    /**
     * <p>Handles a new namespace in the source by adding it to the destination.</p>
     *
     * @param thePrefix the prefix to use
     * @param theNamespace the namespace URI
     */
    void handleNamespace(String thePrefix, String theNamespace);

    /**
     * <p>A factory for creating handlers for different threads.</p>
     */
    interface Factory {

        /**
         * <p>Creates a new handler to be used in a single thread.</p>
         *
         * @return an RDF statement handler.
         */
        RDFStatementHandler create();
    }
}

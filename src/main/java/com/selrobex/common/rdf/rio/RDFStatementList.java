package com.selrobex.common.rdf.rio;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

/**
 * <p>A batch of parsed statements handed to an {@link RDFStatementHandler}.</p>
 */
public interface RDFStatementList {

    /**
     * @return the context given for the statements, or <code>null</code>.
     */
    Resource getContext();

    /**
     * @return the array of statements; only the first {@link #size()} entries are valid.
     */
    Statement[] statements();

    /**
     * @return the number of statements.
     */
    int size();
}

package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementSource;

/**
 * <p>
 * Base class of the {@link StatementSource}s of this package.
 * </p>
 */
public abstract class AbstractStatementSource implements StatementSource {
}

package com.selrobex.common.rdf.model;

import org.openrdf.model.Value;

/**
 * Marks the values made by the {@link DrasatorValueFactory}.
 */
public interface DrasatorValue extends Value {
}

package com.selrobex.common.rdf.model;

import org.openrdf.model.Namespace;

/**
 * A set of namespaces.
 */
public interface Namespaces extends Iterable<Namespace> {
}

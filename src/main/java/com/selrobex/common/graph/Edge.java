package com.selrobex.common.graph;

/**
 * <p>An edge of a {@link Graph} between vertices of type V, labelled with a value of type E.</p>
 */
public interface Edge<V,E> {
}

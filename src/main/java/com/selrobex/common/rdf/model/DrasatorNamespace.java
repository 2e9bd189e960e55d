package com.selrobex.common.rdf.model;

import org.openrdf.model.impl.NamespaceImpl;

/**
 * A namespace: a prefix and the name it stands for.
 */
final class DrasatorNamespace extends NamespaceImpl {

	private static final long serialVersionUID = 1L;

	DrasatorNamespace(final String thePrefix, final String theName) {
		super(thePrefix, theName);
	}
}

/*
 * Two shared xsd:boolean literals, labelled "true" and "false"; since the constructor is private,
 * create hands back one of these, so the same flag always gives the same object.
 */
package com.selrobex.common.rdf.model;

/**
 * Represents a xsd:boolean; there are only the two instances.
 */
final class DrasatorBooleanLiteral extends DrasatorTypedLiteral {

	private static final DrasatorBooleanLiteral TRUE = new DrasatorBooleanLiteral(true);

	private static final DrasatorBooleanLiteral FALSE = new DrasatorBooleanLiteral(false);

	private DrasatorBooleanLiteral(final boolean theBoolean) {
		super(String.valueOf(theBoolean), DrasatorValueFactory.XSD.BOOLEAN);
	}

	static DrasatorBooleanLiteral create(final boolean theBoolean) {
		return theBoolean ? TRUE : FALSE;
	}
}

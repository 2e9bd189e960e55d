package com.selrobex.common.rdf.model;

import javax.xml.datatype.Duration;

import org.openrdf.model.URI;

/**
 * Represents a xsd:duration, or one of its subtypes; the label is the lexical form of the duration.
 */
final class DrasatorDurationLiteral extends DrasatorTypedLiteral {

	DrasatorDurationLiteral(final Duration theDuration, final URI theDatatype) {
		super(theDuration.toString(), theDatatype);
	}
}

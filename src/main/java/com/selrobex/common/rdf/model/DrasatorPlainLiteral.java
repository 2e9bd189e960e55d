/*
 * Plain literal with no datatype and no language, whose parsing comes from DrasatorLiteral. It
 * caches its SeRQL string and equals only literals that also lack a datatype and a language.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.openrdf.query.SesameQueryUtils;

import org.openrdf.model.Literal;

/**
 * <p>
 * A literal
 * </p>
 * 
 * 
 */
final class DrasatorPlainLiteral extends DrasatorLiteral {

	private String mStrValue = null;

	/**
	 * Constructor.
	 * 
	 * @param theLabel
	 */
	DrasatorPlainLiteral(final String theLabel) {
		super(theLabel);
	}

	/**
	 * Return string representation of this literal in SeRQL/NT.
	 */
	@Override
	public String toString() {
		// Built on the first call, then reused.
		if (mStrValue == null) {
			mStrValue = SesameQueryUtils.getSerqlQueryString(this);
		}
		return mStrValue;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}
		else if (theObject instanceof Literal) {
			final Literal aLiteral = (Literal) theObject;

			// A typed literal with the same label is unequal here, because its datatype is not
			// null.
			return mHashCode == aLiteral.hashCode()
			       && getLabel().equals(aLiteral.getLabel())
			       && aLiteral.getDatatype() == null && aLiteral.getLanguage() == null;
		}

		return false;
	}
}

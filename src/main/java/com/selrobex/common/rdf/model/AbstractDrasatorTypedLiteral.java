/*
 * Base for typed literals that keeps the datatype, with xsd:string used when none is given, and
 * builds hashing, equality, string form, big-integer parsing and calendar parsing on the label
 * each subclass supplies through getLabel. The hash code and the toString text are computed on
 * first use and cached, so they rely on getLabel returning the same text on every call.
 */
package com.selrobex.common.rdf.model;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

@SuppressWarnings("serial")
abstract class AbstractDrasatorTypedLiteral implements Literal, DrasatorValue {

	private final URI mDatatype;

	/**
	 * -1 means "not yet computed", so a label whose own hash is -1 is hashed again on each call.
	 */
	private int mHashCode = -1;

	private String mStrValue = null;

	protected AbstractDrasatorTypedLiteral(final URI theDatatype) {
		mDatatype = theDatatype != null ? theDatatype : DrasatorValueFactory.XSD.STRING;
	}

	@Override
	public int hashCode() {
		if (mHashCode == -1) {
			mHashCode = getLabel().hashCode();
		}

		return mHashCode;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}
		if (theObject instanceof Literal) {
			final Literal aLiteral = (Literal) theObject;
			return getLabel().equals(aLiteral.getLabel())
			       && getDatatype().equals(aLiteral.getDatatype());
		}
		else {
			return false;
		}
	}

	@Override
	public final URI getDatatype() {
		return mDatatype;
	}

	@Override
	public final String getLanguage() {
		return null;
	}

	public final BigInteger integerValue() {
		return new BigInteger(trimPlusSign(getLabel()));
	}

	/**
	 * Removes a single leading plus, so "+42" becomes "42". "++4" keeps one plus, and the empty
	 * string passes through unchanged.
	 */
	private static String trimPlusSign(String theStr) {
		if (theStr.length() > 0 && theStr.charAt(0) == '+') {
			return theStr.substring(1);
		}
		else {
			return theStr;
		}
	}

	@Override
	public XMLGregorianCalendar calendarValue() {
		if (DrasatorValueFactory.XSD.GYEAR.equals(mDatatype)) {
			// gYear labels are parsed by the value factory rather than XMLDatatypeUtil
			return DrasatorValueFactory.parseGYear(getLabel());
		}
		else {
			return XMLDatatypeUtil.parseCalendar(getLabel());
		}
	}

	@Override
	public final String stringValue() {
		return getLabel();
	}

	/**
	 * Returns a string of the form "labelValue"^^&lt;URI of datatype&gt;.
	 */
	@Override
	public final String toString() {
		if (mStrValue == null) {
			mStrValue = String.format("\"%s\"^^<%s>", getLabel(), mDatatype);
		}

		return mStrValue;
	}
}

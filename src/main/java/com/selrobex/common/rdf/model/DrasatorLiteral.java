package com.selrobex.common.rdf.model;

import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.google.common.base.Objects;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;
import com.google.common.primitives.SignedBytes;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * A literal
 * 
 */
abstract class DrasatorLiteral implements Literal, DrasatorValue {

	/**
	 * The string value of the label of the literal
	 */
	private final String mLabel;

	/**
	 * Hash of the label, fixed at construction; equals compares it first as a cheap reject.
	 */
	protected final int mHashCode;

	DrasatorLiteral(final String theLabel) {
		mLabel = theLabel;

		// A null label throws NullPointerException here, so every instance has a non-null label.
		mHashCode = mLabel.hashCode();
	}

	/**
	 * Maps "1" and "0" to "true" and "false"; any other label is trimmed and lower-cased, so "
	 * TRUE " becomes "true". A null label throws NullPointerException.
	 */
	static String normalizeBooleanLabel(final String theLabel) {
		if ("1".equals(theLabel)) {
			return "true";
		}
		else if ("0".equals(theLabel)) {
			return "false";
		}
		else {
			return theLabel.trim().toLowerCase();
		}
	}

	/**
	 * Get the label of this literal.
	 * 
	 * @return the label String.
	 */
	@Override
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Get the language that this literal's label is expressed in.
	 * 
	 * @return A language code, or <tt>null</tt> if the language is unknown/unspecified.
	 */
	@Override
	public String getLanguage() {
		return null;
	}

	/**
	 * Get the URI that represents the datatype of literal's label.
	 * 
	 * @return An URI representing the datatype, or <tt>null</tt> if the datatype is unknown (simple literal).
	 */
	@Override
	public URI getDatatype() {
		return null;
	}

	/**
	 * Returns <tt>byte</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>byte</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as a <tt>byte</tt>.
	 */
	public byte byteValue() {
		// Range-checked, so "300" gives an IllegalArgumentException rather than 44.
		return SignedBytes.checkedCast(longValue());
	}

	/**
	 * Returns <tt>short</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>short</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as a <tt>short</tt>.
	 */
	public short shortValue() {
		return Shorts.checkedCast(longValue());
	}

	/**
	 * Returns <tt>int</tt> value that accurately represents this literal's value.
	 * 
	 * @return an <tt>int</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as an <tt>int</tt>.
	 */
	@Override
	public int intValue() {
		// Range-checked: "4294967297" gives an IllegalArgumentException, not 1.
		return Ints.checkedCast(longValue());
	}

	/**
	 * Returns <tt>long</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>long</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as a <tt>long</tt>.
	 */
	@Override
	public long longValue() {
		try {
			// Parses with XML Schema lexical rules. A parse failure is rethrown as a plain
			// IllegalArgumentException, as documented above, without the parser's message or
			// cause.
			return DatatypeConverter.parseLong(mLabel);
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns a {@link BigInteger} value representing this literal's value.
	 * 
	 * @return a <tt>BigInteger</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as a <tt>BigInteger</tt>.
	 */
	public BigInteger integerValue() {
		// Unlike longValue, whatever the parser throws propagates unchanged.
		return DatatypeConverter.parseInteger(getLabel());
	}

	/**
	 * Returns a {@link BigDecimal} value representing this literal's value.
	 * 
	 * @return a <tt>BigDecimal</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as a <tt>BigDecimal</tt>.
	 */
	public BigDecimal decimalValue() {
		// Whatever the parser throws propagates unchanged.
		return DatatypeConverter.parseDecimal(getLabel());
	}

	/**
	 * Returns <tt>float</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>float</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as a <tt>float</tt>.
	 */
	@Override
	public float floatValue() {
		try {
			return DatatypeConverter.parseFloat(getLabel());
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns <tt>double</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>double</tt> value
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as a <tt>double</tt>.
	 */
	@Override
	public double doubleValue() {
		try {
			return DatatypeConverter.parseDouble(getLabel());
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns <tt>boolean</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>boolean</tt> value, <tt>false</tt> if the literal cannot be expressed as a <tt>boolean</tt>.
	 */
	@Override
	public boolean booleanValue() {
		try {
			// The string test runs first, so "true" short-circuits before longValue, which would
			// throw for it. A label parsing to 1, such as "01", is also true. Unparseable labels
			// give false, never an exception.
			return normalizeBooleanLabel(getLabel()).equals("true") || longValue() == 1;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Return the <tt>XMLGregorianCalendar</tt> for the xsd type to represents this literal.
	 * 
	 * @return XMLGregorianCalendar
	 * @exception IllegalArgumentException
	 *                thrown if the literal cannot be accurately expressed as an <tt>XMLGregorianCalendar</tt>.
	 */
	public XMLGregorianCalendar calendarValue() {
		// Parse failures propagate from XMLDatatypeUtil unchanged.
		return XMLDatatypeUtil.parseCalendar(getLabel());
	}

	/**
	 * Returns the String-value of this Literal. The String-value is equal to the label of the literal. The value of the
	 * datatype or the language is not included in this String-value.
	 * 
	 * @return the label of this literal.
	 */
	@Override
	public String stringValue() {
		return mLabel;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}
		else if (theObject instanceof Literal) {
			final Literal aLiteral = (Literal) theObject;

			// Hashes are compared first as a cheap reject, so equality also requires the other
			// literal's hashCode to match this label's String hash.
			return mHashCode == aLiteral.hashCode()
			       && mLabel.equals(aLiteral.getLabel())
			       && Objects.equal(getDatatype(), aLiteral.getDatatype())
			       && Objects.equal(getLanguage(), aLiteral.getLanguage());
		}

		return false;
	}

	@Override
	public String toString() {
		// Rebuilt on every call; DrasatorPlainLiteral caches it instead.
		return SesameQueryUtils.getSerqlQueryString(this);
	}
}

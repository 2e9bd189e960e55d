package com.selrobex.common.rdf.model;


import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

/**
 * Represents a xsd:long.
 * 
 */
final class DrasatorLongLiteral extends AbstractDrasatorTypedLiteral implements DrasatorValue, Literal {

	/**
	 * Held as a long, so getLabel always returns the canonical decimal form.
	 */
	private final long mLong;

	public DrasatorLongLiteral(final long theLong) {
		this(theLong, DrasatorValueFactory.XSD.LONG);
	}

	/**
	 * The datatype is supplied by the caller, so other integer types can be held as a long;
	 * equality then also depends on that datatype.
	 */
	public DrasatorLongLiteral(final long theLong, final URI theDatatype) {
		super(theDatatype);
		mLong = theLong;
	}

	/**
	 * Get the label of this literal.
	 * 
	 * @return the label String.
	 */
	@Override
	public String getLabel() {
		return String.valueOf(mLong);
	}

	/**
	 * Returns <tt>byte</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>byte</tt> value
	 */
	public byte byteValue() {
		return (byte)mLong;
	}

	/**
	 * Returns <tt>short</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>short</tt> value
	 */
	public short shortValue() {
		return (short)mLong;
	}

	/**
	 * Returns <tt>int</tt> value that accurately represents this literal's value.
	 * 
	 * @return an <tt>int</tt> value
	 */
	@Override
	public int intValue() {
		// Narrowing cast keeps the low bits: 4294967297 becomes 1.
		return (int)mLong;
	}

	/**
	 * Returns <tt>long</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>long</tt> value
	 */
	@Override
	public long longValue() {
		return mLong;
	}

	/**
	 * Returns a {@link BigDecimal} value representing this literal's value.
	 * 
	 * @return a <tt>BigDecimal</tt> value
	 */
	public BigDecimal decimalValue() {
		return new BigDecimal(mLong);
	}

	/**
	 * Returns <tt>float</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>float</tt> value
	 */
	@Override
	public float floatValue() {
		// Widening to float rounds above 2^24: 16777217 becomes 16777216.
		return mLong;
	}

	/**
	 * Returns <tt>double</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>double</tt> value
	 */
	@Override
	public double doubleValue() {
		// Widening to double rounds above 2^53.
		return mLong;
	}

	/**
	 * Returns <tt>boolean</tt> value that accurately represents this literal's value.
	 * 
	 * @return a <tt>boolean</tt> value
	 */
	@Override
	public boolean booleanValue() {
		// Only 1 is true.
		return mLong == 1;
	}
}

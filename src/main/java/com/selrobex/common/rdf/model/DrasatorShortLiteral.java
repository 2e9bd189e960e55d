package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * Represents a xsd:short.
 * 
 */
final class DrasatorShortLiteral extends AbstractDrasatorTypedLiteral implements DrasatorValue, Literal {

	private final short mShort;

	/**
	 * Package-private, unlike the int and long constructors.
	 */
	DrasatorShortLiteral(final short theShort) {
		super(DrasatorValueFactory.XSD.SHORT);
		mShort = theShort;

	}

    /**
     * Get the label of this literal.
     *
     * @return The String representation of the label.
     */
	@Override
	public String getLabel() {
		return String.valueOf(mShort);
	}

    /**
     * Returns <tt>byte</tt> value that accurately represents this literal's value.
     *
     * @return a <tt>byte</tt> value
     */
	public byte byteValue() {
		// Narrowing cast keeps the low bits: 200 becomes -56.
		return (byte)mShort;
	}

    /**
     * Returns <tt>short</tt> value that accurately represents this literal's value.
     *
     * @return a <tt>short</tt> value
     */
	public short shortValue() {
		return mShort;
	}

    /**
     * Returns <tt>int</tt> value that accurately represents this literal's value.
     *
     * @return an <tt>int</tt> value
     */
	@Override
	public int intValue() {
		// Every short widens exactly, so the int, long, float, double and decimal accessors never
		// lose precision.
		return mShort;
	}

    /**
     * Returns <tt>long</tt> value that accurately represents this literal's value.
     *
     * @return a <tt>long</tt> value
     */
	@Override
	public long longValue() {
		return mShort;
	}

    /**
     * Returns a {@link BigDecimal} value representing this literal's value.
     *
     * @return a <tt>BigDecimal</tt> value
     */
	public BigDecimal decimalValue() {
		return new BigDecimal(mShort);
	}

    /**
     * Returns <tt>float</tt> value that accurately represents this literal's value.
     *
     * @return a <tt>float</tt> value
     */
	@Override
	public float floatValue() {
		return mShort;
	}

    /**
     * Returns <tt>double</tt> value that accurately represents this literal's value.
     *
     * @return a <tt>double</tt> value
     */
	@Override
	public double doubleValue() {
		return mShort;
	}

    /**
     * Returns <tt>boolean</tt> value that accurately represents this literal's value.
     *
     * @return a <tt>boolean</tt> value
     */
	@Override
	public boolean booleanValue() {
		// Only 1 is true; 0 and any other value give false.
		return mShort == 1;
	}
}

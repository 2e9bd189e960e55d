/*
 * Holds an xsd:double literal as a primitive double; the label is Java's decimal text of that
 * double, and each numeric accessor narrows it with a plain Java cast.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * Represents a xsd:double.
 * 
 */
final class DrasatorDoubleLiteral extends AbstractDrasatorTypedLiteral implements DrasatorValue, Literal {

	private final double mDouble;

	DrasatorDoubleLiteral(final double theDouble) {
		super(DrasatorValueFactory.XSD.DOUBLE);
		mDouble = theDouble;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mDouble);
	}

	public byte byteValue() {
		// A double-to-byte cast truncates to int first and then keeps the low 8 bits, so 300.7
		// gives 300 and then 44.
		return (byte)mDouble;
	}

	public short shortValue() {
		return (short)mDouble;
	}

	@Override
	public int intValue() {
		return (int)mDouble;
	}

	@Override
	public long longValue() {
		return (long)mDouble;
	}

	public BigDecimal decimalValue() {
		// The BigDecimal is built from the label rather than the raw double, so 0.1 gives exactly
		// 0.1, not the long binary expansion.
		return new BigDecimal(getLabel());
	}

	@Override
	public float floatValue() {
		return (float)mDouble;
	}

	@Override
	public double doubleValue() {
		return mDouble;
	}

	@Override
	public boolean booleanValue() {
		// Only 1 is true; 0 and any other value give false.
		return mDouble == 1;
	}
}

/*
 * Holds an xsd:float literal as a primitive float; the label is Java's shortest decimal text for
 * that float, and each accessor widens or narrows it with a Java cast.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * Represents a xsd:float.
 * 
 */
final class DrasatorFloatLiteral extends AbstractDrasatorTypedLiteral implements DrasatorValue, Literal {

	private final float mFloat;

	DrasatorFloatLiteral(final float theFloat) {
		super(DrasatorValueFactory.XSD.FLOAT);
		mFloat = theFloat;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mFloat);
	}

	public byte byteValue() {
		return (byte)mFloat;
	}

	public short shortValue() {
		return (short)mFloat;
	}

	@Override
	public int intValue() {
		return (int)mFloat;
	}

	@Override
	public long longValue() {
		return (long)mFloat;
	}

	public BigDecimal decimalValue() {
		// Built from the label, so 0.1f gives the BigDecimal 0.1.
		return new BigDecimal(getLabel());
	}

	@Override
	public float floatValue() {
		return mFloat;
	}

	@Override
	public double doubleValue() {
		// Widening float to double is exact but exposes the binary value: 0.1f comes back as
		// 0.10000000149011612.
		return mFloat;
	}

	@Override
	public boolean booleanValue() {
		// Only 1 is true; 0 and any other value give false.
		return mFloat == 1;
	}
}

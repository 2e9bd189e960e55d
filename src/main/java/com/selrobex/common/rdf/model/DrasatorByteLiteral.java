/*
 * xsd:byte literal holding a Java byte: the label is its decimal string and each numeric accessor
 * widens the byte, so -5 gives -5 as short, int, long, float, double and BigDecimal.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * Represents a xsd:byte.
 * 
 */
final class DrasatorByteLiteral extends AbstractDrasatorTypedLiteral implements DrasatorValue, Literal {

	private final byte mByte;

	DrasatorByteLiteral(final byte theByte) {
		super(DrasatorValueFactory.XSD.BYTE);
		mByte = theByte;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mByte);
	}

	public byte byteValue() {
		return mByte;
	}

	public short shortValue() {
		return mByte;
	}

	@Override
	public int intValue() {
		return mByte;
	}

	@Override
	public long longValue() {
		return mByte;
	}

	/**
	 * The BigDecimal(int) constructor gives scale 0, so 7 becomes exactly 7.
	 */
	public BigDecimal decimalValue() {
		return new BigDecimal(mByte);
	}

	@Override
	public float floatValue() {
		return mByte;
	}

	@Override
	public double doubleValue() {
		return mByte;
	}

	@Override
	public boolean booleanValue() {
		// Only 1 is true; 0 and any other value give false.
		return mByte == 1;
	}
}

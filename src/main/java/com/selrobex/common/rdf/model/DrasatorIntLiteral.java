/*
 * Holds an xsd:int literal as a primitive int and passes that datatype to
 * AbstractDrasatorTypedLiteral. The numeric accessors widen or cast the stored int, and the label
 * is rebuilt from it on each call.
 */
package com.selrobex.common.rdf.model;


import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * Represents a xsd:int.
 * 
 */
final class DrasatorIntLiteral extends AbstractDrasatorTypedLiteral implements DrasatorValue, Literal {

	private final int mInt;

	public DrasatorIntLiteral(final int theInt) {
		super(DrasatorValueFactory.XSD.INT);
		mInt = theInt;
	}

	@Override
	public boolean booleanValue() {
		// Only exactly 1 is true, so 0, 2 and -1 all give false.
		return mInt == 1;
	}

	public byte byteValue() {
		// A plain cast keeps the low 8 bits, so 300 gives 44.
		return (byte)mInt;
	}

	public short shortValue() {
		return (short)mInt;
	}

	@Override
	public int intValue() {
		return mInt;
	}

	@Override
	public long longValue() {
		return mInt;
	}

	public BigDecimal decimalValue() {
		return new BigDecimal(mInt);
	}

	@Override
	public float floatValue() {
		return mInt;
	}

	@Override
	public double doubleValue() {
		return mInt;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mInt);
	}
}

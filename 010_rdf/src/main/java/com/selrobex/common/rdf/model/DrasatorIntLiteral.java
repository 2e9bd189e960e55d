package com.selrobex.common.rdf.model;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * Represents a xsd:int.
 * 
 */
final class DrasatorIntLiteral extends AbstractDrasatorTypedLiteral implements DrasatorValue, Literal {

	/**
	 * Holds the value itself; getLabel builds the decimal text from it on each call.
	 */
	private final int mInt;

	public DrasatorIntLiteral(final int theInt) {
		super(DrasatorValueFactory.XSD.INT);
		mInt = theInt;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		else if (o == this) {
			return true;
		}
		else if (o instanceof Literal) {

			final Literal aLiteral = (Literal) o;
			try {
				// Compares by label and datatype, as other typed literals and the label's hash code
				// do, so a typed literal labelled "01" with the same datatype is not 1.
				return getLabel().equals(aLiteral.getLabel()) && Objects.equal(getDatatype(), aLiteral.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;

	}

	@Override
	public boolean booleanValue() {
		// Only 1 maps to true; 0, 2 and negatives give false.
		return mInt == 1;
	}

	public byte byteValue() {
		// Narrowing cast keeps the low bits: 300 becomes 44.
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

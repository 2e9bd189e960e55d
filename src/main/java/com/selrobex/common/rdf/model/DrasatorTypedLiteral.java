package com.selrobex.common.rdf.model;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;
import com.google.common.primitives.SignedBytes;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

/**
 * <p>
 * Represents a typed literal.
 * </p>
 * 
 */
class DrasatorTypedLiteral extends AbstractDrasatorTypedLiteral {

	/**
	 * The label of the literal.
	 */
	private final String mLabel;

	/**
	 * Create a new typed literal with the given label and datatype.
	 * 
	 * @param theLabel
	 *            The label of the Literal.
	 * @param theDatatype
	 *            The URI of the Literal's datatype.
	 */
	DrasatorTypedLiteral(final String theLabel, final URI theDatatype) {
		super(theDatatype);
		mLabel = theLabel;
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
				// Compares the stored label text, not the numeric value: "01" and "1" with the
				// same datatype are not equal here. The hash is checked first as a cheap reject.
				return hashCode() == aLiteral.hashCode()
				&& mLabel.equals(aLiteral.getLabel())
				&& getDatatype().equals(aLiteral.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns the label of this literal.
	 * 
	 * @return The label of the Literal as a String.
	 */
	@Override
	public String getLabel() {
		return mLabel;
	}

	public byte byteValue() {
		// Range-checked: a value outside the byte range gives an IllegalArgumentException.
		return SignedBytes.checkedCast(longValue());
	}

	public short shortValue() {
		return Shorts.checkedCast(longValue());
	}

	@Override
	public int intValue() {
		// Range-checked: "4294967297" gives an IllegalArgumentException, not 1.
		return Ints.checkedCast(longValue());
	}

	@Override
	public long longValue() {
		try {
			// A parse failure is rethrown as a plain IllegalArgumentException without the parser's
			// message.
			return DatatypeConverter.parseLong(mLabel);
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException();
		}
	}

	public BigDecimal decimalValue() {
		// Parser failures propagate unchanged.
		return DatatypeConverter.parseDecimal(getLabel());
	}

	@Override
	public float floatValue() {
		try {
			return DatatypeConverter.parseFloat(getLabel());
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public double doubleValue() {
		try {
			return DatatypeConverter.parseDouble(getLabel());
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public boolean booleanValue() {
		try {
			// True for "true" or "1" in any case after trimming, or for a label parsing to 1.
			// Anything else, including unparseable labels, gives false.
			return DrasatorLiteral.normalizeBooleanLabel(getLabel()).equals("true") || longValue() == 1;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}
}

/*
 * Holds a typed literal as its raw label and parses that label again on every value call, while
 * the abstract parent keeps the datatype. The narrow integer accessors all go through longValue,
 * so a malformed label and an out-of-range number both come out as IllegalArgumentException.
 */
package com.selrobex.common.rdf.model;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;
import com.google.common.primitives.SignedBytes;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

/**
 * A typed literal backed by its string label.
 */
@SuppressWarnings("serial")
final class DrasatorTypedLiteral extends AbstractDrasatorTypedLiteral {

	private final String mLabel;

	DrasatorTypedLiteral(final String theLabel, final IRI theDatatype) {
		super(theDatatype);

		mLabel = theLabel;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (o instanceof Literal) {
			Literal aLiteral = (Literal) o;
			// Hash codes are compared first as a quick filter, because this hash is the label's
			// own hash, so another literal that also hashes its label can be rejected without
			// comparing strings. getDatatype is never null here, because the parent puts
			// xsd:string in place of a null datatype. An IllegalArgumentException from the other
			// literal's accessors yields false.
			try {
				return hashCode() == aLiteral.hashCode()
				       && mLabel.equals(aLiteral.getLabel())
				       && getDatatype().equals(aLiteral.getDatatype());
			}
			catch (IllegalArgumentException exc) {
				return false;
			}
		}
		else {
			return false;
		}
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	public byte byteValue() {
		// Range-checked, so label "300" gives an IllegalArgumentException rather than 44.
		return SignedBytes.checkedCast(longValue());
	}

	public short shortValue() {
		return Shorts.checkedCast(longValue());
	}

	@Override
	public int intValue() {
		return Ints.checkedCast(longValue());
	}

	@Override
	public long longValue() {
		try {
			return DatatypeConverter.parseLong(mLabel);
		}
		catch (NumberFormatException exc) {
			throw new IllegalArgumentException();
		}
	}

	public BigDecimal decimalValue() {
		return DatatypeConverter.parseDecimal(getLabel());
	}

	@Override
	public float floatValue() {
		try {
			return DatatypeConverter.parseFloat(getLabel());
		}
		catch (NumberFormatException exc) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public double doubleValue() {
		try {
			return DatatypeConverter.parseDouble(getLabel());
		}
		catch (NumberFormatException exc) {
			throw new IllegalArgumentException("Illegal double value: " + getLabel());
		}
	}

	@Override
	public boolean booleanValue() {
		try {
			// Label "1" or " True " gives true. "2" fails both tests, and a label such as "yes"
			// makes longValue throw, which is caught here and gives false.
			return DrasatorLiteral.normalizeBooleanLabel(getLabel()).equals("true") || longValue() == 1;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}
}

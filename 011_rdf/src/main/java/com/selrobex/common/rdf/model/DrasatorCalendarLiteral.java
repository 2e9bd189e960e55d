package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

@SuppressWarnings("serial")
public final class DrasatorCalendarLiteral extends AbstractDrasatorTypedLiteral {

	private final XMLGregorianCalendar mCalendar;

	private String mLabel;

	public DrasatorCalendarLiteral(final XMLGregorianCalendar theCalendar, final IRI theDatatype) {
		super(theDatatype);

		mCalendar = theCalendar;
	}

	@Override
	public String getLabel() {
		if (mLabel == null) {
			// The label is built from the calendar on first call and then reused.
			mLabel = mCalendar.toXMLFormat();
		}

		return mLabel;
	}

	@Override
	public XMLGregorianCalendar calendarValue() {
		return mCalendar;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (o instanceof Literal) {
			final Literal aLiteral = (Literal) o;
			try {
				// Equality compares label and datatype, as the label's hash code does: the same
				// instant written with another offset is another literal.
				return getLabel().equals(aLiteral.getLabel()) && getDatatype().equals(aLiteral.getDatatype());
			}
			catch (IllegalArgumentException exc) {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * A calendar literal has no numeric value. Every numeric accessor throws
	 * NumberFormatException, and booleanValue throws IllegalArgumentException.
	 */
	public byte byteValue() {
		throw new NumberFormatException();
	}

	public short shortValue() {
		throw new NumberFormatException();
	}

	@Override
	public int intValue() {
		throw new NumberFormatException();
	}

	@Override
	public long longValue() {
		throw new NumberFormatException();
	}

	public BigDecimal decimalValue() {
		throw new NumberFormatException();
	}

	@Override
	public float floatValue() {
		throw new NumberFormatException();
	}

	@Override
	public double doubleValue() {
		throw new NumberFormatException();
	}

	@Override
	public boolean booleanValue() {
		throw new IllegalArgumentException();
	}
}

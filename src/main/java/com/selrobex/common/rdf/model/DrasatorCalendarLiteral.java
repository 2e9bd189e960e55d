/*
 * Wraps an XML calendar as a typed literal whose label is the calendar's XML form, built on the
 * first request and then reused. calendarValue returns the stored calendar object itself, and
 * every numeric accessor throws.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.IRI;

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
			mLabel = mCalendar.toXMLFormat();
		}

		return mLabel;
	}

	@Override
	public XMLGregorianCalendar calendarValue() {
		return mCalendar;
	}

	/**
	 * NumberFormatException is a subclass of IllegalArgumentException, so a caller that catches
	 * IllegalArgumentException covers these accessors and booleanValue alike.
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

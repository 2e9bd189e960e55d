/*
 * Base for calendar-typed literals, holding a label and its parsed XMLGregorianCalendar side by
 * side. A label is parsed with XMLDatatypeUtil.parseCalendar, and a calendar is turned into its
 * label with toXMLFormat. The datatype IRI comes from the subclass's getBuiltInDatatype. Numeric
 * accessors throw NumberFormatException and booleanValue throws IllegalArgumentException. Equality
 * compares calendar values against any Literal.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

public abstract class AbstractDrasatorCalendarLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

	private final XMLGregorianCalendar mCalendar;

	AbstractDrasatorCalendarLiteral(final String theLabel) {
		super(theLabel);

		// An unparsable label makes construction fail, so every instance holds a calendar.
		mCalendar = XMLDatatypeUtil.parseCalendar(theLabel);
	}

	AbstractDrasatorCalendarLiteral(final XMLGregorianCalendar theValue) {
		// The label is derived from the calendar, so the two always agree.
		super(theValue.toXMLFormat());

		mCalendar = theValue;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRI getDatatype() {
		return getBuiltInDatatype().iri();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XMLGregorianCalendar calendarValue() {
		return mCalendar;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		else if (o == this) {
			return true;
		}
		else if (o instanceof Literal) {
			Literal aLiteral = (Literal) o;
			// Compares by calendar value, not label, so the literal's datatype plays no part.
			try {
				return mCalendar.equals(aLiteral.calendarValue());
			} catch(IllegalArgumentException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte byteValue() {
		// This method and the six numeric accessors after it share one rule: a calendar has no
		// numeric reading.
		throw new NumberFormatException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public short shortValue() {
		throw new NumberFormatException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int intValue() {
		throw new NumberFormatException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long longValue() {
		throw new NumberFormatException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BigDecimal decimalValue() {
		throw new NumberFormatException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float floatValue() {
		throw new NumberFormatException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double doubleValue() {
		throw new NumberFormatException();
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean booleanValue() {
		throw new IllegalArgumentException();
	}

}

package com.selrobex.common.rdf.model;

import com.google.common.base.Objects;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;
import com.google.common.primitives.SignedBytes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.datatypes.XMLDatatypeUtil;
import org.openrdf.model.util.Literals;

/**
 * A literal.
 */
public abstract class DrasatorLiteral implements Literal, DrasatorValue {

	private final String mLabel;

	protected DrasatorLiteral(final String theLabel) {
		mLabel = theLabel;
	}

	/**
	 * Normalizes a boolean literal label. "1" becomes "true", "0" becomes "false",
	 * and any other label is trimmed and lower-cased.
	 *
	 * @param theLabel the input label
	 * @return the normalized label
	 */
	static String normalizeBooleanLabel(final String theLabel) {
		// Only the exact labels "1" and "0" are mapped, before trimming, so " 1 " stays "1". A
		// null label throws NullPointerException at trim.
		if ("1".equals(theLabel)) {
			return "true";
		}
		else if ("0".equals(theLabel)) {
			return "false";
		}
		else {
			return theLabel.trim().toLowerCase();
		}
	}


	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public Optional<String> getLanguage() {
		return Optional.empty();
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
			// NumberFormatException is rethrown as IllegalArgumentException, which booleanValue
			// catches to return false.
			return DatatypeConverter.parseLong(mLabel);
		}
		catch (NumberFormatException exc) {
			throw new IllegalArgumentException();
		}
	}

	public BigInteger integerValue() {
		return DatatypeConverter.parseInteger(getLabel());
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
			throw new IllegalArgumentException();
		}
	}

	@Override
	public boolean booleanValue() {
		try {
			// "true" short-circuits before longValue. "false", "0" and unparseable labels all give
			// false rather than throwing.
			return normalizeBooleanLabel(getLabel()).equals("true") || longValue() == 1;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public XMLGregorianCalendar calendarValue() {
		return XMLDatatypeUtil.parseCalendar(getLabel());
	}

	@Override
	public String stringValue() {
		return mLabel;
	}

	@Override
	public int hashCode() {
		// The hash uses only the label, which stays consistent with equals because equals requires
		// equal labels.
		return getLabel().hashCode();
	}


	@Override
	public boolean equals(final Object theObject) {
		if(this == theObject) {
			return true;
		} else if(theObject instanceof Literal) {
			Literal aLiteral = (Literal)theObject;
			// Objects.equal accepts a null datatype or language from subclasses.
			return mLabel.equals(aLiteral.getLabel()) &&
			       Objects.equal(getDatatype(), aLiteral.getDatatype()) &&
			       Objects.equal(getLanguage(), aLiteral.getLanguage());
		} else {
			return false;
		}
	}


	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 *  Returns a string representation of this value using N-Triples syntax.
	 */
	static String toString(final Value theValue) {
		StringBuilder aBuffer = new StringBuilder();

		// Values that are not an IRI, BNode or Literal produce an empty string.
		if (theValue instanceof IRI) {
			IRI aURI = (IRI) theValue;
			aBuffer.append("<");
			aBuffer.append(aURI.toString());
			aBuffer.append(">");
		}
		else if (theValue instanceof BNode) {
			aBuffer.append("_:").append(((BNode) theValue).getID());
		}
		else if (theValue instanceof Literal) {
			Literal aLit = (Literal) theValue;

			boolean isLangLit = Literals.isLanguageLiteral(aLit);

			// Do some escaping
			aBuffer.append("\"");
			aBuffer.append(escape(aLit.getLabel()));
			aBuffer.append("\"");

			if (isLangLit) {
				aBuffer.append("@").append(aLit.getLanguage().get());
			} else {
				aBuffer.append("^^<");
				aBuffer.append(aLit.getDatatype().toString());
				aBuffer.append(">");
			}
		}

		return aBuffer.toString();
	}

	static String escape(final String theString) {
		String aStr = theString;

		// Quotes are escaped first. No backslash of the label then stands directly before a quote,
		// so the next step doubles every backslash but those just put before quotes. For example,
		// a"b\q becomes a\"b\\q, and a label that holds backslash-n keeps it as two characters.
		aStr = aStr.replaceAll("\"", "\\\\\"");

		// Double any backslash that does not start an escaped quote
		StringBuffer aBuffer = new StringBuffer();
		Matcher aMatcher = Pattern.compile("\\\\(?!\")").matcher(aStr);
		while (aMatcher.find()) {
			// The replacement holds four backslashes, which appendReplacement reads as two
			// literal ones.
			aMatcher.appendReplacement(aBuffer, "\\\\\\\\");
		}
		aMatcher.appendTail(aBuffer);

		// Line breaks may not stand in a quoted string of N-Triples.
		return aBuffer.toString().replace("\n", "\\n").replace("\r", "\\r");
	}
}

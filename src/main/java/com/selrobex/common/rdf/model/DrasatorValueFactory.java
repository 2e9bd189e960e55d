package com.selrobex.common.rdf.model;

import com.google.common.collect.MapMaker;
import com.google.common.collect.ObjectArrays;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.datatypes.XMLDatatypeUtil;
import org.openrdf.model.impl.CalendarLiteralImpl;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.DecimalLiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * A {@link ValueFactory} which produces DrasaTor specific RDF terms.
 *
 */
public final class DrasatorValueFactory implements ValueFactory {

	/**
	 * Each datatype URI is rebuilt as a DrasatorURI from the matching XMLSchema constant. Some take
	 * the full string and others take namespace plus local name, which concatenate to the same
	 * text.
	 */
	public static class XSD {

		/** boolean ("true" or "false") */
		public static final URI BOOLEAN = new DrasatorURI(XMLSchema.BOOLEAN
				.toString());

		/** 32 bit signed integer */
		public static final URI INT = new DrasatorURI(XMLSchema.INT.toString());

		/** arbitrary length integer (xsd:integerDerived from xsd:decimal) */
		public static final URI INTEGER = new DrasatorURI(
				XMLSchema.INTEGER.toString());

		/** 64 bit signed integer */
		public static final URI LONG = new DrasatorURI(XMLSchema.LONG.toString());

		/** 32 bit IEEE 754-1985 */
		public static final URI FLOAT = new DrasatorURI(
				XMLSchema.FLOAT.toString());

		/** 64 bit IEEE 754-1985 */
		public static final URI DOUBLE = new DrasatorURI(
				XMLSchema.DOUBLE.toString());

		/** signed 8 bit integer */
		public static final URI BYTE = new DrasatorURI(XMLSchema.BYTE.toString());

		/** signed 16 bit integer */
		public static final URI SHORT = new DrasatorURI(
				XMLSchema.SHORT.toString());

		/** character strings in XML */
		public static final URI STRING = new DrasatorURI(
				XMLSchema.STRING.toString());

		/** a time instant */
		public static final URI TIME = new DrasatorURI(
				XMLSchema.TIME.getNamespace(), XMLSchema.TIME.getLocalName());

		/** a calendar date */
		public static final URI DATE = new DrasatorURI(
				XMLSchema.DATE.getNamespace(), XMLSchema.DATE.getLocalName());

		/** a specific gregorian month in a specific gregorian year. */
		public static final URI GYEARMONTH = new DrasatorURI(
				XMLSchema.GYEARMONTH.getNamespace(),
				XMLSchema.GYEARMONTH.getLocalName());

		/** a gregorian calendar year */
		public static final URI GYEAR = new DrasatorURI(
				XMLSchema.GYEAR.getNamespace(), XMLSchema.GYEAR.getLocalName());

		/** a gregorian date that recurs, specifically a day of the year */
		public static final URI GMONTHDAY = new DrasatorURI(
				XMLSchema.GMONTHDAY.getNamespace(),
				XMLSchema.GMONTHDAY.getLocalName());

		/**
		 * a gregorian day that recurs, specifically a day of the month such as
		 * the 5th of the month
		 */
		public static final URI GDAY = new DrasatorURI(
				XMLSchema.GDAY.getNamespace(), XMLSchema.GDAY.getLocalName());

		/** a gregorian month that recurs every year */
		public static final URI GMONTH = new DrasatorURI(
				XMLSchema.GMONTH.getNamespace(), XMLSchema.GMONTH.getLocalName());

		/** base64 encoded binary data */
		public static final URI BASE64BINARY = new DrasatorURI(
				XMLSchema.BASE64BINARY.getNamespace(),
				XMLSchema.BASE64BINARY.getLocalName());

		/** hex encoded binary data */
		public static final URI HEXBINARY = new DrasatorURI(
				XMLSchema.HEXBINARY.getNamespace(),
				XMLSchema.HEXBINARY.getLocalName());

		/** decimal numbers */
		public static final URI DECIMAL = new DrasatorURI(
				XMLSchema.DECIMAL.getNamespace(),
				XMLSchema.DECIMAL.getLocalName());

		/**
		 * Datatype for storing uniform resource identifier (URI) values.
		 */
		public static final URI ANYURI = new DrasatorURI(
				XMLSchema.ANYURI.getNamespace(), XMLSchema.ANYURI.getLocalName());

		/**
		 * The qname data type is used to represent a qualified name as defined in the XML
		 * Namespaces Recommendation. 
		 */
		public static final URI QNAME = new DrasatorURI(
				XMLSchema.QNAME.getNamespace(), XMLSchema.QNAME.getLocalName());

		/**
		 * NOTATION represents the NOTATION attribute type from XML 1.0. It is provided for
		 * completeness. An xsd:NOTATION value should be created only via the xsd:NOTATION  
		 * mechanism.
		 */
		public static final URI NOTATION = new DrasatorURI(
				XMLSchema.NOTATION.getNamespace(),
				XMLSchema.NOTATION.getLocalName());

		/**
		 * The normalizedString data type represents white space normalized strings. The value
		 * space of normalizedString is the set of strings that do not contain the carriage
		 * return (#xD), line feed (#xA) nor tab (#x9) characters.
		 */
		public static final URI NORMALIZEDSTRING = new DrasatorURI(
				XMLSchema.NORMALIZEDSTRING.getNamespace(),
				XMLSchema.NORMALIZEDSTRING.getLocalName());

		/**
		 * token represents tokenized strings. The value space of token is the set of strings
		 * that do not contain the carriage return (#xD), line feed (#xA) nor tab (#x9)
		 * characters, do not have leading or trailing spaces, and do not contain two or more adjacent space characters.
		 */
		public static final URI TOKEN = new DrasatorURI(
				XMLSchema.TOKEN.getNamespace(), XMLSchema.TOKEN.getLocalName());

		/**
		 * language represents natural language identifiers as defined by RFC 3066. The
		 * union formed by the set of valid values for xsd:language and that for [ISO 639-1:
		 * 2002] is equal to the union formed by the set of valid values for
		 * xsd:language and that for RFC 3066.
		 */
		public static final URI LANGUAGE = new DrasatorURI(
				XMLSchema.LANGUAGE.getNamespace(),
				XMLSchema.LANGUAGE.getLocalName());

		/**
		 * NMTOKEN represents the NMTOKEN attribute type from XML 1.0 [XML]. More
		 * information about its use is available in the schema components for NMTOKEN from
		 * the XMLSchema Schema [XMLS]. It is provided for completeness. An
		 * xsd:NMTOKEN value should be created only via the xsd:NMTOKEN mechanism.
		 * The xsd:NMTOKEN data type inherits from the xsd:token data type. Therefore,
		 * an xsd:NMTOKEN value is a string that that does not contain the carriage
		 * return (#xD), line feed (#xA) nor tab (#x9) characters, does not have leading or
		 * trailing spaces,and does not contain two or more adjacent space characters. 
		 */
		public static final URI NMTOKEN = new DrasatorURI(
				XMLSchema.NMTOKEN.getNamespace(),
				XMLSchema.NMTOKEN.getLocalName());

		/**
		 * NMTOKENS represents the NMTOKENS attribute type from XML 1.0. It is
		 * provided for completeness. An xsd:NMTOKENS value should be created only via
		 * the xsd:NMTOKENS mechanism. An RDF representation of an xsd:NMTOKENS value
		 * looks like this:
		 * 
		 * <pre>
		 * &quot;one two three&quot;^^<http://www.w3.org/2001/XMLSchema#NMTOKENS>
		 * </pre>
		 * 
		 * The xsd:NMTOKENS data type inherits from the xsd:token data type. Therefore,
		 * an xsd:NMTOKENS value is a string that that does not contain the carriage
		 * return (#xD), line feed (#xA) nor tab (#x9) characters, does not have leading or
		 * trailing spaces, and does not contain two or more adjacent space
		 * characters. Each individual token in the xsd:NMTOKENS value needs to be an
		 * xsd:NMTOKEN value.
		 */
		public static final URI NMTOKENS = new DrasatorURI(
				XMLSchema.NMTOKENS.getNamespace(),
				XMLSchema.NMTOKENS.getLocalName());

		/**
		 * represents XML Names. The value space of Name is the set of tokens that match the
		 * Name production of XML 1.0. More information about its use is available in the
		 * schema components for Name from the XMLSchema Schema [XMLS]. It is 
		 * provided for completeness.
		 */
		public static final URI NAME = new DrasatorURI(
				XMLSchema.NAME.getNamespace(), XMLSchema.NAME.getLocalName());

		/**
		 * represents XML NCNames. The value space of NCName is the set of tokens that match
		 * the NCName production of XML Schema namespaces.
		 */
		public static final URI NCNAME = new DrasatorURI(
				XMLSchema.NCNAME.getNamespace(), XMLSchema.NCNAME.getLocalName());

		/**
		 * The ID data type is used to uniquely identify an attribute of type ID in an XML
		 * document.
		 */
		public static final URI ID = new DrasatorURI(
				XMLSchema.ID.getNamespace(), XMLSchema.ID.getLocalName());

		/**
		 * The IDREF data type is used to reference a previously declared xsd:ID (value
		 * space) using an attribute of type xsd:IDREF.
		 */
		public static final URI IDREF = new DrasatorURI(
				XMLSchema.IDREF.getNamespace(), XMLSchema.IDREF.getLocalName());

		/**
		 * The IDREFS data type is used to reference a previously declared set of space
		 * separated xsd:ID (value space). It is intended to be used with an attribute of
		 * type xsd:IDREFS.
		 */
		public static final URI IDREFS = new DrasatorURI(
				XMLSchema.IDREFS.getNamespace(), XMLSchema.IDREFS.getLocalName());

		/**
		 * The ENTITY data type is used to reference an unparsed entity declared in the DTD.
		 */
		public static final URI ENTITY = new DrasatorURI(
				XMLSchema.ENTITY.getNamespace(), XMLSchema.ENTITY.getLocalName());

		/**
		 * The ENTITIES data type is used to reference unparsed entities declared in the DTD.
		 */
		public static final URI ENTITIES = new DrasatorURI(
				XMLSchema.ENTITIES.getNamespace(),
				XMLSchema.ENTITIES.getLocalName());

		/**
		 * integers which are always less than one: ..., -2, -1, 0.
		 */
		public static final URI NON_POSITIVE_INTEGER = new DrasatorURI(
				XMLSchema.NON_POSITIVE_INTEGER.getNamespace(),
				XMLSchema.NON_POSITIVE_INTEGER.getLocalName());

		/**
		 * integers which are always less than zero: ..., -2, -1.
		 */
		public static final URI NEGATIVE_INTEGER = new DrasatorURI(
				XMLSchema.NEGATIVE_INTEGER.getNamespace(),
				XMLSchema.NEGATIVE_INTEGER.getLocalName());

		/**
		 * integer which are always greater than or equal to zero: 0, 1, 2, ...
		 */
		public static final URI NON_NEGATIVE_INTEGER = new DrasatorURI(
				XMLSchema.NON_NEGATIVE_INTEGER.getNamespace(),
				XMLSchema.NON_NEGATIVE_INTEGER.getLocalName());

		/**
		 * integer which are always greater than zero: 1, 2, ...
		 */
		public static final URI POSITIVE_INTEGER = new DrasatorURI(
				XMLSchema.POSITIVE_INTEGER.getNamespace(),
				XMLSchema.POSITIVE_INTEGER.getLocalName());

		/**
		 * unsigned 64-bit integer: 0, 1, 2, ...
		 */
		public static final URI UNSIGNED_LONG = new DrasatorURI(
				XMLSchema.UNSIGNED_LONG.getNamespace(),
				XMLSchema.UNSIGNED_LONG.getLocalName());

		/**
		 * unsigned 32-bit integer: 0, 1, 2, ...
		 */
		public static final URI UNSIGNED_INT = new DrasatorURI(
				XMLSchema.UNSIGNED_INT.getNamespace(),
				XMLSchema.UNSIGNED_INT.getLocalName());

		/**
		 * unsigned 16-bit integer: 0, 1, 2, ...
		 */
		public static final URI UNSIGNED_SHORT = new DrasatorURI(
				XMLSchema.UNSIGNED_SHORT.getNamespace(),
				XMLSchema.UNSIGNED_SHORT.getLocalName());

		/**
		 * unsigned 8-bit integer 0 - 255.
		 */
		public static final URI UNSIGNED_BYTE = new DrasatorURI(
				XMLSchema.UNSIGNED_BYTE.getNamespace(),
				XMLSchema.UNSIGNED_BYTE.getLocalName());

		public static final URI DATETIME = new DrasatorURI(
				XMLSchema.DATETIME.toString());

		public static final URI DURATION = new DrasatorURI(
				XMLSchema.DURATION.toString());
		public static final URI DURATION_DAYTIME = new DrasatorURI(
				XMLSchema.DAYTIMEDURATION.toString());
		/**
		 * This one is built from a literal string rather than an XMLSchema constant, so its text
		 * must be kept in step by hand.
		 */
		public static final URI DURATION_YEARMONTH = new DrasatorURI(
				"http://www.w3.org/2001/XMLSchema#yearMonthDuration");

	}

	/**
	 * Returns the shared factory, creating it on first use.
	 */
	public static DrasatorValueFactory instance() {
		if (null == INSTANCE) {
			INSTANCE = new DrasatorValueFactory();
		}
		return INSTANCE;
	}

	private static DrasatorValueFactory INSTANCE;
	private static final String BNODE_PREFIX = "bnode";
	private static final char BNODE_SEP = '_';

	private static final boolean USE_STRING_POOL = false;
	private static final boolean USE_OBJECT_POOL = false;

	/**
	 * Counter for generated blank node ids. getAndIncrement hands each call a distinct number even
	 * across threads, starting at 1. Past Long.MAX_VALUE it wraps to negative values, and the ids
	 * then carry a minus sign.
	 */
	private final AtomicLong nextBNodeID = new AtomicLong(1L);
	private final String bnodePrefix;

	private DrasatorValueFactory() {
		// The prefix is "bnode_", then a random UUID with every '-' turned into '_', then a
		// trailing '_'. The random part keeps counter values from separate factory instances from
		// producing the same id. The trailing separator keeps the counter apart from the UUID
		// text.
		this.bnodePrefix = new StringBuilder().append(BNODE_PREFIX)
				.append(BNODE_SEP)
				.append(UUID.randomUUID().toString().replace('-', BNODE_SEP))
				.append(BNODE_SEP).toString();
	}

	@Override
	public URI createURI(String theURI) {
		// stringify returns its argument unchanged, so a null string reaches DrasatorURI as is.
		return new DrasatorURI(stringify(theURI));
	}

	public URI createURI(String theNS, String theLocalName) {
		return createURI(stringify(theNS) + stringify(theLocalName));
	}

	public BNode createBNode() {
		// The first call yields "bnode_<uuid with underscores>_1", the next "..._2", and so on.
		return createBNode(bnodePrefix + nextBNodeID.getAndIncrement());
	}

	@Override
	public BNode createBNode(String theId) {
		return new DrasatorBNode(stringify(theId));
	}

	@Override
	public Literal createLiteral(String theLabel) {
		return new DrasatorPlainLiteral(stringify(theLabel));
	}

	@Override
	public Literal createLiteral(String theLabel, String theLang) {
		// A null language gives a plain literal. An empty string is not null, so it still produces
		// a language literal.
		return theLang != null ? new DrasatorLanguageLiteral(
				stringify(theLabel), stringify(theLang))
				: new DrasatorPlainLiteral(stringify(theLabel));
	}

	@Override
	public Literal createLiteral(String theLabel, URI theURI) {
		return new DrasatorTypedLiteral(stringify(theLabel),
				asDrasatorValue(theURI));
	}

	@Override
	public Literal createLiteral(boolean theBoolean) {
		return DrasatorBooleanLiteral.create(theBoolean);
	}

	public Literal createLiteral(byte theByte) {
		return new DrasatorByteLiteral(theByte);
	}

	public Literal createLiteral(short theShort) {
		return new DrasatorShortLiteral(theShort);
	}

	public Literal createLiteral(int theInt) {
		return new DrasatorIntLiteral(theInt);
	}

	/**
	 * Used by createLiteral(Number) for Integer and Long, where the datatype is given explicitly
	 * instead of taken from the value's Java type.
	 */
	public Literal createLiteral(long theValue, URI theDatatype) {
		return new DrasatorLongLiteral(theValue, theDatatype);
	}

	public Literal createLiteral(long theLong) {
		return new DrasatorLongLiteral(theLong);
	}

	public Literal createLiteral(float theFloat) {
		return new DrasatorFloatLiteral(theFloat);
	}

	public Literal createLiteral(double theDouble) {
		return new DrasatorDoubleLiteral(theDouble);
	}

	public Literal createLiteral(BigDecimal theDecimal) {
		return new DecimalLiteralImpl(theDecimal);
	}

	public Literal createLiteral(XMLGregorianCalendar theCalendar) {
		return new CalendarLiteralImpl(theCalendar);
	}

	public Literal createLiteral(Date theDate) {
		try {
			// new GregorianCalendar() takes the default time zone, so the resulting literal
			// carries the JVM's current zone offset.
			GregorianCalendar aCal = new GregorianCalendar();
			aCal.setTime(theDate);
			// A DatatypeFactory is looked up on every call. A configuration failure is rethrown
			// unchecked, so callers never see the checked exception.
			return createLiteral(DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(aCal));
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public Literal createLiteral(GregorianCalendar theCalendar) {
		try {
			// A null calendar is passed straight to newXMLGregorianCalendar.
			return createLiteral(DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(theCalendar));
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public Literal createLiteral(Duration theDuration) {
		// The datatype comes from the XMLSchema constant, not from XSD.DURATION.
		return new DrasatorDurationLiteral(theDuration, XMLSchema.DURATION);
	}

	public Literal createLiteral(Duration theDuration, URI theDurationType) {
		return new DrasatorDurationLiteral(theDuration, theDurationType);
	}

	/**
	 * Create a {@link Literal} representing the specified {@link Number},
	 * determinging the type of literal to create from the type of the specified
	 * number.
	 */
	public Literal createLiteral(Number theNumber) {
		// The type is chosen by the runtime class of theNumber. A null number matches no branch
		// and ends in the IllegalArgumentException, as do other Number types such as
		// AtomicInteger.
		if (theNumber instanceof Integer) {
			// The int is widened to long and typed xsd:integer rather than xsd:int, so 5 becomes a
			// long literal with datatype xsd:integer.
			return createLiteral(theNumber.intValue(), XMLSchema.INTEGER);
		} else if (theNumber instanceof BigInteger) {
			// BigInteger keeps its full precision by going through its decimal string, for example
			// "123456789012345678901234567890"^^xsd:integer.
			return createLiteral(((BigInteger) theNumber).toString(),
					XMLSchema.INTEGER);
		} else if (theNumber instanceof Float) {
			return createLiteral(theNumber.floatValue());
		} else if (theNumber instanceof Double) {
			// An xsd:double, as for Float, whose lexical form may have an exponent: 1e20 becomes
			// "1.0E20".
			return createLiteral(theNumber.doubleValue());
		} else if (theNumber instanceof Byte) {
			return createLiteral(theNumber.byteValue());
		} else if (theNumber instanceof Short) {
			return createLiteral(theNumber.shortValue());
		} else if (theNumber instanceof BigDecimal) {
			return createLiteral((BigDecimal) theNumber);
		} else if (theNumber instanceof Long) {
			return createLiteral(theNumber.longValue(), XMLSchema.INTEGER);
		} else {
			throw new IllegalArgumentException("Unsupported number type.");
		}
	}

	public Statement createStatement(Resource theSubj, URI thePred, Value theObj) {
		return new StatementImpl(asDrasatorValue(theSubj),
				asDrasatorValue(thePred), asDrasatorValue(theObj));
	}

	public Statement createStatement(Resource theSubj, URI thePred,
			Value theObject, Resource theContext) {
		// A null context gives a statement with no context. Any other value gives a
		// ContextStatementImpl.
		if (theContext == null) {
			return new StatementImpl(asDrasatorValue(theSubj),
					asDrasatorValue(thePred), asDrasatorValue(theObject));
		} else {
			return new ContextStatementImpl(asDrasatorValue(theSubj),
					asDrasatorValue(thePred), asDrasatorValue(theObject),
					asDrasatorValue(theContext));
		}
	}

	public Namespaces createNamespaces(Namespace theNamespace,
			Namespace... theOthers) {
		// theOthers is null only when a null array is passed explicitly. In that case, and when it
		// is empty, only theNamespace is used.
		if (theOthers == null || theOthers.length == 0) {
			return new ImmutableNamespaces(theNamespace);
		} else {
			// concat puts theNamespace first, followed by theOthers in their given order.
			return new ImmutableNamespaces(
					ObjectArrays.concat(theNamespace, theOthers));
		}
	}

	public Namespaces createNamespaces(Iterable<Namespace> theNamespaces) {
		return new ImmutableNamespaces(theNamespaces);
	}

	public Namespace createNamespace(String thePrefix, String theNamespace) {
		return new DrasatorNamespace(thePrefix, theNamespace);
	}

	/**
	 * Returns its argument unchanged, so non-Drasator values pass through to statements as they
	 * are.
	 */
	public <T extends Value> T asDrasatorValue(T theObject) {
		return theObject;
	}

	/**
	 * Parses the label of a xsd:gYear literal, such as "2014" or "2014Z".
	 */
	static XMLGregorianCalendar parseGYear(String theLabel) {
		return XMLDatatypeUtil.parseCalendar(theLabel.trim());
	}

	private String stringify(String theId) {
		return theId;
	}

	/**
	 * Pool that hands back one shared instance per key. Both key and value are weakly held, so an
	 * entry disappears once nothing else refers to it.
	 */
	private static class WeakObjectPool<T> {

		private Map<T, T> mMap;

		private WeakObjectPool() {
			// Guava's weakKeys compares keys by identity, so a lookup hits only for the very same
			// object, not for an equal one.
			mMap = new MapMaker().weakKeys().weakValues().makeMap();
		}

		public T get(T theObject) {
			// On a miss the argument itself becomes the stored instance and is returned.
			T aResult = mMap.get(theObject);
			if (aResult != null) {
				return aResult;
			} else {
				mMap.put(theObject, theObject);
				return theObject;
			}
		}
	}

	private WeakObjectPool<String> mStringPool = new WeakObjectPool<String>();

	private WeakObjectPool<org.openrdf.model.Value> mValuePool = new WeakObjectPool<org.openrdf.model.Value>();

}

package com.selrobex.common.rdf.model;

import com.google.common.base.Function;

import java.util.GregorianCalendar;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>
 * Static utility class to simplify creating RDF Values, i.e. URIs, Literals,
 * BNodes and Statements. Methods are provided for constructing each type based
 * on a set of arguments, as well as constants for the boolean types.
 * </p>
 *
 */
public final class Values {

	private static final DrasatorValueFactory FACTORY = DrasatorValueFactory
			.instance();

	/**
	 * Created once when the class loads. literal(boolean) returns these same objects.
	 */
	public static final Literal TRUE = FACTORY.createLiteral(true);

	public static final Literal FALSE = FACTORY.createLiteral(false);

	/**
	 * Adapter for Guava collection transforms. Each string goes through uri(), and a null string
	 * is passed on unchanged.
	 */
	public static final Function<String, URI> TO_URI = new Function<String, URI>() {
		@Override
		public URI apply(final String theString) {
			return uri(theString);
		}
	};

	private Values() {
		// Throwing here stops instantiation even through reflection.
		throw new AssertionError();
	}

	/**
	 * Creates a new URI from the specified String
	 *
	 * @param uri
	 *            the URI to create
	 * @return the created URI
	 */
	public static URI uri(final String uri) {
		return FACTORY.createURI(uri);
	}

	/**
	 * Create a new URI from the two specified Strings.
	 *
	 * @param nameSpace
	 *            the namespace of the URI to create
	 * @param localName
	 *            the localname of the URI to create
	 * @return the created URI
	 */
	public static URI uri(final String nameSpace, final String localName) {
		return FACTORY.createURI(nameSpace, localName);
	}

	/**
	 * Create a new, auto-generated BNode.
	 *
	 * @return the created BNode, with an auto-generated id
	 */
	public static BNode bnode() {
		// Ids look like "bnode_<uuid with underscores>_1", and the number rises with each call.
		return FACTORY.createBNode();
	}

	/**
	 * Create a BNode with the specified id.
	 *
	 * @param theId
	 *            the nodeID
	 * @return the created BNode
	 */
	public static BNode bnode(final String theId) {
		return FACTORY.createBNode(theId);
	}

	/**
	 * Create a plain literal with the specified String value.
	 *
	 * @param theLabel
	 *            the lexical value
	 * @return the created literal
	 */
	public static Literal literal(final String theLabel) {
		return FACTORY.createLiteral(theLabel);

	}

	/**
	 * Create a language literal with the specified value and language.
	 *
	 * @param theLabel
	 *            the lexical value
	 * @param theLang
	 *            the language of the literal
	 * @return the created literal
	 */
	public static Literal literal(final String theLabel, final String theLang) {
		return FACTORY.createLiteral(theLabel, theLang);
	}

	/**
	 * Create a typed literal with the specified value and datatype
	 *
	 * @param theLabel
	 *            the lexical value
	 * @param theURI
	 *            the datatype URI
	 * @return the created literal
	 */
	public static Literal literal(final String theLabel, final URI theURI) {
		return FACTORY.createLiteral(theLabel, theURI);
	}

	/**
	 * Produce a boolean {@link Literal} with the specified boolean value.
	 */
	public static Literal literal(final boolean theBoolean) {
		// No new object is created. Callers always get one of the two shared constants.
		return theBoolean ? TRUE : FALSE;
	}

	/**
	 * Create a typed literal from a byte. Will result in a an xsd:byte literal.
	 */
	public static Literal literal(final byte theByte) {
		return FACTORY.createLiteral(theByte);
	}

	/**
	 * Create a typed literal from a short. Will result in a an xsd:short
	 * literal.
	 */
	public static Literal literal(final short theShort) {
		return FACTORY.createLiteral(theShort);
	}

	/**
	 * Create a typed literal from an int. Will result in a an xsd:int literal.
	 */
	public static Literal literal(final int theInt) {
		return FACTORY.createLiteral(theInt);
	}

	/**
	 * Create a typed literal from a long. Will result in a an xsd:long literal.
	 */
	public static Literal literal(final long theLong) {
		return FACTORY.createLiteral(theLong);
	}

	/**
	 * Create a typed literal from a float. Will result in a an xsd:float
	 * literal.
	 */
	public static Literal literal(final float theFloat) {
		return FACTORY.createLiteral(theFloat);
	}

	/**
	 * Create a typed literal from a double. Will result in a an xsd:double
	 * literal.
	 */
	public static Literal literal(final double theDouble) {
		return FACTORY.createLiteral(theDouble);
	}

	/**
	 * Create a literal representing the specified Date/Time. If only a Date, it
	 * will be represented as an xsd:date, a Time will be represented as an
	 * xsd:time and a Date+Time will be represented as an xsd:dateTime
	 *
	 * @param theCalendar
	 *            the calendar from which to create the literal
	 * @return the created literal
	 */
	public static Literal literal(final XMLGregorianCalendar theCalendar) {
		return FACTORY.createLiteral(theCalendar);
	}

	/**
	 * Create a literal representing the specified calendar, converted to an
	 * {@link XMLGregorianCalendar}.
	 *
	 * @param theDate
	 *            the calendar from which to create the literal
	 * @return the created literal
	 */
	public static Literal literal(final GregorianCalendar theDate) {
		// A DatatypeFactory configuration failure during conversion is rethrown as a
		// RuntimeException.
		return FACTORY.createLiteral(theDate);
	}

	/**
	 * Create a {@link Literal} with the specified value. The resulting literal
	 * will be of the datatype xsd:duration. If you want to prepare
	 * and return a Duration literal of a specific type, see
	 * {@link DrasatorValueFactory#createLiteral(Duration, URI)}.
	 *
	 * @param theDuration
	 *            the duration to create
	 */
	public static Literal literal(final Duration theDuration) {
		return FACTORY.createLiteral(theDuration);
	}

	public static Statement statement(final Resource subject,
			final URI predicate, final Value object) {
		return FACTORY.createStatement(subject, predicate, object);
	}

	public static Statement statement(final Resource subject,
			final URI predicate, final Value object, final Resource context) {
		// A null context yields the same kind of statement as the three-argument form.
		return FACTORY.createStatement(subject, predicate, object, context);
	}

	/**
	 * Create a {@link Namespace} with the specified prefix and namespace.
	 */
	public static Namespace namespace(final String thePrefix,
			final String theNamespace) {
		return FACTORY.createNamespace(thePrefix, theNamespace);
	}
}

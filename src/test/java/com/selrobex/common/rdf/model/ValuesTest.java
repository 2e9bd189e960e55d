/*
 * Checks that the values built by Values and by FACTORY equal those of Sesame's ValueFactoryImpl
 * in both directions, with the same hash code and string value. The cases cover URIs, blank nodes,
 * plain, language-tagged and typed literals, numbers, booleans, calendars and durations. Further
 * tests cover label-based equality of numbers, refusing an out-of-range int, and refusing a URI
 * without a colon.
 */
package com.selrobex.common.rdf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.XMLSchema;

public class ValuesTest {
	/**
	 * Sesame's own factory, used as the reference every value is compared against.
	 */
	private static final ValueFactory SESAME = ValueFactoryImpl.getInstance();

	private static final DrasatorValueFactory FACTORY = DrasatorValueFactory.instance();

	/** The value equals Sesame's, both ways, with the same hash code. */
	private static void assertSameValue(final Value theSesame, final Value theValue) {
		assertEquals(theSesame, theValue);
		assertEquals(theValue, theSesame);
		assertEquals(theSesame.hashCode(), theValue.hashCode());
		assertEquals(theSesame.stringValue(), theValue.stringValue());
	}

	/**
	 * On top of equality, checks the label, the datatype and that there is no language tag.
	 */
	private static void assertLiteral(final Literal theSesame, final Literal theLiteral, final String theLabel, final URI theDatatype) {
		assertSameValue(theSesame, theLiteral);
		assertEquals(theLabel, theLiteral.getLabel());
		assertEquals(theDatatype, theLiteral.getDatatype());
		assertNull(theLiteral.getLanguage());
	}

	@Test
	public void valuesEqualSesamesOwn() throws Exception {
		URI aURI = Values.uri("http://example.org/ns#a");
		assertSameValue(SESAME.createURI("http://example.org/ns#a"), aURI);
		assertEquals("http://example.org/ns#", aURI.getNamespace());
		assertEquals("a", aURI.getLocalName());
		// The namespace plus local name overload joins the two parts into the same URI as the
		// single-string one.
		assertEquals(aURI, Values.uri("http://example.org/ns#", "a"));

		assertSameValue(SESAME.createBNode("b1"), Values.bnode("b1"));
		// Each call with no argument gets a fresh id, so two blank nodes made this way never
		// compare equal.
		assertNotEquals(Values.bnode(), Values.bnode());

		assertLiteral(SESAME.createLiteral("a"), Values.literal("a"), "a", null);
		Literal aLanguage = Values.literal("a", "en");
		assertSameValue(SESAME.createLiteral("a", "en"), aLanguage);
		assertEquals("en", aLanguage.getLanguage());
		// A language tag makes a literal differ from a plain literal with the same label.
		assertNotEquals(Values.literal("a"), aLanguage);
		assertLiteral(SESAME.createLiteral("x", XMLSchema.TOKEN), Values.literal("x", XMLSchema.TOKEN), "x", XMLSchema.TOKEN);

		// Each Java primitive maps to its own XML Schema type: int to xsd:int, long to xsd:long,
		// short to xsd:short, and so on.
		assertLiteral(SESAME.createLiteral(7), Values.literal(7), "7", XMLSchema.INT);
		assertLiteral(SESAME.createLiteral(7L), Values.literal(7L), "7", XMLSchema.LONG);
		assertLiteral(SESAME.createLiteral((short) 7), Values.literal((short) 7), "7", XMLSchema.SHORT);
		assertLiteral(SESAME.createLiteral((byte) -7), Values.literal((byte) -7), "-7", XMLSchema.BYTE);
		assertLiteral(SESAME.createLiteral(1.5f), Values.literal(1.5f), "1.5", XMLSchema.FLOAT);
		assertLiteral(SESAME.createLiteral(2.25d), Values.literal(2.25d), "2.25", XMLSchema.DOUBLE);
		assertLiteral(SESAME.createLiteral(true), Values.literal(true), "true", XMLSchema.BOOLEAN);
		assertLiteral(SESAME.createLiteral(false), Values.literal(false), "false", XMLSchema.BOOLEAN);
		assertTrue(Values.TRUE.booleanValue());
		assertFalse(Values.FALSE.booleanValue());
		// The decimal keeps its label as given, trailing zero included: "1.50", not "1.5".
		assertLiteral(SESAME.createLiteral("1.50", XMLSchema.DECIMAL), FACTORY.createLiteral(new BigDecimal("1.50")), "1.50", XMLSchema.DECIMAL);
		// The cast to Number chooses the Number overload. A BigInteger becomes xsd:integer.
		assertLiteral(SESAME.createLiteral("12345678901234567890", XMLSchema.INTEGER), FACTORY.createLiteral((Number) new BigInteger("12345678901234567890")),
		              "12345678901234567890", XMLSchema.INTEGER);
		// An Integer passed as a Number also becomes xsd:integer, whereas literal(7) gives
		// xsd:int.
		assertLiteral(SESAME.createLiteral("5", XMLSchema.INTEGER), FACTORY.createLiteral((Number) 5), "5", XMLSchema.INTEGER);
		assertEquals(5, FACTORY.createLiteral((Number) 5).intValue());
		// A Double passed as a Number becomes xsd:double, with the label Double.toString gives:
		// "1.0E20".
		assertLiteral(SESAME.createLiteral(1e20), FACTORY.createLiteral((Number) 1e20), "1.0E20", XMLSchema.DOUBLE);

		DatatypeFactory aTypes = DatatypeFactory.newInstance();
		XMLGregorianCalendar aTime = aTypes.newXMLGregorianCalendar("2014-05-06T07:08:09Z");
		// The timestamp keeps its Z zone in the label and is typed xsd:dateTime.
		assertLiteral(SESAME.createLiteral(aTime), Values.literal(aTime), "2014-05-06T07:08:09Z", XMLSchema.DATETIME);
		assertLiteral(SESAME.createLiteral("P1DT2H", XMLSchema.DURATION), Values.literal(aTypes.newDuration("P1DT2H")), "P1DT2H", XMLSchema.DURATION);

		// a typed literal of a year reads as a calendar
		assertEquals(2014, Values.literal("2014", XMLSchema.GYEAR).calendarValue().getYear());
	}

	@Test
	public void aLanguageTagIsKeptInSesamesForm() {
		// A language tag with a region part equals Sesame's literal for the same tag.
		assertSameValue(SESAME.createLiteral("colour", "en-GB"), FACTORY.createLiteral("colour", "en-GB"));
	}

	@Test
	public void aURIEqualsTheSameStringSplitElsewhere() {
		// Where a URI is split into namespace and local name has no bearing on its equality.
		assertSameValue(new DrasatorURI("http://example.org/a/b"), new DrasatorURI("http://example.org/", "a/b"));
	}

	@Test
	public void aNumberEqualsOnlyATypedLiteralOfTheSameLabel() {
		// Typed literals are compared by their labels, not their numeric values: "007" and "7"
		// differ even though both are the number 7.
		assertNotEquals(Values.literal(7L), Values.literal("007", XMLSchema.LONG));
		assertNotEquals(Values.literal(7), Values.literal("007", XMLSchema.INT));
		assertSameValue(Values.literal("7", XMLSchema.LONG), Values.literal(7L));
	}

	@Test
	public void aLabelOutsideTheIntRangeIsRefusedAsAnInt() {
		// 4294967297 is 2^32 + 1, above Integer.MAX_VALUE, as a plain literal and as xsd:long
		// alike. longValue reads it, but intValue must throw; casting the long to int would give
		// 1.
		for (Literal aLiteral : new Literal[] { Values.literal("4294967297"), Values.literal("4294967297", XMLSchema.LONG) }) {
			assertEquals(4294967297L, aLiteral.longValue());
			assertThrows(IllegalArgumentException.class, aLiteral::intValue);
		}
	}

	@Test
	public void aURIWithoutAColonIsRefused() {
		try {
			// "example" has no colon, so it has no scheme and is refused.
			Values.uri("example");
			fail("a URI needs a scheme");
		}
		catch (IllegalArgumentException e) {
			// expected
		}
	}
}

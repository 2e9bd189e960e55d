/*
 * Pins down which parsed media types RDFMediaTypes counts as Turtle, as RDF and as SPARQL query
 * results. This includes null and the class's own constants given to the wrong check.
 */
package com.selrobex.common.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.net.MediaType;
import org.junit.Test;

public class RDFMediaTypesTest {
	@Test
	public void turtleRdfAndQueryResults() {
		assertTrue(RDFMediaTypes.isTurtle(MediaType.parse("text/turtle; charset=UTF-8")));
		// The x-turtle form is accepted as well as text/turtle, and a charset parameter does not
		// stop a match.
		assertTrue(RDFMediaTypes.isTurtle(MediaType.parse("application/x-turtle")));
		assertFalse(RDFMediaTypes.isTurtle(null));
		assertFalse(RDFMediaTypes.isTurtle(RDFMediaTypes.RDFXML));

		assertTrue(RDFMediaTypes.isRDF(MediaType.parse("application/rdf+xml; charset=UTF-8")));
		// text/plain counts as RDF only with the US-ASCII charset; the bare type on the next line
		// is rejected.
		assertTrue(RDFMediaTypes.isRDF(MediaType.parse("text/plain; charset=US-ASCII")));
		assertFalse(RDFMediaTypes.isRDF(MediaType.parse("text/plain")));
		assertFalse(RDFMediaTypes.isRDF(RDFMediaTypes.SPARQL_JSON));

		assertTrue(RDFMediaTypes.isQueryResults(MediaType.parse("application/sparql-results+json")));
		// Adding a charset makes the same results type fail, so this check compares parameters
		// too.
		assertFalse(RDFMediaTypes.isQueryResults(MediaType.parse("application/sparql-results+json; charset=UTF-8")));
		assertFalse(RDFMediaTypes.isQueryResults(RDFMediaTypes.TURTLE));
	}
}

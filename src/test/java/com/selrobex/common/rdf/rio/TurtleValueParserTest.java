/*
 * Checks that TurtleValueParser reads single Turtle terms (full IRIs, prefixed names,
 * language-tagged and typed literals) against the prefixes given at construction. It also checks
 * that parsers from StreamStatementSources.createParser keep the blank node labels written in
 * Turtle, N-Triples and RDF/XML documents instead of giving the nodes new IDs.
 */
package com.selrobex.common.rdf.rio;

import static com.selrobex.common.rdf.RDFTestData.EX;
import static com.selrobex.common.rdf.RDFTestData.ex;
import static org.junit.Assert.assertEquals;

import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Values;
import com.google.common.collect.ImmutableList;

import java.io.StringReader;

import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.Statement;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.helpers.StatementCollector;

public class TurtleValueParserTest {

	@Test
	public void parsesTurtleTerms() throws Exception {
		// Only the ex and xsd prefixes are known, so the prefixed names below resolve through
		// these two namespaces.
		TurtleValueParser aParser = new TurtleValueParser(ImmutableList.of(Values.namespace("ex", EX), Values.namespace("xsd", XMLSchema.NAMESPACE)));

		assertEquals(ex("a"), aParser.parse("<http://example.org/a>"));
		assertEquals(ex("b"), aParser.parse("ex:b"));
		assertEquals(Values.literal("a", "en"), aParser.parse("\"a\"@en"));
		assertEquals(Values.literal(1), aParser.parse("\"1\"^^xsd:int"));
	}

	@Test
	public void noCacheParsersKeepTheBlankNodeIdsOfTheDocument() throws Exception {
		// Each row pairs a label, used as the assertion message, with a document in that format;
		// rows line up by index with aFormats, and every document states one triple from node n1
		// to node n2 (by rdf:nodeID in RDF/XML).
		String[][] aDocuments = {
			{ "TURTLE", "_:n1 <http://example.org/p> _:n2 ." },
			{ "N-TRIPLES", "_:n1 <http://example.org/p> _:n2 .\n" },
			{ "RDFXML", "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:ex='http://example.org/'>"
			            + "<rdf:Description rdf:nodeID='n1'><ex:p rdf:nodeID='n2'/></rdf:Description></rdf:RDF>" }
		};
		RDFFormat[] aFormats = { RDFFormat.TURTLE, RDFFormat.NTRIPLES, RDFFormat.RDFXML };

		for (int i = 0; i < aFormats.length; i++) {
			RDFParser aParser = StreamStatementSources.createParser(aFormats[i], new ParserConfig());
			StatementCollector aCollector = new StatementCollector();
			aParser.setRDFHandler(aCollector);
			// EX serves as base IRI; the documents use only absolute IRIs or prefixes they declare
			// themselves.
			aParser.parse(new StringReader(aDocuments[i][1]), EX);

			// Each document yields one statement, so the collector's first is the one to check;
			// its subject and object IDs must be exactly n1 and n2.
			Statement aStmt = aCollector.getStatements().iterator().next();
			assertEquals(aDocuments[i][0], "n1", ((BNode) aStmt.getSubject()).getID());
			assertEquals(aDocuments[i][0], "n2", ((BNode) aStmt.getObject()).getID());
		}
	}
}

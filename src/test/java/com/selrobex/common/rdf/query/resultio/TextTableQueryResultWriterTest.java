/*
 * Tests the text-table writer for SELECT results: the framed header, namespace-shortened names,
 * empty cells, long values wrapped onto continuation lines, the summary line, and rows that arrive
 * past the prefetch limit.
 */
package com.selrobex.common.rdf.query.resultio;

import static com.selrobex.common.rdf.RDFTestData.EX;
import static com.selrobex.common.rdf.RDFTestData.ex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.impl.ListBindingSet;
import org.openrdf.query.resultio.TupleQueryResultWriterRegistry;

public class TextTableQueryResultWriterTest {

	@Test
	public void writesASelectResultAsATextTable() throws Exception {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// The writer is looked up by its FORMAT through Sesame's registry, so the test also checks
		// that the format is registered there.
		TextTableQueryResultWriter aWriter = (TextTableQueryResultWriter) TupleQueryResultWriterRegistry.getInstance()
		                                                                                                 .get(TextTableQueryResultWriter.FORMAT)
		                                                                                                 .getWriter(aOut);
		// These prefixes let URIs and datatypes print in short form, such as ex:a and xsd:int.
		aWriter.addNamespaces(ImmutableList.of(Values.namespace("ex", EX), Values.namespace("xsd", XMLSchema.NAMESPACE)));

		List<String> aVars = ImmutableList.of("s", "value");
		aWriter.startQueryResult(aVars);
		aWriter.handleSolution(new ListBindingSet(aVars, ex("a"), Values.literal(7)));
		// An unbound value prints as a blank cell.
		aWriter.handleSolution(new ListBindingSet(aVars, Values.bnode("b1"), null));
		// 90 x characters become a 95-character cell: two quotes plus @en add 5.
		aWriter.handleSolution(new ListBindingSet(aVars, Values.uri("urn:c"), Values.literal(Strings.repeat("x", 90), "en")));
		aWriter.endQueryResult();

		// The value column is 80 characters wide, and the 82 dashes cover it plus one space of
		// padding on each side. The first column is as wide as "<urn:c>", its widest entry at 7,
		// so it gets 9 dashes.
		String aDashes = Strings.repeat("-", 82);
		// The long literal wraps at 80: a quote and 79 x characters fill the first line, then the
		// other 11 x characters and "@en end the next line, padded with 65 spaces.
		String aLines = String.join("\n",
		                            "+---------+" + aDashes + "+",
		                            "| s       | value" + Strings.repeat(" ", 75) + " |",
		                            "+---------+" + aDashes + "+",
		                            "| ex:a    | \"7\"^^xsd:int" + Strings.repeat(" ", 68) + " |",
		                            "| _:b1    | " + Strings.repeat(" ", 80) + " |",
		                            "| <urn:c> | \"" + Strings.repeat("x", 79) + " |",
		                            "|         | xxxxxxxxxxx\"@en" + Strings.repeat(" ", 65) + " |",
		                            "+---------+" + aDashes + "+");
		// Line separators are normalised, so the expected text works on any platform.
		String aTable = aOut.toString().replace(System.lineSeparator(), "\n");
		// The table is followed by a blank line and the result count; the elapsed time after that
		// is not compared.
		assertTrue(aTable, aTable.startsWith(aLines + "\n\nQuery returned 3 results in "));
	}

	@Test
	public void rowsPastThePrefetchLimitFollowUnderTheSameHeader() throws Exception {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		TextTableQueryResultWriter aWriter = new TextTableQueryResultWriter(aOut);
		// With a prefetch limit of 1, the second and third rows come after that point but must
		// still print under the same single header. With the summary off, the output ends with the
		// closing border and a newline.
		aWriter.setPrefetchLimit(1);
		aWriter.setShowSummary(false);

		List<String> aVars = ImmutableList.of("n");
		aWriter.startQueryResult(aVars);
		for (int i = 1; i <= 3; i++) {
			aWriter.handleSolution(new ListBindingSet(aVars, Values.literal("v" + i)));
		}
		aWriter.endQueryResult();

		assertEquals(String.join("\n", "+-------+", "| n     |", "+-------+", "| \"v1\"  |", "| \"v2\"  |", "| \"v3\"  |", "+-------+", ""),
		             aOut.toString().replace(System.lineSeparator(), "\n"));
	}
}

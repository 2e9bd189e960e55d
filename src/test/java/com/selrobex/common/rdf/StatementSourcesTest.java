/*
 * Tests the StatementSources helpers on in-memory sources: concatenating, replacing contexts,
 * counting, collecting into a graph and writing as N-Triples. It also checks that closing a
 * concatenation closes every part and reports every failure. Results are gathered through
 * RDFTestData's drain and quads, so a statement's context is part of its equality.
 */
package com.selrobex.common.rdf;

import static com.selrobex.common.rdf.RDFTestData.drain;
import static com.selrobex.common.rdf.RDFTestData.nt;
import static com.selrobex.common.rdf.RDFTestData.quads;
import static com.selrobex.common.rdf.RDFTestData.rdf;
import static com.selrobex.common.rdf.RDFTestData.ttl;
import static com.selrobex.common.rdf.RDFTestData.union;
import static com.selrobex.common.rdf.model.Values.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

public class StatementSourcesTest {

	@Test
	public void concatsRecontextsCountsCollectsAndWritesSources() throws Throwable {
		// Only the Turtle statements have a context (urn:t); the other two sets have a null
		// context. The counts are 3, 2 and 2, which makes 7 in all.
		StatementSource aTtl = new MemoryStatementSource(ttl(uri("urn:t")));
		StatementSource aNt = new MemoryStatementSource(nt(null));
		StatementSource aRdf = new MemoryStatementSource(rdf(null));

		StatementSource aAll = StatementSources.concat(aTtl, aNt, aRdf);
		// Concatenating keeps each statement's own context: urn:t stays on the Turtle statements
		// only.
		assertEquals(union(ttl(uri("urn:t")), nt(null), rdf(null)), drain(aAll.iteration()));
		// The concatenation reports no context of its own, even though one of its parts has urn:t.
		assertNull(aAll.getContext());
		assertEquals(7, StatementSources.size(aAll));
		// The list overload counts the same way: 3 from Turtle plus 2 from N-Triples gives 5.
		assertEquals(5, StatementSources.size(StatementSources.concat(ImmutableList.of(aTtl, aNt))));

		// usingContext puts urn:g on every statement, replacing the urn:t of the Turtle ones as
		// well as the null contexts.
		StatementSource aInG = StatementSources.usingContext(aAll, uri("urn:g"));
		assertEquals(uri("urn:g"), aInG.getContext());
		assertEquals(union(ttl(uri("urn:g")), nt(uri("urn:g")), rdf(uri("urn:g"))), drain(aInG.iteration()));
		// toGraph holds the replaced contexts too; quads makes the comparison include them.
		assertEquals(union(ttl(uri("urn:g")), nt(uri("urn:g")), rdf(uri("urn:g"))), quads(StatementSources.toGraph(aInG)));

		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// N-Triples has no place for a context, so parsing the output back gives all seven
		// statements with a null context and urn:t is lost.
		StatementSources.write(aAll, RDFFormat.NTRIPLES, aOut);
		assertEquals(union(ttl(null), nt(null), rdf(null)),
		             drain(StatementIterations.create(new ByteArrayInputStream(aOut.toByteArray()), RDFFormat.NTRIPLES, new ParserConfig())));
	}

	@Test
	public void concatClosesEverySourceAndReportsEachFailure() {
		// A one-element array, because the anonymous classes below can only reach effectively
		// final locals, and a counter has to change.
		final int[] aClosed = { 0 };
		StatementSource[] aSources = new StatementSource[3];
		for (int i = 0; i < aSources.length; i++) {
			final String aName = "source " + i;
			aSources[i] = new StatementSource() {
				public <E extends Exception> StatementIteration<E> iteration() {
					return StatementIterations.empty();
				}

				public Resource getContext() {
					return null;
				}

				// Every source counts its close and then fails, so the test can see that one
				// failure does not stop the others from being closed.
				public void close() throws IOException {
					aClosed[0]++;
					throw new IOException(aName + " failed");
				}
			};
		}

		try {
			// Closing the concatenation must still close all three sources and only then throw a
			// single IOException.
			StatementSources.concat(ImmutableList.copyOf(aSources)).close();
			fail("every source failed to close");
		}
		catch (IOException e) {
			assertEquals(3, aClosed[0]);
			// The message ends with each source's failure message, one per line, in the order the
			// sources were given.
			assertTrue(e.getMessage(), e.getMessage().endsWith("source 0 failed\nsource 1 failed\nsource 2 failed"));
		}
	}
}

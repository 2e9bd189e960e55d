/*
 * Tests building statement iterations from files, input streams, RDFStreams and Java iterators,
 * and sources whose statements can be read more than once. It also tests
 * StatementIterationInputStream, which turns an iteration into bytes that parse back as TriG or
 * Turtle. Data files are copied into a temporary folder, so a source may delete them without
 * touching the test resources.
 */
package com.selrobex.common.rdf.impl;

import static com.selrobex.common.rdf.RDFTestData.copy;
import static com.selrobex.common.rdf.RDFTestData.drain;
import static com.selrobex.common.rdf.RDFTestData.nt;
import static com.selrobex.common.rdf.RDFTestData.rdf;
import static com.selrobex.common.rdf.RDFTestData.ttl;
import static com.selrobex.common.rdf.RDFTestData.union;
import static com.selrobex.common.rdf.model.Values.literal;
import static com.selrobex.common.rdf.model.Values.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.model.Statement;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.helpers.BasicParserSettings;

public class StatementIterationsTest {
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void createsIterationsAndSourcesWhichReiterate() throws Throwable {
		File aTtl = copy("data.ttl", mFolder.getRoot());
		File aNt = copy("data.nt", mFolder.getRoot());
		File aRdf = copy("data.rdf", mFolder.getRoot());
		ParserConfig aConfig = new ParserConfig();

		// The file overload that takes a context puts urn:g on every parsed statement.
		assertEquals(ttl(uri("urn:g")), drain(StatementIterations.create(aTtl, RDFFormat.TURTLE, aConfig, uri("urn:g"))));
		try (InputStream aIn = new FileInputStream(aNt)) {
			// Without a context argument, the parsed statements have a null context.
			assertEquals(nt(null), drain(StatementIterations.create(aIn, RDFFormat.NTRIPLES, aConfig)));
		}
		// build returns a list; for a single file, get(0) is that file's stream.
		RDFStream aTtlStream = RDFStreams.forFile(aTtl).build().get(0);
		RDFStream aRdfStream = RDFStreams.forFile(aRdf).build().get(0);
		assertEquals(rdf(null), drain(StatementIterations.create(aRdfStream)));
		// The varargs and list overloads both run through every stream, so either one yields the
		// union of the Turtle and RDF/XML statements.
		assertEquals(union(ttl(null), rdf(null)), drain(StatementIterations.create(aTtlStream, aRdfStream)));
		assertEquals(union(ttl(null), rdf(null)), drain(StatementIterations.create(ImmutableList.of(aTtlStream, aRdfStream))));
		assertEquals(nt(null), drain(StatementIterations.create(nt(null).iterator())));
		assertFalse(StatementIterations.empty().hasNext());

		// sources which can be read more than once
		Set<Statement> aMemory = nt(uri("urn:m"));
		// Three sources over the same N-Triples data with context urn:m: one in memory, one
		// reading the file, and one whose future already holds the file, built with true as its
		// last argument.
		StatementSource[] aSources = {
			new MemoryStatementSource(aMemory, uri("urn:m")),
			StreamStatementSources.forFile(aNt, RDFFormat.NTRIPLES, aConfig, uri("urn:m")),
			new StreamStatementSource(RDFFormat.NTRIPLES, aConfig, Futures.immediateFuture(aNt), uri("urn:m"), true)
		};
		for (StatementSource aSource : aSources) {
			// Each source is drained twice and must give the same set both times; toString names
			// the failing source in the message.
			assertEquals(aSource.toString(), aMemory, drain(aSource.iteration()));
			assertEquals(aSource.toString(), aMemory, drain(aSource.iteration()));
			assertEquals(uri("urn:m"), aSource.getContext());
			// The file source is closed before the third source reads the same file, so that close
			// leaves the file in place. The stream source, built with true, deletes it on close,
			// which the check after the loop relies on.
			aSource.close();
		}
		// the stream source was told to delete its file when closed
		assertFalse(aNt.exists());

		try (InputStream aIn = new FileInputStream(aTtl)) {
			// A source over an already open stream can be drained once. Closing it leaves the file
			// alone, as aTtl still exists afterwards.
			StatementSource aOnce = StreamStatementSources.forStream(aIn, RDFFormat.TURTLE, aConfig, null);
			assertEquals(ttl(null), drain(aOnce.iteration()));
			aOnce.close();
		}
		assertTrue(aTtl.exists());
	}

	@Test
	public void iterationsReadAsTriGOrTurtleParseBack() throws Throwable {
		File aTtl = copy("data.ttl", mFolder.getRoot());
		// TriG has no parser of this project: Rio's keeps the blank node ids when told to
		ParserConfig aConfig = new ParserConfig();
		// With blank node ids kept, parsed blank nodes carry the labels b1 and b2 again and so
		// compare equal to the expected statements.
		aConfig.set(BasicParserSettings.PRESERVE_BNODE_IDS, true);
		// Two contexts, so the TriG output has to keep statements apart by graph.
		Set<Statement> aQuads = union(ttl(uri("urn:g1")), nt(uri("urn:g2")));

		// With no format given, the stream writes TriG, which keeps contexts, so the parsed quads
		// equal the input quads.
		try (InputStream aIn = new StatementIterationInputStream(new MemoryStatementSource(aQuads).iteration())) {
			assertEquals(aQuads, drain(StatementIterations.create(aIn, RDFFormat.TRIG, aConfig)));
		}
		// Turtle has no graphs, so the contexts are dropped and everything parses back with a null
		// context.
		try (InputStream aIn = new StatementIterationInputStream(new MemoryStatementSource(aQuads).iteration(), RDFFormat.TURTLE)) {
			assertEquals(union(ttl(null), nt(null)), drain(StatementIterations.create(aIn, RDFFormat.TURTLE, aConfig)));
		}

		// the namespaces of the parsed file are written too
		String aTriG;
		// This iteration comes from a parsed file, so the ex prefix declared in that file appears
		// in the output.
		try (InputStream aIn = new StatementIterationInputStream(StatementIterations.create(aTtl, RDFFormat.TURTLE, aConfig, null))) {
			aTriG = new String(ByteStreams.toByteArray(aIn), StandardCharsets.UTF_8);
		}
		assertTrue(aTriG, aTriG.contains("@prefix ex: <http://example.org/> ."));
		assertEquals(ttl(null), drain(StatementIterations.create(new ByteArrayInputStream(aTriG.getBytes(StandardCharsets.UTF_8)), RDFFormat.TRIG, aConfig)));
	}

	/**
	 * The timeout fails the test if reading a file that has no statements never reaches an end,
	 * instead of letting it hang.
	 */
	@Test(timeout = 20_000)
	public void anIterationOfAFileWithNoStatementsReadsToItsEnd() throws Throwable {
		File aTtl = mFolder.newFile("empty.ttl");
		// The file has only a prefix declaration, so it declares a namespace but yields no
		// statement.
		Files.write(aTtl.toPath(), "@prefix ex: <http://example.org/> .".getBytes(StandardCharsets.UTF_8));

		try (InputStream aIn = new StatementIterationInputStream(StatementIterations.create(aTtl, RDFFormat.TURTLE, new ParserConfig(), null))) {
			byte[] aTriG = ByteStreams.toByteArray(aIn);
			assertTrue(drain(StatementIterations.create(new ByteArrayInputStream(aTriG), RDFFormat.TRIG, new ParserConfig())).isEmpty());
			// Once the end is reached, further reads keep returning -1.
			assertEquals(-1, aIn.read());
		}
	}

	@Test
	public void aNonASCIILabelIsReadAsBytesOf0To255() throws Throwable {
		// The label has two non-ASCII characters. read yields values from 0 to 255, and each is
		// written as one byte, so decoding as UTF-8 gets the characters back only if the stream
		// gives the UTF-8 bytes one by one.
		try (InputStream aIn = new StatementIterationInputStream(new MemoryStatementSource(uri("urn:a"), uri("urn:p"), literal("\u00e9t\u00e9")).iteration())) {
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			for (int c = aIn.read(); c >= 0; c = aIn.read()) {
				aOut.write(c);
			}
			assertTrue(aOut.toString("UTF-8"), aOut.toString("UTF-8").contains("\"\u00e9t\u00e9\""));
		}
	}
}

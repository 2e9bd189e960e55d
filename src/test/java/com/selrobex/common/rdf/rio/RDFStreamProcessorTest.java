/*
 * Tests RDFStreamProcessor, which parses several RDF streams on parser threads and passes
 * statement lists either to handlers or to an iteration. The checks are that parallel handling
 * gives the same statements as reading one stream at a time, that a parse error reaches the caller
 * of process, and that closing an iteration releases a producer thread blocked on a full queue.
 */
package com.selrobex.common.rdf.rio;

import static com.selrobex.common.rdf.RDFTestData.copy;
import static com.selrobex.common.rdf.RDFTestData.drain;
import static com.selrobex.common.rdf.RDFTestData.nt;
import static com.selrobex.common.rdf.RDFTestData.quad;
import static com.selrobex.common.rdf.RDFTestData.rdf;
import static com.selrobex.common.rdf.RDFTestData.ttl;
import static com.selrobex.common.rdf.RDFTestData.union;
import static com.selrobex.common.rdf.model.Values.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrobex.common.rdf.StatementIteration;
import com.google.common.base.Function;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFParseException;

public class RDFStreamProcessorTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * A handler factory whose handlers ignore every statement and namespace; for tests that only
	 * care whether process fails.
	 */
	private static final RDFStatementHandler.Factory NO_OP = () -> new RDFStatementHandler() {
		public void handleStatements(final RDFStatementList theStatements) {
		}

		public void handleNamespace(final String thePrefix, final String theNamespace) {
		}
	};

	/**
	 * Gives each file the context urn: plus its name, so data.ttl gets urn:data.ttl.
	 */
	private static final Function<File, Resource> CONTEXTS = theFile -> uri("urn:" + theFile.getName());

	@Test
	public void parsesStreamsInParallelIntoHandlersAndIterations() throws Throwable {
		File aTtl = copy("data.ttl", mFolder.getRoot());
		File aNt = copy("data.nt", mFolder.getRoot());
		File aRdf = copy("data.rdf", mFolder.getRoot());
		Set<Statement> aExpected = union(ttl(uri("urn:data.ttl")), nt(uri("urn:data.nt")), rdf(uri("urn:data.rdf")));

		// each handler takes the context of its statements from the list they come in
		final Set<Statement> aHandled = Collections.synchronizedSet(new HashSet<Statement>());
		ByteArrayOutputStream aProgress = new ByteArrayOutputStream();
		RDFStreamProcessor.forStreams(RDFStreams.forFile(aTtl, aNt, aRdf).contexts(CONTEXTS).build())
		                  .handler(() -> new RDFStatementHandler() {
			                  public void handleStatements(final RDFStatementList theStatements) {
				                  // Only the first size() entries of the array are read, so the
				                  // bound is size() rather than the array's length.
				                  for (int i = 0; i < theStatements.size(); i++) {
					                  Statement aStmt = theStatements.statements()[i];
					                  // The context comes from the list, not from the statement,
					                  // so this checks that each list carries the context of its
					                  // stream.
					                  aHandled.add(quad(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), theStatements.getContext()));
				                  }
			                  }

			                  public void handleNamespace(final String thePrefix, final String theNamespace) {
			                  }
		                  })
		                  .parserCount(3)
		                  .handlerCount(2)
		                  .monitorOutput(aProgress)
		                  .process();

		assertEquals(aExpected, aHandled);
		// The progress output ends at 100% and counts all 7 statements: 3 from Turtle plus 2 from
		// N-Triples plus 2 from RDF/XML.
		assertTrue(aProgress.toString(), aProgress.toString().startsWith("Parsing triples: 100% complete in "));
		assertTrue(aProgress.toString(), aProgress.toString().contains("(7 triples - "));

		// the same statements as parsing one stream after another on this thread
		Set<Statement> aSingle = new HashSet<Statement>();
		for (RDFStream aStream : RDFStreams.forFile(aTtl, aNt, aRdf).contexts(CONTEXTS).build()) {
			// Processing one stream at a time with a single parser gives the reference set that
			// the parallel run must match.
			aSingle.addAll(drain(RDFStreamProcessor.forStream(aStream).parserCount(1).iteration()));
		}
		assertEquals(aExpected, aSingle);
		assertEquals(aExpected, drain(RDFStreamProcessor.forStreams(RDFStreams.forFile(aTtl, aNt, aRdf).contexts(CONTEXTS).build()).iteration()));
	}

	@Test
	public void aStreamThatFailsToParseFailsTheProcess() throws Exception {
		File aBad = mFolder.newFile("bad.ttl");
		// The Turtle triple has no object, so parsing this file must fail.
		Files.write(aBad.toPath(), "<http://example.org/a> <http://example.org/p> .".getBytes());
		File aNt = copy("data.nt", mFolder.getRoot());

		try {
			// The valid N-Triples file comes first, so the failure of the second stream must still
			// fail the whole process with an RDFParseException.
			RDFStreamProcessor.forStreams(RDFStreams.forFile(aNt, aBad).build()).handler(NO_OP).process();
			fail("the Turtle file has no object");
		}
		catch (RDFParseException e) {
			// expected
		}
	}

	@Test(timeout = 20_000)
	public void closingAnIterationReleasesAProducerBlockedOnTheFullQueue() throws Throwable {
		// each stream puts a list of its own, so 20 of them fill the queue of 16
		File aDir = mFolder.newFolder("many");
		// Twenty copies of the same N-Triples data, named 0.nt to 19.nt.
		for (int i = 0; i < 20; i++) {
			copy("data.nt", aDir).renameTo(new File(aDir, i + ".nt"));
		}
		Set<Thread> aBefore = Thread.getAllStackTraces().keySet();
		// One parser over every file in the folder, so a single producer thread fills the queue.
		StatementIteration<Throwable> aIter = RDFStreamProcessor.forStreams(RDFStreams.forFile(aDir).build()).parserCount(1).iteration();
		// Taking the first statement makes sure production has started before the threads are
		// searched.
		aIter.next();
		Thread aProducer = null;
		for (Thread aThread : Thread.getAllStackTraces().keySet()) {
			// Picks the producer by its thread name prefix, among the threads that started after
			// the snapshot.
			if (aThread.getName().startsWith("Drasator.Loader.Producer") && !aBefore.contains(aThread)) {
				aProducer = aThread;
			}
		}
		// Waits until the producer is blocked putting into the full queue; the test timeout stops
		// this loop from spinning forever.
		while (aProducer.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}

		// Closing must wake the blocked producer so it ends; join waits up to 5 seconds before the
		// assertion checks it is gone.
		aIter.close();
		aProducer.join(5_000);
		assertFalse(aProducer.isAlive());
	}
}

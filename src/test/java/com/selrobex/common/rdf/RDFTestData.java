package com.selrobex.common.rdf;

import static com.selrobex.common.rdf.model.Values.bnode;
import static com.selrobex.common.rdf.model.Values.literal;
import static com.selrobex.common.rdf.model.Values.uri;

import com.selrobex.common.openrdf.ContextAwareStatement;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * The statements of the files under src/test/resources/rdf, and helpers to compare statements with their contexts.
 */
public final class RDFTestData {
	public static final String EX = "http://example.org/";

	private RDFTestData() {
	}

	public static URI ex(final String theLocalName) {
		return uri(EX + theLocalName);
	}

	/** The statements of data.ttl. */
	public static Set<Statement> ttl(final Resource theContext) {
		return ImmutableSet.of(quad(ex("a"), ex("p"), literal("one"), theContext),
		                       quad(ex("a"), ex("q"), bnode("b1"), theContext),
		                       quad(bnode("b1"), ex("p"), literal("two", "en"), theContext));
	}

	/** The statements of data.nt. */
	public static Set<Statement> nt(final Resource theContext) {
		return ImmutableSet.of(quad(ex("c"), ex("p"), literal(3), theContext),
		                       quad(bnode("b2"), ex("q"), ex("c"), theContext));
	}

	/** The statements of data.rdf. */
	public static Set<Statement> rdf(final Resource theContext) {
		return ImmutableSet.of(quad(ex("d"), ex("p"), literal("four"), theContext),
		                       quad(ex("d"), ex("q"), bnode("b3"), theContext));
	}

	public static Set<Statement> union(final Set<Statement>... theSets) {
		Set<Statement> aResult = new HashSet<Statement>();
		for (Set<Statement> aSet : theSets) {
			aResult.addAll(aSet);
		}
		return aResult;
	}

	/** A statement whose equality includes its context. */
	public static Statement quad(final Resource theSubj, final URI thePred, final Value theObj, final Resource theContext) {
		return new ContextAwareStatement(theSubj, thePred, theObj, theContext);
	}

	/** The statements, each compared with its context. */
	public static Set<Statement> quads(final Iterable<? extends Statement> theStatements) {
		Set<Statement> aResult = new HashSet<Statement>();
		for (Statement aStmt : theStatements) {
			aResult.add(quad(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), aStmt.getContext()));
		}
		return aResult;
	}

	/** Reads the rest of the iteration, each statement compared with its context, and closes it. */
	public static <E extends Throwable> Set<Statement> drain(final StatementIteration<E> theIter) throws E {
		Set<Statement> aResult = new HashSet<Statement>();
		try {
			while (theIter.hasNext()) {
				Statement aStmt = theIter.next();
				aResult.add(quad(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), aStmt.getContext()));
			}
		}
		finally {
			theIter.close();
		}
		return aResult;
	}

	/** Copies a file of src/test/resources/rdf into the folder. */
	public static File copy(final String theName, final File theFolder) throws IOException {
		File aFile = new File(theFolder, theName);
		Files.write(aFile.toPath(), Resources.toByteArray(Resources.getResource("rdf/" + theName)));
		return aFile;
	}
}

/*
 * Builds StatementIterator instances from parsed RDF streams or files, plain iterables, closeable
 * iterators, and other StatementIterators whose statements are mapped or whose namespaces are
 * extended. The parsing cases configure an RDFStream through the RDFStreams builder and hand it to
 * StreamStatementIterator. The anonymous adapters register with Disposables.markCreated when built
 * and record markReleased on close. The withNamespaces wrapper does neither. Closing a wrapper
 * closes the iterator beneath it, except in the iterable case, which holds nothing closeable.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFFormat;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Static utilities for creating/working with {@link StatementIterator}s.
 */
public final class StatementIterators {

	/**
	 * One instance is shared by every empty() call, so closing it marks that single shared object
	 * released for all holders.
	 */
	private static final StatementIterator EMPTY = new AbstractStatementIterator() {
		@Override
		public Statement next() {
			throw new NoSuchElementException();
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public void close() {
			Disposables.markReleased(this);
		}
	};

	private StatementIterators() {
		// Throwing instead of returning stops reflective instantiation of this static-only holder.
		throw new AssertionError();
	}

	public static StatementIterator create(InputStream theInput, RDFFormat theFormat, Options theParserConfig) {
		return create(theInput, theFormat, theParserConfig, null);
	}

	public static StatementIterator create(InputStream theInput, RDFFormat theFormat, Options theParserConfig, Resource theContext) {
		return new StreamStatementIterator(RDFStreams.forStream(theInput)
		                                             .format(theFormat)
		                                             .config(theParserConfig)
		                                             .context(theContext)
		                                             .build());
	}

	public static StatementIterator create(File theFile, RDFFormat theFormat, Options theParserConfig, Resource theContext) {
		return new StreamStatementIterator(RDFStreams.forFile(theFile.toPath())
		                                             .format(theFormat)
		                                             .config(theParserConfig)
		                                             .context(theContext)
		                                             .build());
	}

	public static StatementIterator create(RDFStream theStream) {
		return new StreamStatementIterator(theStream);
	}

	public static StatementIterator create(RDFStream... theStream) {
		// Arrays.asList gives a fixed-size view of the given array rather than a copy.
		return new StreamStatementIterator(Arrays.asList(theStream));
	}

	public static StatementIterator create(List<RDFStream> theStreams) {
		return new StreamStatementIterator(theStreams);
	}

	/**
	 * Namespaces are always Namespaces.DEFAULT here. close only records the release, since a plain
	 * Iterable has nothing to close.
	 */
	public static StatementIterator create(final Iterable<Statement> theStatements) {

		StatementIterator aResult = new StatementIterator() {

			// Obtained once, at construction, so the result makes a single pass over
			// theStatements.
			final Iterator<Statement> mIter =  theStatements.iterator();

			@Override
			public Namespaces namespaces() {
				return Namespaces.DEFAULT;
			}

			@Override
			public Statement next() {
				return mIter.next();
			}

			@Override
			public boolean hasNext() {
				return mIter.hasNext();
			}

			@Override
			public void close() {
				Disposables.markReleased(this);
			}
		};

		Disposables.markCreated(aResult);

		return aResult;
	}

	public static StatementIterator empty() {
		return EMPTY;
	}

	public static StatementIterator create(CloseableIterator<Statement> theIterator) {
		// With no namespaces supplied, this result reports an empty immutable set, not
		// Namespaces.DEFAULT as the iterable form does.
		return create(theIterator, ImmutableNamespaces.empty());
	}

	public static StatementIterator create(final CloseableIterator<Statement> theIterator, final Namespaces theNamespaces) {

		StatementIterator aResult = new StatementIterator() {

			@Override
			public Namespaces namespaces() {
				return theNamespaces;
			}

			@Override
			public Statement next() {
				return theIterator.next();
			}

			@Override
			public boolean hasNext() {
				return theIterator.hasNext();
			}

			@Override
			public void close() {
				// The release is recorded before the wrapped iterator is closed, so it is recorded
				// even if that close throws.
				Disposables.markReleased(this);
				theIterator.close();
			}
		};

		Disposables.markCreated(aResult);

		return aResult;
	}

	/**
	 * Maps each statement lazily inside next, calling theFunction once per statement pulled.
	 * hasNext, namespaces and close pass straight through to theIter.
	 */
	public static StatementIterator transform(final StatementIterator theIter, final Function<Statement, Statement> theFunction) {

		StatementIterator aResult = new StatementIterator() {

			@Override
			public Namespaces namespaces() {
				return theIter.namespaces();
			}

			@Override
			public Statement next() {
				return theFunction.apply(theIter.next());
			}

			@Override
			public boolean hasNext() {
				return theIter.hasNext();
			}

			@Override
			public void close() {
				Disposables.markReleased(this);
				theIter.close();
			}
		};

		Disposables.markCreated(aResult);

		return aResult;
	}

	public static StatementIterator withNamespaces(StatementIterator theIter, Namespaces theNamespaces) {
		// This wrapper does not register with Disposables, and its close simply delegates.
		return new StatementIterator() {

			@Override
			public Namespaces namespaces() {
				// The merge is rebuilt on every call from theIter's namespaces and theNamespaces.
				// ImmutableNamespaces.of decides which wins when a prefix clashes.
				return ImmutableNamespaces.of(theIter.namespaces(), theNamespaces);
			}

			@Override
			public Statement next() {
				return theIter.next();
			}

			@Override
			public boolean hasNext() {
				return theIter.hasNext();
			}

			@Override
			public void close() {
				theIter.close();
			}
		};
	}
}

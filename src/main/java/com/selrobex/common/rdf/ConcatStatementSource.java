/*
 * Joins several statement sources into one, in the order of the list given at construction.
 * Iteration opens an iteration on every source first and passes them all to a
 * MultiStatementIteration. Closing closes each source in turn and reports any failures together.
 */
package com.selrobex.common.rdf;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Resource;

/**
 * <p>
 * Provides a {@link StatementSource} which iterates over the statements of its contained sources in a sequential manner.
 * </p>
 */
final class ConcatStatementSource implements StatementSource, Iterable<StatementSource> {

	private final ImmutableList<StatementSource> mSources;

	public ConcatStatementSource(final List<StatementSource> theSources) {
		// Copied, so later changes to the caller's list do not change which sources are used.
		mSources = ImmutableList.copyOf(theSources);
	}

	@Override
	public Iterator<StatementSource> iterator() {
		return mSources.iterator();
	}

	@Override
	public void close() throws IOException {
		StringBuilder aBuilder = new StringBuilder();

		boolean aExceptionThrown = false;
		// A failure does not stop the loop, so each remaining source is still closed; if the
		// second of three fails, the third is still closed and then one IOException is thrown.
		for (StatementSource aSrc : this) {
			try {
				aSrc.close();
			}
			catch (Exception e) {
				aExceptionThrown = true;
				aBuilder.append(e.getMessage()).append("\n");
			}
		}

		if (aExceptionThrown) {
			throw new IOException("Multiple exceptions were thrown, messages were: " + aBuilder.toString().trim());
		}
	}

	@Override
	public StatementIteration<Exception> iteration() throws IOException {
		List<StatementIteration<Exception>> aIterList = Lists.newArrayList();
		for (StatementSource aSrc : this) {
			aIterList.add(aSrc.iteration());
		}
		try {
			return new MultiStatementIteration<Exception>(aIterList);
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public Resource getContext() {
		return null;
	}
}

package com.selrobex.common.rdf;

import com.selrobex.common.collect.Iterables2;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.Graphs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility methods for working with <i>RDF</i> statement sources.
 * </p>
 *
 */
public final class StatementSources {
    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StatementSources.class);

    /**
     * Utility classes should never be created.
     */
    private StatementSources() {
        // Also stops instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * <p>
     * Closes a statement source quietly. Does not throw any exception, instead, this will log messages, at an error level, on a logger for this class.
     * </p>
     *
     * @param theSource the src to close, if <code>null</code> will not be closed.
     */
    public static void closeQuietly(final StatementSource theSource) {
        // A null source is ignored. Any exception from close, checked or unchecked, is logged and
        // never reaches the caller.
        try {
            if (theSource != null) {
                theSource.close();
            }
        }
        catch (Exception e) {
            LOGGER.error("There was an error closing a statement source.", e);
        }
    }

    /**
     * <p>
     * Returns a statement source, which will iterate over all of the statements sources in sequential order.
     * </p>
     *
     * @param theSource the iterable of statement sources to concat.
     * @return the statement source.
     */
    public static StatementSource concat(Iterable<StatementSource> theSource) {
        // The iterable is copied once here, so the set of sources is fixed at this call. A null
        // element throws NullPointerException.
        return new ConcatStatementSource(ImmutableList.copyOf(theSource));
    }

    /**
     * <p>
     * Returns a statement source, which will iterate over all of the statements sources in sequential order.
     * </p>
     *
     * @param theSource      the data source.
     * @param theOther       the other data source.
     * @param theRestSources any other data sources to add.
     * @return the concatenated source.
     */
    @SuppressWarnings("unchecked")
    public static StatementSource concat(final StatementSource theSource, final StatementSource theOther, StatementSource... theRestSources) {
        // The order is theSource, theOther, then the rest in array order, so concat(a, b, c, d)
        // reads a, b, c, then d. A null source throws NullPointerException when the list is copied
        // by ConcatStatementSource.
        return new ConcatStatementSource(Lists.newArrayList(Iterables.concat(Lists.newArrayList(theSource, theOther), Iterables2.forArray(theRestSources))));
    }

    /**
     * <p>
     * Returns a modified statement source which has a forced context.
     * </p>
     *
     * @param theSrc     the original statement source.
     * @param theContext the context to use.
     * @return the new statement source.
     */
    public static StatementSource usingContext(final StatementSource theSrc, final Resource theContext) {
        return new ContextOverrideStatementSource(theSrc, theContext);
    }

    /**
     * <p>
     * Creates an in memory representation of the result of the statement source. This will consume the statement source, meaning no further iteration will be available.
     * </p>
     *
     * @param theSrc the statement source to convert.
     * @return the graph representation.
     * @throws IOException if there is a problem reading from the source.
     */
    public static Graph toGraph(StatementSource theSrc) throws IOException {
        Graph aGraph = Graphs.contextGraph();
        // Declared outside the try so the finally block can close whatever was opened, even if
        // iteration() itself failed.
        StatementIteration<Exception> aIter = null;
        try {
            aIter = theSrc.iteration();
            while (aIter.hasNext()) {
                aGraph.add(aIter.next());
            }
            return aGraph;
        }
        catch (Exception e) {
            // Every failure is wrapped in a new IOException, including an IOException from
            // iteration(), so the original error is the cause.
            throw new IOException(e);
        }
        finally {
            Iterations.closeQuietly(aIter);
        }
    }

    /**
     * <p>
     * Retrieves the number of statements in a source.
     * </p>
     *
     * @param theSrc the statement source.
     * @return the total number of statements in the source.
     * @throws IOException if there is a problem reading from the source.
     */
    public static long size(final StatementSource theSrc) throws IOException {
        StatementIteration<Exception> aIter = null;
        try {
            // A long counter, so counts above Integer.MAX_VALUE are not truncated.
            long aSize = 0;
            aIter = theSrc.iteration();
            while (aIter.hasNext()) {
                aIter.next();
                aSize++;
            }
            return aSize;
        }
        catch (Exception e) {
            throw new IOException(e);
        }
        finally {
            Iterations.closeQuietly(aIter);
        }
    }

    public static void write(final StatementSource theSource, final RDFFormat theFormat, final OutputStream theOutputStream) throws IOException, RDFHandlerException {
        // The writer writes to the caller's stream; this method does not close it.
        write(theSource, Rio.createWriter(theFormat, theOutputStream));
    }

    public static void write(final StatementSource theSource, final RDFWriter theWriter) throws IOException, RDFHandlerException {
        // Opened before the try, so a failure here propagates as is and leaves nothing to close.
        StatementIteration<Exception> aIter = theSource.iteration();

        try {
            theWriter.startRDF();
            while (aIter.hasNext()) {
                theWriter.handleStatement(aIter.next());
            }
            // endRDF is reached only after every statement is written. Any failure, including an
            // RDFHandlerException from the writer, surfaces as an IOException.
            theWriter.endRDF();
        }
        catch (Exception e) {
            throw new IOException(e);
        }
        finally {
            Iterations.closeQuietly(aIter);
        }
    }
}

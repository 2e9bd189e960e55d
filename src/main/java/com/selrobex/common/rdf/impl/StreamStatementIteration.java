package com.selrobex.common.rdf.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility class to convert a {@link RDFStream} to a {@link StatementIteration}.
 * </p>
 *
 */
final class StreamStatementIteration extends AbstractIteration<Statement, IOException> implements StatementIteration<IOException> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementIteration.class);

    /**
     * The underlying iteration that we wrap.
     */
    private StatementIteration<Throwable> mIter;

    /**
     * <p>
     * Creates a new {@link StreamStatementIteration} from a {@link RDFStream}.
     * </p>
     *
     * @param theStream the stream to wrap.
     */
    public StreamStatementIteration(final RDFStream theStream) {
        this(ImmutableList.of(theStream));
    }

    /**
     * Open several streams for iteration
     *
     * @param theStreams the streams
     */
    public StreamStatementIteration(final List<RDFStream> theStreams) {
        // All streams are read through one processor iteration. Its methods may throw any
        // Throwable, which is mapped below.
        mIter = RDFStreamProcessor.forStreams(theStreams).iteration();
    }

    @Override
    public Iterable<Namespace> namespaces() {
        try {
            return mIter.namespaces();
        }
        catch (Throwable theE) {
            // A namespace failure is logged and replaced by an empty list, so output can still be
            // written without prefixes.
            LOGGER.warn("Error getting namespaces", theE);

            return ImmutableList.of();
        }
    }

    @Override
    protected Statement computeNext() throws IOException {
        try {
            // endOfData marks exhaustion for AbstractIteration, which then stops calling
            // computeNext.
            return mIter.hasNext() ? mIter.next() : endOfData();
        }
        catch (Throwable e) {
            // IOException, RuntimeException and Error are rethrown unchanged. Other throwables are
            // wrapped in an IOException.
            Throwables.propagateIfPossible(e, IOException.class);
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        try {
            mIter.close();
        }
        catch (Throwable e) {
            // Close failures are logged, not thrown. When there is no message, the exception's
            // toString is logged instead.
            LOGGER.warn("Failed to close input stream from parsing: {}", e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }
}

package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * API for creating derived iterations.
 * </p>
 *
 */
public final class StatementIterations {
    /**
     * An iterator that has no data in it.
     */
    private static final StatementIteration EMPTY = new AbstractStatementIteration() {
        // One shared instance serves every caller: it holds no state and close does nothing.
        @Override
        public Object next() throws Throwable {
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() throws Throwable {
            return false;
        }

        @Override
        public void close() throws Throwable {
            // do nothing.
        }
    };

    private StatementIterations() {
        throw new AssertionError();
    }

    /**
     * <p>
     * Creates a new {@link StatementIteration} from an input stream.
     * </p>
     *
     * @param theInput        the input to read from.
     * @param theFormat       the format that it is in.
     * @param theParserConfig the parser configuration to use.
     * @return the {@link StatementIteration} created from the input.
     */
    public static StatementIteration<IOException> create(final InputStream theInput, final RDFFormat theFormat, final ParserConfig theParserConfig) {
        // A null context means no context is applied to the parsed triples.
        return create(theInput, theFormat, theParserConfig, null);
    }

    /**
     * <p>
     * Creates a new {@link StatementIteration} from an input stream.
     * </p>
     *
     * @param theInput        the input to read from.
     * @param theFormat       the format that it is in.
     * @param theParserConfig the parser configuration to use.
     * @param theContext      an optional context to apply to all triples parsed.
     * @return the {@link StatementIteration} created from the input.
     */
    public static StatementIteration<IOException> create(final InputStream theInput, final RDFFormat theFormat, final ParserConfig theParserConfig, Resource theContext) {
        return new StreamStatementIteration(RDFStreams.forStream(theInput).format(theFormat).config(theParserConfig).context(theContext).build());
    }

    /**
     * <p>
     * Creates a new {@link StatementIteration} from a file.
     * </p>
     *
     * @param theFile         the file to read from.
     * @param theFormat       the format that it is in.
     * @param theParserConfig the parser configuration to use.
     * @param theContext      an optional context to apply to all triples parsed.
     * @return the {@link StatementIteration} created from the file.
     */
    public static StatementIteration<IOException> create(final File theFile, final RDFFormat theFormat, final ParserConfig theParserConfig, final Resource theContext) {
        // The file is opened by the stream built here. Closing the returned iteration is what
        // releases it.
        return new StreamStatementIteration(RDFStreams.forFile(theFile).format(theFormat).config(theParserConfig).context(theContext).build());
    }

    /**
     * Return an iteration of statements from a stream
     *
     * @param theStream the stream
     * @return the iterator
     */
    public static StatementIteration<IOException> create(RDFStream theStream) {
        // With one argument, Java picks this overload over the varargs one.
        return new StreamStatementIteration(theStream);
    }

    /**
     * Return an iteration of statements from a stream
     *
     * @param theStream the stream
     * @return the iterator
     */
    public static StatementIteration<IOException> create(RDFStream... theStream) {
        // Arrays.asList wraps the given array rather than copying it.
        return new StreamStatementIteration(Arrays.asList(theStream));
    }

    /**
     * Return an iteration of statements from a stream
     *
     * @param theStreams a list of streams
     * @return the iterator
     */
    public static StatementIteration<IOException> create(List<RDFStream> theStreams) {
        return new StreamStatementIteration(theStreams);
    }

    /**
     * Get an empty statement iteration.
     *
     * @return the empty iteration.
     */
    public static <T extends Exception> StatementIteration<T> empty() {
        // The raw instance is returned under any exception type T. It throws nothing except
        // NoSuchElementException from next.
        return EMPTY;
    }

    /**
     * Create a statement iteration from the statements in an iterator.
     *
     * @param theIterator the statements.
     * @return the statement iteration.
     */
    public static StatementIteration create(final Iterator<Statement> theIterator) {
        // This adapts a plain iterator. The iterator's NoSuchElementException passes through next,
        // and close releases nothing.
        return new AbstractStatementIteration() {
            @Override
            public Statement next() throws Exception {
                return theIterator.next();
            }

            @Override
            public boolean hasNext() throws Throwable {
                return theIterator.hasNext();
            }

            @Override
            public void close() throws Throwable {
                // nothing to clean up.
            }
        };
    }
}

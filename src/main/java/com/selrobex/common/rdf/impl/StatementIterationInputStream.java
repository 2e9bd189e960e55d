package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.openrdf.model.Namespace;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * <p>
 * An input stream which writes all of the contents of a StatementIteration to an output stream in a given format, streaming data line by line.
 * </p>
 */
public final class StatementIterationInputStream extends InputStream {
    /**
     * the result.
     */
    private StatementIteration<?> mResult;
    /**
     * the writer.
     */
    private RDFWriter mWriter;

    /**
     * Exposes ByteArrayOutputStream's internal buf and count, so written bytes can be read back in
     * place without copying.
     */
    private static class ByteBuffer extends ByteArrayOutputStream {
        private int mReadIndex = 0;

        @Override
        public void reset() {
            super.reset();
            // The read index must rewind along with count, or reads would run past the newly
            // written bytes.
            mReadIndex = 0;
        }

        public boolean canRead() {
            return mReadIndex < count;
        }

        public int read() {
            // As InputStream.read, a byte of 0x80 or above is returned as 128-255, not negative.
            return buf[mReadIndex++] & 0xFF;
        }
    }

    private ByteBuffer mByteBuffer;
    /**
     * if the start is necessary.
     */
    private boolean needsStart = true;
    /**
     * if the end is necessary.
     */
    private boolean needsEnd = true;

    private OutputStreamWriter mOutWriter;

    /**
     * <p>
     * Instantiates a new {@link StatementIterationInputStream} from a statement iteration, using trig as the output format.
     * </p>
     *
     * @param theResult the iterator to wrap
     */
    public StatementIterationInputStream(final StatementIteration<?> theResult) {
        this(theResult, RDFFormat.TRIG);
    }

    /**
     * <p>
     * Instantiates a new {@link StatementIterationInputStream} using the <b>RDF</b> format as output.
     * </p>
     *
     * @param theResult the iterator to wrap
     * @param theFormat the format
     */
    public StatementIterationInputStream(final StatementIteration<?> theResult, final RDFFormat theFormat) {
        mResult = theResult;
        mByteBuffer = new ByteBuffer();
        mOutWriter = new OutputStreamWriter(mByteBuffer, Charsets.UTF_8);
        mWriter = RDFWriterRegistry.getInstance().get(theFormat).getWriter(mOutWriter);
    }

    @Override
    public int read() throws IOException {
        try {
            // The header and namespaces are written lazily, once, on the first read.
            if (needsStart) {
                needsStart = false;
                mWriter.startRDF();
                Iterable<Namespace> aNamespaces = mResult.namespaces();
                for (Namespace ns : aNamespaces) {
                    mWriter.handleNamespace(ns.getPrefix(), ns.getName());
                }
            }
            if (mByteBuffer.canRead()) {
                return mByteBuffer.read();
            }
            else if (mResult.hasNext()) {
                // The buffer is refilled with one serialized statement at a time, so memory use
                // stays at about one statement.
                mByteBuffer.reset();
                mWriter.handleStatement(mResult.next());
                // The flush moves encoded characters from the UTF-8 writer into the buffer.
                // Without it, nothing would be readable yet.
                mOutWriter.flush();
                return mByteBuffer.read();
            }
            else if (needsEnd) {
                // Cleared first, so endRDF runs only once and every later read returns -1.
                needsEnd = false;
                mByteBuffer.reset();
                mWriter.endRDF();
                mOutWriter.flush();

                if (mByteBuffer.canRead()) {
                    return mByteBuffer.read();
                }
                else {
                    return -1;
                }
            }
            return -1;
        }
        catch (Throwable e) {
            Throwables.propagateIfInstanceOf(e, Error.class);
            Throwables.propagateIfInstanceOf(e, IOException.class);
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        mByteBuffer.close();
        try {
            mResult.close();
        }
        catch (Throwable e) {
            Throwables.propagateIfInstanceOf(e, Error.class);
            Throwables.propagateIfInstanceOf(e, IOException.class);
            // An exception whose cause is an IOException surfaces as that IOException.
            Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
            throw new IOException(e);
        }
    }
}

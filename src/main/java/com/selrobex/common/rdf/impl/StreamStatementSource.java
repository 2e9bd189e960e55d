package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * Statement source which reads in a file, and then uses a given <i>RDF</i> processor to parse it.
 * </p>
 *
 */
public final class StreamStatementSource implements StatementSource, RDFFileSupplier {
    /**
     * The file to read from.
     */
    private final Future<File> mFile;
    /**
     * The context of the data.
     */
    private final Resource mContext;
    /**
     * The format the data is in.
     */
    private final RDFFormat mFormat;
    /**
     * if the file should be deleted when this is closed.
     */
    private final boolean mDeleteFileOnClose;
    /**
     * The {@link ParserConfig} to use.
     */
    private final ParserConfig mParserConfig;

    /**
     * <p>
     * Creates a new {@link StreamStatementSource} from a {@link RDFFormat}, {@link ParserConfig}, a future {@link File}, context, and a flag about whether the file should be
     * deleted when closed.
     * </p>
     *
     * @param theFormat            the format of the data in the file.
     * @param theParserConfig      the parser configuration to use.
     * @param theFile              the file to read from.
     * @param theContext           the context to apply to all data.
     * @param theDeleteFileOnClose if the file should be deleted when closed.
     * @throws IOException declared for callers, not thrown by this constructor.
     */
    public StreamStatementSource(final RDFFormat theFormat, final ParserConfig theParserConfig, final Future<File> theFile, final Resource theContext,
                                 final boolean theDeleteFileOnClose) throws IOException {
        // The future is not waited on here. The file is resolved only by iteration() or get().
        mContext = theContext;
        mFile = theFile;
        mFormat = theFormat;
        mDeleteFileOnClose = theDeleteFileOnClose;
        mParserConfig = theParserConfig;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RDFFormat getFormat() {
        return mFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getContext() {
        return mContext;
    }

    @Override
    public StatementIteration<IOException> iteration() throws IOException {
        try {
            // Blocks until the file is ready. Each call starts a new parse of the same file, so
            // repeated iteration works while the file exists.
            return new StreamStatementIteration(RDFStreams.forFile(mFile.get()).format(mFormat).config(mParserConfig).context(mContext).build());
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        catch (ExecutionException e) {
            // An IOException from the task producing the file is rethrown unchanged. Any other
            // cause is wrapped without the ExecutionException layer.
            Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
            throw new IOException(e.getCause());
        }
    }

    @Override
    public void close() {
        // A pending producer is cancelled with interruption, so the get below does not block. On a
        // cancelled future, get throws CancellationException, which is caught below.
        if (!mFile.isDone()) {
            mFile.cancel(true);
        }

        // If the file never became available, there is nothing to delete.
        try {
            File aFile = get();
            // If the delete fails, the JVM is asked to remove the file on exit instead.
            if (mDeleteFileOnClose && !aFile.delete()) {
                aFile.deleteOnExit();
            }
        }
        catch (IOException | CancellationException theE) {
            // ignored, the file is not available.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File get() throws IOException {
        try {
            return mFile.get();
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        catch (ExecutionException e) {
            Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
            throw new IOException(e.getCause());
        }
    }
}

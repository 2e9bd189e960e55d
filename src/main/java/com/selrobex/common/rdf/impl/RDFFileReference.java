package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * A reference to a file that contains <i>RDF</i> data. Allows for the creation of a {@link StatementIteration} over the contained <i>RDF</i> statements. Since
 * a reference to a file may be iterated over multiple times, this reference may also be closed multiple times.
 * </p>
 *
 */
public final class RDFFileReference implements RDFFileSupplier, StatementSource {
    /**
     * The file to read.
     */
    private final File mFile;
    /**
     * The format of the file.
     */
    private final RDFFormat mFormat;
    /**
     * The context to use.
     */
    private final Resource mContext;
    /**
     * The parser configuration to use.
     */
    private final ParserConfig mParserConfig;

    /**
     * <p>
     * Creates a new {@link RDFFileReference} from a file with the defined format, context and parser configuration.
     * </p>
     */
    RDFFileReference(final File theFile, final RDFFormat theFormat, final Resource theContext, final ParserConfig theParserConfig) {
        // File, format and parser config are required. The context may be null.
        Preconditions.checkNotNull(theFile);
        Preconditions.checkNotNull(theFormat);
        Preconditions.checkNotNull(theParserConfig);

        mFile = theFile;
        mFormat = theFormat;
        mContext = theContext;
        mParserConfig = theParserConfig;
    }

    @Override
    public File get() {
        return mFile;
    }

    @Override
    public Resource getContext() {
        return mContext;
    }

    @Override
    public RDFFormat getFormat() {
        return mFormat;
    }

    @Override
    public StatementIteration<IOException> iteration() throws IOException {
        // Each call reopens the file, so the reference can be iterated many times. Each returned
        // iteration must be closed by its caller.
        return StatementIterations.create(mFile, mFormat, mParserConfig, mContext);
    }

    /**
     * No resources are held between iterations, so close may be called repeatedly and the
     * reference stays usable.
     */
    @Override
    public void close() throws IOException {
        // don't do anything.
    }
}

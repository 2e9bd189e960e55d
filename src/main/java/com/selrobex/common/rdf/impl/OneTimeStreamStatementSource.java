/*
 * Reads RDF statements straight from one input stream, parsing them with the given format, parser
 * config and context. Each iteration() call builds a new parser over the same stream, so once one
 * pass has consumed the stream, a later pass cannot read that data again.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStreams;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * A statement source which may be consumed only once, reading directly from a backing input stream.
 * </p>
 *
 */
final class OneTimeStreamStatementSource implements StatementSource {

    private final Resource mContext;

    private final InputStream mStream;

    private final RDFFormat mFormat;

    private final ParserConfig mParserConfig;

    public OneTimeStreamStatementSource(RDFFormat theFormat, InputStream theStream, ParserConfig theParserConfig, Resource theContext) {
        mContext = theContext;
        mStream = theStream;
        mFormat = theFormat;
        mParserConfig = theParserConfig;
    }

    @Override
    public StatementIteration<IOException> iteration() throws IOException {
        return new StreamStatementIteration(RDFStreams.forStream(mStream).format(mFormat).config(mParserConfig).context(mContext).build());
    }

    @Override
    public Resource getContext() {
        return mContext;
    }

    @Override
    public void close() throws IOException {
        // Closes the stream supplied at construction, which ends any iteration still reading from
        // it.
        mStream.close();
    }
}

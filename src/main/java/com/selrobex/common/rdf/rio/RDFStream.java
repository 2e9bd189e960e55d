package com.selrobex.common.rdf.rio;

import java.io.Closeable;
import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * <p>A source of <i>RDF</i>, such as a file or a stream, which is parsed into a handler.</p>
 */
public interface RDFStream extends Closeable {

    /**
     * <p>Parses all of the statements of this source into the handler.</p>
     *
     * @param theHandler the handler of the statements.
     * @throws IOException if the source cannot be read.
     * @throws RDFParseException if the source is not valid <i>RDF</i>.
     * @throws RDFHandlerException if the handler fails.
     */
    void parse(RDFHandler theHandler) throws IOException, RDFParseException, RDFHandlerException;

    /**
     * @return whether the statements are in a context: one given for this source or one its format holds.
     */
    boolean hasContext();

    /**
     * @return a name of the source, for messages.
     */
    String getName();

    /**
     * @return the context given for all statements of this source, or <code>null</code>.
     */
    Resource getContext();

    /**
     * @return the number of bytes read so far.
     */
    long bytesRead();

    /**
     * @return the size of the source in bytes, <code>0</code> if unknown.
     */
    long length();
}

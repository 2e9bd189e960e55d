package com.selrobex.common.rdf.rio;

import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFHandler;

/**
 * <p>An empty RDF stream which reports no data is available.  This implementation can be used as a base for other
 * stream types.  The source of the stream is empty, zero size, and no context.</p>
 * <p/>
 *
 */
public class RDFStreamBase implements RDFStream {

    @Override
    public void close() throws IOException {
    }

    /**
     * Emits nothing to the handler, not even start or end events.
     */
    @Override
    public void parse(final RDFHandler theHandler) {
        // no op
    }

    public boolean hasContext() {
        return false;
    }

    public String getName() {
        return "EMPTY";
    }

    /**
     * Null to match hasContext returning false.
     */
    public Resource getContext() {
        return null;
    }

    public long bytesRead() {
        return 0;
    }

    public long length() {
        return 0;
    }
}

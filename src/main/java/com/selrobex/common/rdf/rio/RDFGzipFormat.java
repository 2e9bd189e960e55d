/*
 * Describes the gzip-compressed form of another RDF format. It copies the base format's MIME
 * types, charset, extensions and namespace and context support, puts "Gzip " before its name, and
 * keeps the base format so readers can unwrap it before decompressing.
 */
package com.selrobex.common.rdf.rio;

import org.openrdf.rio.RDFFormat;

public class RDFGzipFormat extends RDFFormat {

    private final RDFFormat mBaseFormat;
    public RDFGzipFormat(RDFFormat theBaseFormat) {
        super(
                "Gzip " + theBaseFormat.getName(),
                theBaseFormat.getMIMETypes(),
                theBaseFormat.getCharset(),
                theBaseFormat.getFileExtensions(),
                theBaseFormat.supportsNamespaces(),
                theBaseFormat.supportsContexts()
        );

        mBaseFormat = theBaseFormat;
    }

    public RDFFormat getBaseFormat() {
        return mBaseFormat;
    }
}

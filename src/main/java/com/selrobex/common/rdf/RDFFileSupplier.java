package com.selrobex.common.rdf;

import com.selrobex.common.base.ThrowingSupplier;

import java.io.File;
import java.io.IOException;

import org.openrdf.rio.RDFFormat;

/**
 * Supplies an RDF file with a known format.
 *
 */
public interface RDFFileSupplier extends ThrowingSupplier<File, IOException> {
    /**
     * @return The format of the file.
     */
    RDFFormat getFormat();
}

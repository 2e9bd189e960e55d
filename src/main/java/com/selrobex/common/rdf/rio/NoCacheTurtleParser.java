/*
 * Overrides blank-node creation so that each node ID from the Turtle input goes straight to the
 * value factory instead of through the base parser's own node-ID handling.
 */
package com.selrobex.common.rdf.rio;

import org.openrdf.model.BNode;
import org.openrdf.model.ValueFactory;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.turtle.TurtleParser;

public class NoCacheTurtleParser extends TurtleParser {
    public NoCacheTurtleParser(ValueFactory theFactory) {
        super(theFactory);
    }

    protected BNode createBNode(String nodeID) throws RDFParseException {
        return valueFactory.createBNode(nodeID);
    }
}

package com.selrobex.common.openrdf;

import java.util.Arrays;

import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;

/**
 * <p>
 * Utility methods for creating {@link Graph}s.
 * </p>
 */
public final class Graphs {
    private Graphs() {
        throw new AssertionError();
    }

    /**
     * @return a new, empty graph which keeps the context of each statement added to it, in the order they were added.
     */
    public static Graph contextGraph() {
        return new LinkedHashModel();
    }

    /**
     * @param theStatements the statements of the graph.
     * @return a new graph holding the statements, in order.
     */
    public static Graph newGraph(final Statement... theStatements) {
        return new LinkedHashModel(Arrays.asList(theStatements));
    }
}

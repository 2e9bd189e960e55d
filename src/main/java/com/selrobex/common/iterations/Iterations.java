package com.selrobex.common.iterations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility methods for {@link Iteration}s.
 * </p>
 */
public final class Iterations {
    private static final Logger LOGGER = LoggerFactory.getLogger(Iterations.class);

    private Iterations() {
        throw new AssertionError();
    }

    /**
     * Closes an iteration, logging instead of throwing any error.
     *
     * @param theIteration the iteration to close, <code>null</code> is ignored.
     */
    public static void closeQuietly(final Iteration<?, ?> theIteration) {
        try {
            if (theIteration != null) {
                theIteration.close();
            }
        }
        catch (Throwable e) {
            LOGGER.error("There was an error closing an iteration.", e);
        }
    }
}

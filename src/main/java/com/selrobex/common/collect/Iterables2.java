package com.selrobex.common.collect;

import java.util.Arrays;
import java.util.Collections;

/**
 * <p>
 * Utility methods for {@link Iterable}s that Guava's Iterables does not hold.
 * </p>
 */
public final class Iterables2 {
    private Iterables2() {
        throw new AssertionError();
    }

    /**
     * @param theArray the array.
     * @param <T> the type of the elements.
     * @return an unmodifiable iterable over the elements of the array, in order.
     */
    @SafeVarargs
    public static <T> Iterable<T> forArray(final T... theArray) {
        return Collections.unmodifiableList(Arrays.asList(theArray));
    }
}

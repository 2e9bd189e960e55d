package com.selrobex.common.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 * Utility methods for arrays.
 * </p>
 */
public final class ArrayUtil {
    private ArrayUtil() {
        throw new AssertionError();
    }

    /**
     * @param theArray the array.
     * @param theFrom the index of the first element, inclusive.
     * @param theTo the index after the last element.
     * @param <T> the type of the elements.
     * @return an iterator over the elements of the array from <code>theFrom</code> up to <code>theTo</code>.
     */
    public static <T> Iterator<T> iterator(final T[] theArray, final int theFrom, final int theTo) {
        return Arrays.asList(theArray).subList(theFrom, theTo).iterator();
    }
}

package com.selrobex.common.iterations;

/**
 * <p>
 * An iterator whose methods may throw a checked exception, and which holds resources until it is closed.
 * </p>
 *
 * @param <T> the type of the elements.
 * @param <E> the exception that may be thrown.
 */
public interface Iteration<T, E extends Throwable> {
    /**
     * @return <code>true</code> if there is another element.
     * @throws E if the next element cannot be read.
     */
    boolean hasNext() throws E;

    /**
     * @return the next element.
     * @throws E if the next element cannot be read.
     */
    T next() throws E;

    /**
     * Releases the resources of this iteration.
     *
     * @throws E if they cannot be released.
     */
    void close() throws E;
}

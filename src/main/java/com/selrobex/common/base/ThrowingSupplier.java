package com.selrobex.common.base;

/**
 * <p>
 * Supplies a value, possibly failing with a checked exception.
 * </p>
 *
 * @param <T> the type of the value supplied.
 * @param <E> the exception that may be thrown.
 */
public interface ThrowingSupplier<T, E extends Exception> {
    /**
     * @return the value.
     * @throws E if the value cannot be supplied.
     */
    T get() throws E;
}

package com.selrobex.common.base;

/**
 * <p>Functional types for streams of values.</p>
 */
public final class Streams {
	private Streams() {
		throw new AssertionError();
	}

	/**
	 * <p>A supplier whose {@link #get()} may throw a checked exception.</p>
	 */
	public interface CheckedSupplier<T> {
		T get() throws Exception;
	}
}

package com.selrobex.common.base;

/**
 * <p>Computes the number of bytes an object needs when it is serialized.</p>
 *
 * @param <T> the type of object
 */
@FunctionalInterface
public interface SizeFunction<T> {

	/**
	 * Return the size of the object.
	 *
	 * @param theObject the object
	 * @return its size in bytes
	 */
	long sizeOf(T theObject);
}

package com.selrobex.common.base;

/**
 * <p>An object that can make an independent copy of itself.</p>
 *
 * @param <T> the type of the copy
 */
public interface Copyable<T> {

	/**
	 * Return a copy of this object; changes to either afterwards do not affect the other.
	 *
	 * @return the copy
	 */
	T copy();
}

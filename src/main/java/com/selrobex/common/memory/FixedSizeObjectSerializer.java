package com.selrobex.common.memory;

/**
 * <p>
 * Describes an API for objects which have a fixed size, such as numbers or pointers.
 * </p>
 *
 */
public interface FixedSizeObjectSerializer<T> extends ObjectSerializer<T> {

	/**
	 * <p>
	 * Returns the number of bytes consumed by an instance of this object
	 * </p>
	 *
	 * @return the size in bytes necessary to hold an instance of this. Must be positive.
	 */
	long size();
}

package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;

/**
 * <p>
 * A basic serializer for writing objects to memory
 * </p>
 *
 */
public interface ObjectSerializer<T> {

	/**
	 * This returns false by default, meaning null objects are not supported unless an
	 * implementation overrides it.
	 */
	default boolean supportsNull() {
		return false;
	}

	/**
	 * <p>
	 * Read an object located at the start of the provided {@link LongByteBuffer}
	 * </p>
	 *
	 * @param theBuffer the buffer to read from, starting from the current position
	 * @return the read object
	 */
	T read(LongByteBuffer theBuffer);

	/**
	 * <p>
	 * Write an object to the provided {@link LongByteBuffer}, starting at the current position
	 * </p>
	 *
	 * @param theObject the object to write
	 * @param theBuffer the buffer to write to
	 */
	void write(T theObject, LongByteBuffer theBuffer);

}

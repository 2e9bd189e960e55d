package com.selrobex.common.memory;

/**
 * <p>A fixed length array kept off-heap; unset slots read as {@code null}.</p>
 */
public interface OffHeapArray<T> extends OffHeapIterable<T>, Addressable {

	/**
	 * Return the value at the given index, {@code null} if the slot is unset.
	 */
	T get(long theIndex);

	/**
	 * Point the given {@link MemoryFlyweight} at the value of the given index.
	 *
	 * @return the flyweight, or {@code null} if the slot is unset
	 */
	T get(long theIndex, T theInterface);

	/**
	 * Set the value at the given index; {@code null} unsets the slot.
	 */
	void set(long theIndex, T theValue);

	/**
	 * Return the number of slots in the array.
	 */
	long length();
}

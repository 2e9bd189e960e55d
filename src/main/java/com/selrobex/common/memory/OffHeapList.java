package com.selrobex.common.memory;

/**
 * <p>An indexed collection kept off-heap.</p>
 */
public interface OffHeapList<T> extends OffHeapCollection<T> {

	T get(long theIndex);

	/**
	 * Point the given {@link MemoryFlyweight} at the element of the given index instead of reading it.
	 */
	T get(long theIndex, T theInterface);

	void set(long theIndex, T theValue);

	/**
	 * Remove the element at the given index; later elements move down by one.
	 */
	void remove(long theIndex);
}

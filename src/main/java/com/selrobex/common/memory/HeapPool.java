package com.selrobex.common.memory;

/**
 * A set of methods which can be used to allocate memory
 */
public interface HeapPool extends AutoCloseable {

	boolean allocate(long bytes);

	/**
	 * Takes a byte count, not a handle, so callers must track sizes themselves.
	 */
	void free(long bytes);

	long memAllocated();

	long memLeft();
	
	long size();

}

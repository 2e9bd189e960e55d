package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

/**
 * <p>
 * A pool of memory from which blocks can be allocated and freed. Disposing the pool closes it.
 * </p>
 *
 */
public interface MemoryPool extends Disposable, AutoCloseable {

	/**
	 * Heap pools count bytes against the Java heap. Direct pools hand out off-heap addresses.
	 */
	enum Type {Heap, Direct}

	/**
	 * By default the name is the enum constant's name, "Heap" or "Direct".
	 */
	default String getName() {
		return getType().name();
	}

	Type getType();

	@Override
	void close();

	/**
	 * Disposing and closing are the same action by default, so an implementation only needs to
	 * define close().
	 */
	default void dispose() {
		close();
	}

	/**
	 * <p>
	 * Return a pointer to at least {@code theSize} addressable memory
	 * </p>
	 *
	 * @param theSize the number of bytes to allocate
	 *
	 * @return a pointer to the beginning of usable memory
	 *
	 * @throws com.selrobex.common.memory.NotEnoughMemoryException
	 *         if there is not enough space available to allocate
	 */
	long malloc(long theSize);

	/**
	 * <p>
	 * Return a pointer to at least {@code theSize} addressable memory. The returned memory is guaranteed to be zeroed
	 * out.
	 * </p>
	 *
	 * @param theSize the number of bytes to allocate
	 *
	 * @return a pointer to the beginning of usable memory
	 *
	 * @throws com.selrobex.common.memory.NotEnoughMemoryException
	 *         if there is not enough space available to allocate
	 */
	long calloc(long theSize);

	/**
	 * <p>
	 * Attempt to free memory from this memory pool
	 * </p>
	 *
	 * @param theAddress the address to free
	 *
	 * @return {@code true} if the memory was successfully freed, {@code false} otherwise
	 */
	boolean free(long theAddress);

	/**
	 * <p>
	 * Check if this memory pool has enough space to allocate {@code theSize} bytes
	 * </p>
	 *
	 * @param theSize the number of bytes to check
	 *
	 * @return {@code true} If this can pool can allocate theSize bytes within this pool. {@code false} otherwise
	 */
	boolean canAllocate(long theSize);

	/**
	 * <p>
	 * Returns whether this memory pool is full or not
	 * </p>
	 *
	 * @return {@code true} if this has no space available
	 */
	default boolean isEmpty() {
		// Here "empty" means no space is left, not that nothing is allocated. A full pool returns
		// true.
		return memLeft() == 0;
	}

	/**
	 * <p>
	 * Returns the number of bytes available with this memory pool
	 * </p>
	 *
	 * @return the amount of space available in bytes
	 */
	long memLeft();

	/**
	 * <p>
	 * Returns the size of this memory pool
	 * </p>
	 *
	 * @return the total size of the pool in bytes
	 */
	long size();

	/**
	 * <p>
	 * Returns a memory pool which has exactly theSize bytes managed
	 * </p>
	 * <p>
	 * If methods are called on the returning pool the results <em>should</em> be the same as though this pool was
	 * invoked directly. This means that exceptions and behaviors should be the same.
	 * </p>
	 * <p>
	 * While not necessary, it is generally expected that this pool returns a sub-pool of this pool.  However this
	 * sub-pool should function as though it was its own, absolutely independent, pool of memory.
	 * </p>
	 * <p>
	 * <strong>Note</strong>: that changes in the size of the child pools should affect the parent pool and vice-versa.
	 * </p>
	 *
	 * @param theSize the number of bytes to manage within the returned pool
	 *
	 * @return a memory pool of exactly theSize bytes which can allocate requests independently
	 *
	 * @throws com.selrobex.common.memory.NotEnoughMemoryException
	 *         if there is not enough space available to create a pool of this size
	 */
	MemoryPool slice(long theSize);
}

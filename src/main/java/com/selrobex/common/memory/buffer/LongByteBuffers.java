package com.selrobex.common.memory.buffer;

import com.selrobex.common.memory.MemoryPool;

/**
 * <p>Factory methods for {@link LongByteBuffer}s. New buffers and views start readable: reader index 0, writer index at
 * the capacity.</p>
 */
public final class LongByteBuffers {

	private LongByteBuffers() {
		throw new AssertionError();
	}

	/**
	 * Allocate a new, zeroed buffer from the pool. It is the caller's responsibility to dispose it.
	 *
	 * @param thePool the pool to allocate from
	 * @param theSize the capacity in bytes
	 * @return the new buffer
	 */
	public static OffHeapLongByteBuffer offHeap(final MemoryPool thePool, final long theSize) {
		return new OffHeapLongByteBuffer(thePool, thePool.calloc(theSize), theSize, true);
	}

	/**
	 * Return a buffer over existing memory of the pool, checking accesses against its length.
	 *
	 * @param thePool    the pool the memory belongs to; disposing the buffer frees the memory through it
	 * @param theAddress the address of the memory
	 * @param theLength  the number of bytes
	 * @return the view
	 */
	public static OffHeapLongByteBuffer offHeap(final MemoryPool thePool, final long theAddress, final long theLength) {
		return offHeap(thePool, theAddress, theLength, true);
	}

	/**
	 * Return a buffer over existing memory of the pool.
	 *
	 * @param thePool        the pool the memory belongs to; disposing the buffer frees the memory through it
	 * @param theAddress     the address of the memory
	 * @param theLength      the number of bytes
	 * @param theCheckBounds whether absolute accesses are checked against the length
	 * @return the view
	 */
	public static OffHeapLongByteBuffer offHeap(final MemoryPool thePool, final long theAddress, final long theLength, final boolean theCheckBounds) {
		return new OffHeapLongByteBuffer(thePool, theAddress, theLength, theCheckBounds);
	}
}

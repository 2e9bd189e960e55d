package com.selrobex.common.memory;

import io.netty.util.internal.PlatformDependent;

/**
 * <p>Raw access to native memory, through Netty's {@link PlatformDependent}. Values are in native byte order.</p>
 */
final class Memory {

	private Memory() {
		throw new AssertionError();
	}

	/**
	 * Allocate native memory; it is not zeroed.
	 *
	 * @param theSize the number of bytes
	 * @return the address of the block
	 */
	static long malloc(final long theSize) {
		return PlatformDependent.allocateMemory(theSize);
	}

	/**
	 * Free a block returned by {@link #malloc(long)}.
	 *
	 * @param theAddress the address of the block
	 * @param theSize    the size of the block; the native allocator knows it, so it is not needed to free
	 */
	static void free(final long theAddress, final long theSize) {
		PlatformDependent.freeMemory(theAddress);
	}

	static long getLong(final long theAddress) {
		return PlatformDependent.getLong(theAddress);
	}

	static void putLong(final long theAddress, final long theValue) {
		PlatformDependent.putLong(theAddress, theValue);
	}

	/**
	 * Set the given number of bytes to zero.
	 */
	static void zero(final long theAddress, final long theLength) {
		PlatformDependent.setMemory(theAddress, theLength, (byte) 0);
	}

	/**
	 * Copy bytes from one address to another; the two ranges may overlap (the JVM's copy is conjoint).
	 */
	static void copyMemory(final long theSource, final long theDestination, final long theLength) {
		PlatformDependent.copyMemory(theSource, theDestination, theLength);
	}
}

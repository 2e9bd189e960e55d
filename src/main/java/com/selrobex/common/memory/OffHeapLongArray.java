package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

/**
 * <p>
 * An array of signed 64bit numbers kept off-heap. The first 8 bytes hold the length of the array, so a view of the
 * array needs only its address; the values follow.
 * </p>
 */
public final class OffHeapLongArray implements Disposable, Addressable {

	/**
	 * The offset of the first value, after the length field
	 */
	private static final long OFFSET_DATA = Long.BYTES;

	private final MemoryPool mPool;

	private final long mAddress;

	private final long mLength;

	private OffHeapLongArray(final MemoryPool thePool, final long theAddress) {
		mPool = thePool;
		mAddress = theAddress;
		mLength = Memory.getLong(theAddress);
	}

	/**
	 * Allocate a new array of the given length, filled with zeros. It is the caller's responsibility to
	 * {@link #dispose()} it.
	 *
	 * @param thePool   the pool to allocate from
	 * @param theLength the number of values
	 * @return the new array
	 */
	public static OffHeapLongArray create(final MemoryPool thePool, final long theLength) {
		final long aAddress = thePool.calloc(OFFSET_DATA + theLength * Long.BYTES);
		Memory.putLong(aAddress, theLength);
		return new OffHeapLongArray(thePool, aAddress);
	}

	/**
	 * Return a view of the existing array at the given address.
	 *
	 * @param thePool    the pool the array was allocated from
	 * @param theAddress the address of the array
	 * @return the view
	 */
	public static OffHeapLongArray view(final MemoryPool thePool, final long theAddress) {
		return new OffHeapLongArray(thePool, theAddress);
	}

	public long get(final long theIndex) {
		return Memory.getLong(offset(theIndex));
	}

	public void set(final long theIndex, final long theValue) {
		Memory.putLong(offset(theIndex), theValue);
	}

	private long offset(final long theIndex) {
		if (theIndex < 0 || theIndex >= mLength) {
			throw new ArrayIndexOutOfBoundsException(String.format("%s : %s", theIndex, mLength));
		}
		return mAddress + OFFSET_DATA + theIndex * Long.BYTES;
	}

	public long length() {
		return mLength;
	}

	@Override
	public long address() {
		return mAddress;
	}

	@Override
	public void dispose() {
		mPool.free(mAddress);
	}

	@Override
	public String toString() {
		return String.format("LongArray[%s]", mLength);
	}
}

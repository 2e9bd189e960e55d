package com.selrobex.common.memory.buffer;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.memory.MemoryPool;

import io.netty.util.internal.PlatformDependent;

/**
 * <p>
 * A {@link LongByteBuffer} over native memory of a {@link MemoryPool}. Longs are in native byte order, as Netty's
 * {@link PlatformDependent} reads them. Disposing the buffer frees its memory through the pool.
 * </p>
 */
public final class OffHeapLongByteBuffer implements LongByteBuffer, Disposable {

	private final MemoryPool mPool;

	/**
	 * Whether accesses are checked against the capacity; callers that compute exact extents themselves turn this off
	 */
	private final boolean mCheckBounds;

	private long mAddress;

	private long mCapacity;

	private long mReaderIndex;

	private long mWriterIndex;

	OffHeapLongByteBuffer(final MemoryPool thePool, final long theAddress, final long theCapacity, final boolean theCheckBounds) {
		mPool = thePool;
		mCheckBounds = theCheckBounds;
		setAddress(theAddress, theCapacity);
	}

	public long address() {
		return mAddress;
	}

	/**
	 * Point this buffer at other memory; it becomes readable from start to end (reader 0, writer = capacity).
	 *
	 * @param theAddress  the address of the memory
	 * @param theCapacity the number of bytes
	 * @return this buffer
	 */
	public OffHeapLongByteBuffer setAddress(final long theAddress, final long theCapacity) {
		mAddress = theAddress;
		mCapacity = theCapacity;
		mReaderIndex = 0;
		mWriterIndex = theCapacity;
		return this;
	}

	/**
	 * Return a buffer over part of this buffer's memory, readable from start to end. Disposing it frees nothing useful:
	 * dispose this buffer instead.
	 *
	 * @param theIndex  the offset of the part
	 * @param theLength the length of the part
	 * @return the slice
	 */
	public OffHeapLongByteBuffer slice(final long theIndex, final long theLength) {
		checkIndex(theIndex, theLength);
		return new OffHeapLongByteBuffer(mPool, mAddress + theIndex, theLength, mCheckBounds);
	}

	private void checkIndex(final long theIndex, final long theLength) {
		if (mCheckBounds && (theIndex < 0 || theLength < 0 || theIndex > mCapacity - theLength)) {
			throw new IndexOutOfBoundsException(String.format("index %s, length %s, capacity %s", theIndex, theLength, mCapacity));
		}
	}

	public long getLong(final long theIndex) {
		checkIndex(theIndex, Long.BYTES);
		return PlatformDependent.getLong(mAddress + theIndex);
	}

	public void setLong(final long theIndex, final long theValue) {
		checkIndex(theIndex, Long.BYTES);
		PlatformDependent.putLong(mAddress + theIndex, theValue);
	}

	public byte getByte(final long theIndex) {
		checkIndex(theIndex, 1);
		return PlatformDependent.getByte(mAddress + theIndex);
	}

	public void setByte(final long theIndex, final int theValue) {
		checkIndex(theIndex, 1);
		PlatformDependent.putByte(mAddress + theIndex, (byte) theValue);
	}

	/**
	 * Set the given range of bytes to zero.
	 */
	public void setZero(final long theIndex, final long theLength) {
		checkIndex(theIndex, theLength);
		PlatformDependent.setMemory(mAddress + theIndex, theLength, (byte) 0);
	}

	/**
	 * Set every byte of this buffer to zero; the indexes are kept.
	 */
	public void clear() {
		setZero(0, mCapacity);
	}

	@Override
	public void dispose() {
		mPool.free(mAddress);
	}

	@Override
	public long capacity() {
		return mCapacity;
	}

	@Override
	public long readerIndex() {
		return mReaderIndex;
	}

	@Override
	public OffHeapLongByteBuffer readerIndex(final long theIndex) {
		checkPosition(theIndex);
		mReaderIndex = theIndex;
		return this;
	}

	@Override
	public long writerIndex() {
		return mWriterIndex;
	}

	@Override
	public OffHeapLongByteBuffer writerIndex(final long theIndex) {
		checkPosition(theIndex);
		mWriterIndex = theIndex;
		return this;
	}

	private void checkPosition(final long theIndex) {
		if (theIndex < 0 || theIndex > mCapacity) {
			throw new IndexOutOfBoundsException(String.format("index %s, capacity %s", theIndex, mCapacity));
		}
	}

	@Override
	public long readableBytes() {
		return mWriterIndex - mReaderIndex;
	}

	@Override
	public long writableBytes() {
		return mCapacity - mWriterIndex;
	}

	private long read(final long theLength) {
		if (theLength > readableBytes()) {
			throw new IndexOutOfBoundsException(String.format("%s bytes to read, %s readable", theLength, readableBytes()));
		}
		final long aAddress = mAddress + mReaderIndex;
		mReaderIndex += theLength;
		return aAddress;
	}

	private long write(final long theLength) {
		if (theLength > writableBytes()) {
			throw new IndexOutOfBoundsException(String.format("%s bytes to write, %s writable", theLength, writableBytes()));
		}
		final long aAddress = mAddress + mWriterIndex;
		mWriterIndex += theLength;
		return aAddress;
	}

	@Override
	public byte readByte() {
		return PlatformDependent.getByte(read(1));
	}

	@Override
	public long readLong() {
		return PlatformDependent.getLong(read(Long.BYTES));
	}

	@Override
	public OffHeapLongByteBuffer readBytes(final byte[] theDestination) {
		PlatformDependent.copyMemory(read(theDestination.length), theDestination, 0, theDestination.length);
		return this;
	}

	@Override
	public OffHeapLongByteBuffer writeByte(final int theValue) {
		PlatformDependent.putByte(write(1), (byte) theValue);
		return this;
	}

	@Override
	public OffHeapLongByteBuffer writeLong(final long theValue) {
		PlatformDependent.putLong(write(Long.BYTES), theValue);
		return this;
	}

	@Override
	public OffHeapLongByteBuffer writeBytes(final byte[] theSource) {
		return writeBytes(theSource, 0, theSource.length);
	}

	@Override
	public OffHeapLongByteBuffer writeBytes(final byte[] theSource, final int theOffset, final int theLength) {
		if (theOffset < 0 || theLength < 0 || theOffset > theSource.length - theLength) {
			throw new IndexOutOfBoundsException(String.format("offset %s, length %s, array %s", theOffset, theLength, theSource.length));
		}
		PlatformDependent.copyMemory(theSource, theOffset, write(theLength), theLength);
		return this;
	}

	@Override
	public String toString() {
		return String.format("OffHeapLongByteBuffer @ %s (ridx: %s, widx: %s, cap: %s)", mAddress, mReaderIndex, mWriterIndex, mCapacity);
	}
}

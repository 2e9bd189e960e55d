package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

/**
 * <p>
 * An array of objects which have fixed size serialization stored in an off heap {@link OffHeapLongByteBuffer}.
 * </p>
 * <p>-
 * The structure of the data stored is as follows.  The first 8 bytes of the buffer is a long storing the
 * length of the array.  The next 8 bytes are occupied with the number of elements set in the array.
 * Starting at offset 16 a single bit is used to indicate if an element of the array has been set or
 * not (for non-null elements).  This allows determining if an element is defined or not when the serialization
 * represents a null value.
 * </p>
 *
 *
 */

public final class OffHeapObjectArray<T> implements OffHeapArray<T> {
	/**
	 * The size of the field in the buffer where we store the number of elements in our array
	 */
	private static final long FIELD_ARRAYLENGTH_SIZE = Long.BYTES;

	/**
	 * The size of the field in the buffer where we store the number of elements in our array which are defined (i.e. are not null)
	 */
	private static final long FIELD_ARRAYSIZE_SIZE = Long.BYTES;

	/**
	 * The offset in a buffer immediately after the array length field
	 */
	static final long OFFSET_HEADER = FIELD_ARRAYLENGTH_SIZE;

	/**
	 * Total size of our array
	 */
	private final long mLength;

	/**
	 * An opaque ptr to our underlying buffer data
	 */
	private final OffHeapLongByteBuffer mBuffer;

	/**
	 * The serializer for the data we are storing
	 */
	private final FixedSizeObjectSerializer<T> mSerializer;

	/**
	 * The length of the header for this array; i.e. length of the array in bytes used to access the offset
	 * to the first object's data
	 */
	private final long mHeaderLength;

	/**
	 * Whether this array has been disposed
	 */
	private boolean mDisposed = false;

	/**
	 * The {@link MemoryPool} that is being used in order to manage off heap data for this array set
	 */
	private final MemoryPool mMemoryPool;

	/**
	 * Construct a new object array from the given data and underlying pointer
	 *
	 * @param thePtr
	 * 		the buffer providing access to the data
	 * @param theSerializer
	 * 		the method for reading and writing the values
	 * @param thePool
	 */
	private OffHeapObjectArray(OffHeapLongByteBuffer thePtr, FixedSizeObjectSerializer<T> theSerializer, MemoryPool thePool) {
		// The length is read back from the first 8 bytes, so the buffer must already hold it. For
		// this reason create() writes it before calling here.
		mSerializer = theSerializer;
		mBuffer = thePtr;
		mLength = Memory.getLong(thePtr.address());
		mHeaderLength = headerLength(mLength);
		mMemoryPool = thePool;
	}

	/**
	 * Create a new array which stores serializations of objects for the given serializer and which is allocated with the given size.
	 * It is the callers responsibility to {@link #dispose()} of the newly allocated array.
	 *
	 * @param theSerializer
	 *            the thing which can serialize the values
	 * @param theSize
	 *            teh size of the array to allocate
	 * @return a new instance of an array
	 */
	static <T> OffHeapObjectArray<T> create(FixedSizeObjectSerializer<T> theSerializer, long theSize) {
		// Delegates with the system pool. The caller still owns the result and must dispose it.
		return create(MemoryPools.system(), theSerializer, theSize);
	}

    /**
     * Create a new array which stores serializiations of objects for the given serializer and which is allocates
     * with the given size.  It is the callers resopnsibliity to dispose of the newly allocated array.
      * @param theMemoryPool
     * @param theSerializer
     * @param theSize
     * @return
     */
	static <T> OffHeapObjectArray<T> create(MemoryPool theMemoryPool, FixedSizeObjectSerializer<T> theSerializer, long theSize) {
		// A size of zero is rejected here, so an empty array can only come from view() over memory
		// whose length field is 0.
		Preconditions.checkArgument(theSize > 0);

		// Example: 10 elements of 4 bytes need 18 header bytes plus 40 data bytes, 58 in all.
		long aSize = memoryRequired(theSize, theSerializer.size());

		long aAddress = theMemoryPool.calloc(aSize);

		// Only the length field is written here. The count and the set bits start as whatever
		// calloc returned. The constructor reads this field back, so it must be written before the
		// buffer is wrapped.
		Memory.putLong(aAddress, theSize);

		return new OffHeapObjectArray<T>(LongByteBuffers.offHeap(theMemoryPool, aAddress, aSize, false), theSerializer, theMemoryPool);
	}

	/**
	 * Return a view to an existing {@link OffHeapObjectArray} starting at the address {@code theAddress}.
	 *
	 * @param theSerializer
	 * @param theAddress
	 * @return
	 */
	static <T> OffHeapObjectArray<T> view(MemoryPool theMemoryPool, FixedSizeObjectSerializer<T> theSerializer, long theAddress) {
		// The element count comes from the existing memory itself. The serializer must match the
		// one the data was written with, or the computed extent is wrong.
		long aSize = Memory.getLong(theAddress);

		return new OffHeapObjectArray<T>(LongByteBuffers.offHeap(theMemoryPool, theAddress, memoryRequired(aSize, theSerializer.size()),
		                                                         false),
		                                 theSerializer, theMemoryPool);
	}

	/**
	 * Return the memory required for this array
	 *
	 * @param theNumElements
	 * 		the number of elements in the array
	 * @param theElementSize
	 * 		the size of each element
	 */
	static long memoryRequired(long theNumElements, long theElementSize) {
		// Multiplied as longs with no overflow check. The caller's sizes must keep the product in
		// range.
		long aArraySize = theNumElements * theElementSize;

		long aHeaderSize = headerLength(theNumElements);

		return aHeaderSize + aArraySize;
	}

	/**
	 * Compute the size of the header necessary for a given number of elements.  The header includes a byte for each
	 * 8 elements.  An additonal byte is added because division is typically integer division and we don't want to
	 * leave out an extra byte.
	 *
	 * @param theNumElements
	 * @return
	 */
	static long headerLength(long theNumElements) {
		// Length field, set count, then one bitmap byte per 8 elements plus one. Example: 10
		// elements give 8 + 8 + 1 + 1 = 18. 8 elements also give 18, one byte more than strictly
		// needed.
		return OFFSET_HEADER + FIELD_ARRAYSIZE_SIZE + (theNumElements >> 3) + 1;
	}

	@Override
	public long address() {
		return mBuffer.address();
	}

	final MemoryPool getMemoryPool() {
		return mMemoryPool;
	}

	final FixedSizeObjectSerializer<T> getSerializer() {
		return mSerializer;
	}

	/**
	 * Clear all of the bytes following the array length, i.e. the count of defined elements, the null byte header
	 * and the data of all the elements in the array.
	 */
	void clear() {
		assertNotDisposed();

		// Starts after the length field, so the array keeps its length. The set count, every set
		// bit and all element data become zero.
		mBuffer.setZero(FIELD_ARRAYLENGTH_SIZE, memoryRequired(mLength, mSerializer.size()) - FIELD_ARRAYLENGTH_SIZE);
	}

	/**
	 * Return the value at the given index, or throw an {@link java.lang.ArrayIndexOutOfBoundsException} if the index is
	 * not within the valid range of this array.
	 *
	 * @param theIndex the index to the value to return
	 * @return the value at the given index, possibly null
	 */
	@Override
	public T get(long theIndex) {
		assertNotDisposed();
		if ((theIndex < 0) || (theIndex >= mLength)) {
			throw new ArrayIndexOutOfBoundsException(String.format("%s : %s", theIndex, mLength));
		}

		// An unset slot returns null without reading the data. This keeps null apart from a value
		// whose serialization happens to be all zeros.
		if (!isSet(theIndex)) {
			return null;
		}

		// The reader and writer indexes frame exactly one element's bytes for the serializer.
		return mSerializer.read(mBuffer.slice(offset(theIndex), mSerializer.size()).readerIndex(0).writerIndex(mSerializer.size()));
	}

	/**
	 * Get the offset (in bytes) to the byte which stores the is defined byte for the given index
	 *
	 * @param theIndex
	 * @return the offset (in bytes) to the byte which stores the is defined byte for the given index
	 */
	private long getNullByteOffset(long theIndex) {
		// Example: index 13 lies in byte 16 + 1 = 17, and isSet/markSet use bit 13 % 8 = 5 of that
		// byte.
		return OFFSET_HEADER + FIELD_ARRAYSIZE_SIZE + (theIndex >> 3);
	}

	/**
	 * Return the number of elements which are currently defined in this array.
	 *
	 * @return the number of elements which are currently defined in this array.
	 * @see #length()
	 */
	public long size() {
		// The set count lives at offset 8, directly after the length field. The length field's
		// size is therefore used as its offset.
		return mBuffer.getLong(FIELD_ARRAYLENGTH_SIZE);
	}

	private void size(long theNewSize) {
		mBuffer.setLong(FIELD_ARRAYLENGTH_SIZE, theNewSize);
	}

	/**
	 * Return whether the given index has been set to a non-null value
	 *
	 * @param theIndex the index to querfy
	 * @return whether the given index has been set to a non-null value
	 */
	boolean isSet(long theIndex) {

		// No bounds check here. Callers must pass an index in [0, length).
		long aHeaderOffset = getNullByteOffset(theIndex);

		long aByteOffset = theIndex % 8;

		byte aByte = mBuffer.getByte(aHeaderOffset);

		return (aByte & (1L << aByteOffset)) != 0;
	}

	void markSet(long theIndex, boolean theSet) {

		long aHeaderOffset = getNullByteOffset(theIndex);

		long aByteOffset = theIndex % 8;

		long aSize = size();

		byte aByte = mBuffer.getByte(aHeaderOffset);

		// For bit 7 the cast gives a negative byte. This is harmless because the mask is only used
		// with & and |.
		byte aMask = (byte)(1 << aByteOffset);

		if (theSet) {
			// The count changes only when the bit actually flips. Setting or clearing the same
			// index twice therefore leaves the count right.
			aSize = (aByte & aMask) == 0 ? aSize + 1 : aSize;
			aByte |= aMask;
		} else {
			aSize = (aByte & aMask) != 0 ? aSize - 1 : aSize;
			aByte &= ~(aMask);
		}

		mBuffer.setByte(aHeaderOffset, aByte);

		// The bit and the count are written as two separate steps with no locking.
		size(aSize);

	}

	/**
	 * Set the {@link MemoryFlyweight} to point to the object at the given array index.
	 *
	 * @param theIndex
	 *            the index of the object to get
	 * @param theInterface
	 *            the memory flyweight to update
	 *
	 * @return the given flyweight object, or a {@code null} object, depending on what is in the array at the given position.
	 */
	@Override
	public T get(long theIndex, T theInterface) {
		assertNotDisposed();

		if ((theIndex < 0) || (theIndex >= mLength)) {
			throw new ArrayIndexOutOfBoundsException(String.format("%s : %s", theIndex, mLength));
		}

		// The type check comes before the set check. A non-flyweight argument throws even when the
		// slot is unset.
		if (theInterface instanceof MemoryFlyweight) {
			if (!isSet(theIndex)) {
				return null;
			}

			((MemoryFlyweight)theInterface).setAddress(address(theIndex));

			return theInterface;
		}
		else {
			throw new IllegalArgumentException("Parameter is not a flyweight object");
		}
	}

	/**
	 * Return the address of the object at the given index
	 *
	 * @param theIndex
	 * @return the address of the object at the given index
	 */
	long address(long theIndex) {
		// No bounds check. The address is only meaningful while the buffer has not been disposed.
		return mBuffer.address() + offset(theIndex);
	}

	/**
	 * Return the offset in bytes where we informaiton about the element for the given index
	 *
	 * @param theIndex the index into the array
	 * @return the offset in bytes where any data for the given index is stored
	 */
	private long offset(long theIndex) {
		// Example: with an 18-byte header and 4-byte elements, index 3 starts at 18 + 12 = 30.
		return mHeaderLength + mSerializer.size() * theIndex;
	}

	/**
	 * Set the element at the given index to the given value.  If value is {@code null} the element's data is cleared
	 * and {@link #isSet(long)} will now return {@code false}.
	 *
	 * Throws {@link java.lang.ArrayIndexOutOfBoundsException} when attempting to set the value at a index outside the
	 * range of valid values.
	 *
	 * @param theIndex
	 *            the index of the element to set (must be within the bounds of the array)
	 * @param theValue
	 *            the value to set at the index
	 */
	@Override
	public void set(long theIndex, T theValue) {
		assertNotDisposed();

		if ((theIndex < 0) | (theIndex >= mLength)) {
			throw new ArrayIndexOutOfBoundsException(String.format("%s : %s", theIndex, mLength));
		}

		long aOffset = offset(theIndex);

		if (theValue != null) {
			LongByteBuffer aSlice = mBuffer.slice(aOffset, mSerializer.size());

			// need to make sure that the writerIndex is far enough back
			aSlice.writerIndex(0);
			mSerializer.write(theValue, aSlice);

			// The bit is set only after the serializer has written the bytes. If write throws, the
			// slot's previous set state is kept.
			markSet(theIndex, true);
		}
		else {
			// A null value zeroes the slot and clears its bit, so later reads return null.
			mBuffer.setZero(aOffset, mSerializer.size());

			markSet(theIndex, false);
		}
	}

	/**
	 * Return the number of potential values in this array (note that not all may be defined)
	 *
	 * @return the number of potential values in this array
	 * @see #size()
	 */
	@Override
	public long length() {
		return mLength;
	}

	@Override
	public Iterator<T> iterator() {
		assertNotDisposed();

		// Only reachable for a view over memory whose length field is 0.
		if (mLength == 0) {
			return ImmutableSet.<T>of().iterator();
		}

		return new OffHeapArrayIterator<>(this);
	}

	@Override
	public int hashCode() {
		// Hashes the length only. This is consistent with equals(), which never treats arrays of
		// different lengths as equal.
		return Objects.hashCode(mLength);
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj == null) {
			return false;
		}
		else if (theObj instanceof OffHeapObjectArray) {
			OffHeapObjectArray aArray = (OffHeapObjectArray) theObj;

			if (mLength != aArray.mLength) {
				return false;
			}

			// Both iterators assert the arrays are not disposed, so comparing a disposed array
			// throws IllegalStateException.
			Iterator<T> aIter = iterator();
			Iterator aOtherIter = aArray.iterator();

			while (aIter.hasNext()) {
				if (!Objects.equal(aIter.next(), aOtherIter.next())) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return String.format("ObjectArray[%s]", mLength);
	}

	@Override
	public void dispose() {
		// Repeated calls do nothing. After the first one, methods that call assertNotDisposed
		// throw IllegalStateException.
		if (mDisposed) {
			return;
		}

		mDisposed = true;

		mBuffer.dispose();
	}

	private void assertNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot use disposed array");
		}
	}

	/**
	 * Remove the object at the given index
	 *
	 * @param theIndex theIndex the index of the element to remove
	 */
	void remove(long theIndex) {
		long aObjSize = mSerializer.size();

		// This is an absolute memory address, not an offset into the buffer.
		long aOffset = mBuffer.address() + offset(theIndex);

		// Example: length 5, index 1, 4-byte elements give (5 - 2) * 4 = 12 bytes to move.
		long aMemLeft = (length() - (theIndex + 1)) * aObjSize;

		// Shift the data of all following elements left by one element
		Memory.copyMemory(aOffset + aObjSize, aOffset, aMemLeft);

		// Shift the is-defined markers left by one as well
		for (long i = theIndex + 1; i < length(); i++) {
			// markSet adjusts the set count as each bit moves.
			markSet(i - 1, isSet(i));
		}

		// The last slot has moved down by one, so it is now unset
		set(length() - 1, null);
	}
}

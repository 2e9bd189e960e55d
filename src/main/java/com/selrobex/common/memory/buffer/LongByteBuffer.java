package com.selrobex.common.memory.buffer;

/**
 * <p>
 * A byte buffer indexed by longs. Bytes between the reader index and the writer index are readable, bytes between the
 * writer index and the capacity are writable; reading and writing move the indexes forward.
 * </p>
 */
public interface LongByteBuffer {

	/**
	 * @return the number of bytes this buffer holds
	 */
	long capacity();

	long readerIndex();

	/**
	 * @throws IndexOutOfBoundsException if the index is negative or past the capacity
	 */
	LongByteBuffer readerIndex(long theIndex);

	long writerIndex();

	/**
	 * @throws IndexOutOfBoundsException if the index is negative or past the capacity
	 */
	LongByteBuffer writerIndex(long theIndex);

	/**
	 * @return the bytes from the reader index to the writer index
	 */
	long readableBytes();

	/**
	 * @return the bytes from the writer index to the capacity
	 */
	long writableBytes();

	byte readByte();

	long readLong();

	/**
	 * Read enough bytes to fill the given array.
	 */
	LongByteBuffer readBytes(byte[] theDestination);

	LongByteBuffer writeByte(int theValue);

	LongByteBuffer writeLong(long theValue);

	LongByteBuffer writeBytes(byte[] theSource);

	LongByteBuffer writeBytes(byte[] theSource, int theOffset, int theLength);
}

/*
 * Adapts a LongByteBuffer to the AbstractByteReader interface, passing each call to the buffer so
 * that reading and repositioning move the buffer's own reader index.
 */
package com.selrobex.common.memory.buffer;

import com.selrobex.common.io.impl.AbstractByteReader;

import java.io.IOException;

/**
 * <p>A {@link com.selrobex.common.memory.buffer.LongByteBuffer} based reader.</p>
 */
public class LongByteBufferByteReader extends AbstractByteReader {

	private final LongByteBuffer mBuffer;

	public LongByteBufferByteReader(final LongByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long length() throws IOException {
		// Length is the buffer's full capacity, not the count of bytes still readable from the
		// current position.
		return mBuffer.capacity();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long getPosition() throws IOException {
		return mBuffer.readerIndex();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setPosition(final long thePosition) {
		mBuffer.readerIndex(thePosition);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public byte readByte() throws IOException {
		return mBuffer.readByte();
	}

	@Override
	public int read(final byte[] theData) {
		// Asks the buffer for exactly theData.length bytes, then returns that length itself rather
		// than a count from the buffer.
		mBuffer.readBytes(theData);
		return theData.length;
	}
}

/*
 * Adapts a LongByteBuffer to the AbstractByteWriter interface, passing each call to the buffer so
 * that writing and repositioning move the buffer's writer index, which is tracked apart from its
 * reader index.
 */
package com.selrobex.common.memory.buffer;

import com.selrobex.common.io.impl.AbstractByteWriter;

/**
 * <p>A {@link com.selrobex.common.memory.buffer.LongByteBuffer} based writer.</p>
 */
public class LongByteBufferByteWriter extends AbstractByteWriter {

	private final LongByteBuffer mBuffer;

	public LongByteBufferByteWriter(final LongByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long length() {
		// Length is the buffer's full capacity, not how many bytes have been written so far.
		return mBuffer.capacity();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long getPosition() {
		return mBuffer.writerIndex();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setPosition(final long thePosition) {
		// Moves only the writer index, so a reader on the same buffer keeps its position.
		mBuffer.writerIndex(thePosition);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void writeByte(final byte theValue) {
		mBuffer.writeByte(theValue);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void write(final byte[] theData) {
		mBuffer.writeBytes(theData);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void write(final byte[] theData, final int theOffset, final int theLength) {
		// Offset and length go to the buffer unchanged, with no range checks here.
		mBuffer.writeBytes(theData, theOffset, theLength);
	}
}

package com.selrobex.common.io.impl;

import com.google.common.primitives.Ints;

import java.nio.ByteBuffer;

/**
 * Reads a ByteBuffer from its position up to its limit; reading past the limit throws
 * BufferUnderflowException.
 */
public class ByteBufferByteReader extends AbstractByteReader {

	private final ByteBuffer mBuffer;

	public ByteBufferByteReader(ByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	@Override
	public long length() {
		return mBuffer.limit();
	}

	@Override
	public long getPosition() {
		return mBuffer.position();
	}

	@Override
	public void setPosition(long thePosition) {
		mBuffer.position(Ints.checkedCast(thePosition));
	}

	@Override
	public byte readByte() {
		return mBuffer.get();
	}
}

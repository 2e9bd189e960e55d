/*
 * Reads single bytes from the window mOffset to mOffset + mLength of an array, keeping its own
 * position within that window.
 */
package com.selrobex.common.io.mem;

import com.selrobex.common.io.impl.AbstractByteReader;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads a range of a byte array; positions count from the start of the range.
 */
public class MemoryByteReader extends AbstractByteReader {

	private final byte[] mBytes;

	private final int mOffset;

	private final int mLength;

	private int mPosition;

	public MemoryByteReader(byte[] theBytes) {
		this(theBytes, 0, theBytes.length);
	}

	public MemoryByteReader(byte[] theBytes, int theOffset, int theLength) {
		mBytes = theBytes;
		mOffset = theOffset;
		mLength = theLength;
	}

	@Override
	public long length() {
		return mLength;
	}

	@Override
	public long getPosition() {
		return mPosition;
	}

	@Override
	public void setPosition(long thePosition) {
		mPosition = (int) thePosition;
	}

	@Override
	public byte readByte() throws IOException {
		// Positions at or past mLength throw EOFException instead of reading the rest of the
		// array; with offset 4 and length 2, only array indexes 4 and 5 are read.
		if (mPosition >= mLength) {
			throw new EOFException();
		}
		return mBytes[mOffset + mPosition++];
	}
}

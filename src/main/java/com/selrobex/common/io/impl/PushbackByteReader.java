/*
 * Returns a fixed array of pushed-back bytes first, then continues from the wrapped reader, which
 * is assumed to sit just past those bytes.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

public final class PushbackByteReader extends AbstractByteReader {

	private final ByteReader mReader;

	private final byte[] mPushedBytes;

	private int mIndex;

	public PushbackByteReader(ByteReader theReader, byte[] thePushedBytes) {
		mReader = theReader;
		mPushedBytes = thePushedBytes;
		mIndex = 0;
	}

	public long length() throws IOException {
		return mReader.length();
	}

	public long getPosition() throws IOException {
		// Until the pushed bytes run out, the position is counted back from the reader's. With 4
		// pushed bytes, index 1 and the reader at 10, the position is 10 - 4 + 1 = 7.
		return mIndex == mPushedBytes.length
		       ? mReader.getPosition()
		       : mReader.getPosition() - mPushedBytes.length + mIndex;
	}

	public void setPosition(long thePosition) throws IOException {
		throw new UnsupportedOperationException();
	}

	public byte readByte() throws IOException {
		return mIndex == mPushedBytes.length ? mReader.readByte() : mPushedBytes[mIndex++];
	}
}

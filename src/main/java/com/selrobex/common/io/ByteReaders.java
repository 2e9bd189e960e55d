package com.selrobex.common.io;

import com.selrobex.common.io.impl.AbstractByteReader;

import java.io.EOFException;
import java.io.IOException;

/**
 * <p>Utilities for {@link ByteReader}s.</p>
 */
public final class ByteReaders {

	private ByteReaders() {
		throw new AssertionError();
	}

	/**
	 * Returns a reader of no bytes: its length and position are 0 and every read throws EOFException.
	 */
	public static ByteReader empty() {
		return new AbstractByteReader() {
			@Override
			public long length() {
				return 0;
			}

			@Override
			public long getPosition() {
				return 0;
			}

			@Override
			public void setPosition(long thePosition) {
				// No op
			}

			@Override
			public byte readByte() throws IOException {
				throw new EOFException();
			}
		};
	}
}

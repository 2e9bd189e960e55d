/*
 * Adapts an OutputStream into a forward-only ByteWriter that counts the bytes it writes, and
 * supplies a writer that discards everything.
 */
package com.selrobex.common.io;

import com.selrobex.common.io.impl.AbstractByteWriter;

import java.io.IOException;
import java.io.OutputStream;

public final class ByteWriters {

	private ByteWriters() {
		throw new AssertionError();
	}

	public static ByteWriter asByteWriter(OutputStream theOutputStream) {
		return new OutputStreamByteWriter(theOutputStream);
	}


	private static final class OutputStreamByteWriter extends AbstractByteWriter {
		private final OutputStream mStream;
		/**
		 * Counts the bytes handed to the stream, starting at zero whatever the stream already
		 * holds.
		 */
		private long mPosition;

		private OutputStreamByteWriter(OutputStream theStream) {
			mPosition = 0;
			mStream = theStream;
		}

		@Override
		public long getPosition() throws IOException {
			return mPosition;
		}

		/**
		 * There is no length or seek support, because a plain stream can be neither measured nor
		 * repositioned.
		 */
		@Override
		public long length() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setPosition(long thePosition) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void writeByte(byte theValue) throws IOException {
			// The count is advanced before the stream write, so a write that throws still moves
			// the position.
			mPosition++;

			mStream.write(theValue);
		}

		@Override
		public void write(byte[] theData) throws IOException {
			mPosition += theData.length;

			mStream.write(theData);
		}

		@Override
		public void write(byte[] theData, int theOffset, int theLength) throws IOException {
			mPosition += theLength;

			mStream.write(theData, theOffset, theLength);
		}
	}

	/**
	 * Position and length stay 0 whatever is written. Only writeByte is overridden, so the bulk
	 * writes use the AbstractByteWriter implementations.
	 */
	public static ByteWriter nullWriter() {
		return new AbstractByteWriter() {
			@Override
			public long length() throws IOException {
				return 0;
			}

			@Override
			public long getPosition() throws IOException {
				return 0;
			}

			@Override
			public void setPosition(long thePosition) throws IOException {
				// No op
			}

			@Override
			public void writeByte(byte theValue) throws IOException {
				// No op
			}
		};
	}
}

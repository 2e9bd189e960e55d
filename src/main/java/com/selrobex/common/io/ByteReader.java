package com.selrobex.common.io;

import java.io.IOException;

/**
 * <p>Reads primitive values from bytes at a position that each read moves forward; the mirror of
 * {@link ByteWriter}.</p>
 */
public interface ByteReader {

	long length() throws IOException;

	long getPosition() throws IOException;

	void setPosition(long thePosition) throws IOException;

	byte readByte() throws IOException;

	/**
	 * Fills the array.
	 *
	 * @return the number of bytes read
	 */
	int read(byte[] theData) throws IOException;

	short readShort() throws IOException;

	int readInt() throws IOException;

	int readVInt() throws IOException;

	long readLong() throws IOException;

	long readVLong() throws IOException;

	float readFloat() throws IOException;

	double readDouble() throws IOException;

	String readString() throws IOException;
}

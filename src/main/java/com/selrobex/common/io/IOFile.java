package com.selrobex.common.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * <p>A file read and written at given positions. Values are big-endian, and bytes past the end of
 * the file read as 0.</p>
 */
public interface IOFile extends Closeable, Flushable {

	/**
	 * How a file is opened.
	 */
	enum Mode {
		READ_WRITE
	}

	int readInt(long thePosition) throws IOException;

	long readLong(long thePosition) throws IOException;

	/**
	 * Fills the whole array from the file.
	 */
	void read(byte[] theData, long thePosition) throws IOException;

	/**
	 * Reads theLength bytes into theData from theOffset.
	 */
	void read(byte[] theData, int theOffset, int theLength, long thePosition) throws IOException;

	void writeInt(int theValue, long thePosition) throws IOException;

	void writeLong(long theValue, long thePosition) throws IOException;

	/**
	 * Writes theLength bytes of theData from theOffset.
	 */
	void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException;

	long length() throws IOException;
}

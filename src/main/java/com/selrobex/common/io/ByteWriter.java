package com.selrobex.common.io;

import java.io.IOException;

/**
 * <p>Writes primitive values as bytes at a position that each write moves forward.</p>
 */
public interface ByteWriter {

	/**
	 * The length of the target; implementations say whether this is its capacity or what has been written.
	 */
	long length() throws IOException;

	long getPosition() throws IOException;

	void setPosition(long thePosition) throws IOException;

	/**
	 * Whether a write did not fit; writers that cannot run out of room always return false.
	 */
	boolean isOverflowed();

	void writeByte(byte theValue) throws IOException;

	void write(byte[] theData) throws IOException;

	void write(byte[] theData, int theOffset, int theLength) throws IOException;

	void writeShort(short theValue) throws IOException;

	void writeInt(int theValue) throws IOException;

	/**
	 * Writes seven bits per byte, low group first, the high bit marking that another byte follows.
	 */
	void writeVInt(int theValue) throws IOException;

	void writeLong(long theValue) throws IOException;

	/**
	 * The long form of {@link #writeVInt}; negative values take ten bytes.
	 */
	void writeVLong(long theValue) throws IOException;

	void writeFloat(float theValue) throws IOException;

	void writeDouble(double theValue) throws IOException;

	/**
	 * Writes the length of the UTF-8 bytes of the string as an int, then the bytes.
	 */
	void writeString(String theValue) throws IOException;
}

package com.selrobex.common.io.mem;

import com.selrobex.common.io.impl.AbstractByteWriter;

import java.util.Arrays;

/**
 * Writes into a byte array that doubles when full.
 */
public class MemoryByteWriter extends AbstractByteWriter {

	protected byte[] bytes;

	/**
	 * The next byte to write; the bytes before it are the data.
	 */
	protected int position;

	public MemoryByteWriter() {
		this(32);
	}

	public MemoryByteWriter(int theCapacity) {
		bytes = new byte[theCapacity];
	}

	/**
	 * Returns a copy of the bytes before the position.
	 */
	public byte[] toArray() {
		return Arrays.copyOf(bytes, position);
	}

	@Override
	public long length() {
		return position;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public void setPosition(long thePosition) {
		position = (int) thePosition;
	}

	@Override
	public void writeByte(byte theValue) {
		ensureCapacity(1);
		bytes[position++] = theValue;
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) {
		ensureCapacity(theLength);
		System.arraycopy(theData, theOffset, bytes, position, theLength);
		position += theLength;
	}

	private void ensureCapacity(int theLength) {
		if (position + theLength > bytes.length) {
			bytes = Arrays.copyOf(bytes, Math.max(position + theLength, bytes.length * 2));
		}
	}
}

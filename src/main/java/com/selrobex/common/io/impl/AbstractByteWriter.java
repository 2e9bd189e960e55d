/*
 * Turns each typed write into single-byte writeByte calls: fixed-width numbers high byte first,
 * variable-length numbers seven bits per byte with the top bit set on every byte but the last, and
 * strings as a four-byte byte count followed by UTF-8 bytes. A subclass must supply writeByte and
 * may override the array write for bulk copies.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds every multi-byte write from writeByte, big-endian, so a subclass only has to take single
 * bytes. It mirrors {@link AbstractByteReader}.
 */
public abstract class AbstractByteWriter implements ByteWriter {

	@Override
	public boolean isOverflowed() {
		return false;
	}

	@Override
	public void write(byte[] theData) throws IOException {
		write(theData, 0, theData.length);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		for (int i = theOffset; i < theOffset + theLength; i++) {
			writeByte(theData[i]);
		}
	}

	@Override
	public void writeShort(short theValue) throws IOException {
		writeByte((byte) (theValue >> 8));
		writeByte((byte) theValue);
	}

	@Override
	public void writeInt(int theValue) throws IOException {
		writeByte((byte) (theValue >> 24));
		writeByte((byte) (theValue >> 16));
		writeByte((byte) (theValue >> 8));
		writeByte((byte) theValue);
	}

	@Override
	public void writeVInt(int theValue) throws IOException {
		// The unsigned shift lets a negative value end after five bytes.
		while ((theValue & ~0x7F) != 0) {
			// For 300, the low seven bits 0x2C go out as 0xAC, then 300 >>> 7 = 2 goes out as
			// 0x02, giving two bytes.
			writeByte((byte) ((theValue & 0x7F) | 0x80));
			theValue >>>= 7;
		}
		writeByte((byte) theValue);
	}

	@Override
	public void writeLong(long theValue) throws IOException {
		// The high 32 bits go first, then the low 32, keeping eight bytes big-endian.
		writeInt((int) (theValue >> 32));
		writeInt((int) theValue);
	}

	@Override
	public void writeVLong(long theValue) throws IOException {
		// With the unsigned shift a negative long takes ten bytes, the tenth holding the last bit.
		while ((theValue & ~0x7FL) != 0) {
			writeByte((byte) ((theValue & 0x7F) | 0x80));
			theValue >>>= 7;
		}
		writeByte((byte) theValue);
	}

	@Override
	public void writeFloat(float theValue) throws IOException {
		writeInt(Float.floatToIntBits(theValue));
	}

	@Override
	public void writeDouble(double theValue) throws IOException {
		writeLong(Double.doubleToLongBits(theValue));
	}

	@Override
	public void writeString(String theValue) throws IOException {
		byte[] aBytes = theValue.getBytes(StandardCharsets.UTF_8);
		// The prefix counts UTF-8 bytes, not characters: "é" is written with length 2.
		writeInt(aBytes.length);
		write(aBytes);
	}
}

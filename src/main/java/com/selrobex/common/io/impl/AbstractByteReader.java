/*
 * Builds typed reads (ints, longs, variable-length integers, floats, doubles, strings and shorts)
 * on top of a subclass's single-byte readByte. Fixed-width values are read big-endian.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.google.common.primitives.Shorts;

import java.io.IOException;

public abstract class AbstractByteReader implements ByteReader {
    @Override
    public int read(byte[] theData) throws IOException {
        for (int i = 0; i < theData.length; i++) {
            theData[i] = readByte();
        }

        return theData.length;
    }

    @Override
    public int readInt() throws IOException {
        // Operands are evaluated left to right, so the first byte read becomes the most
        // significant.
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF;
    }

    @Override
    public int readVInt() throws IOException {
        // Seven bits per byte, lowest group first, with a set high bit meaning another byte
        // follows. Bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300.
        byte b = readByte();
        int aValue = b & 0x7F;
        int shift = 7;

        while ((b & 0x80) != 0) {
            b = readByte();
            aValue |=  (b & 0x7F) << shift;
            shift += 7;
        }

        return aValue;
    }

    @Override
    public long readLong() throws IOException {
        // The low half is masked so its sign bit does not spread into the high half.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public long readVLong() throws IOException {
        byte b = readByte();
        long aValue = b & 0x7F;
        int shift = 7;

        while ((b & 0x80) != 0) {
            b = readByte();
            aValue |= (long) (b & 0x7F) << shift;
            shift += 7;
        }

        return aValue;
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Expects a UTF-8 encoded string to have been written as the length of the string in bytes (ints) and then
     * the bytes.
     */
    @Override
    public String readString() throws IOException {
        int length = readInt();
        byte[] bytes = new byte[length];

        read(bytes);

        // Naming the charset by string makes an unknown name an UnsupportedEncodingException,
        // which is an IOException.
        return new String(bytes, 0, length, "UTF-8");
    }

    @Override
    public short readShort() throws IOException {
        final byte[] bytes = new byte[Short.BYTES];

        // The base read always returns the array length, so this check only fires for subclasses
        // that override read.
        if (read(bytes) != bytes.length) {
            throw new IOException("Buffer underflow reading a short");
        }

        return Shorts.fromByteArray(bytes);
    }
}

/*
 * Writes primitives and byte arrays into a ByteBuffer, refusing any write that would pass the
 * buffer's limit. A refused write sets a sticky overflow flag instead of throwing, and callers
 * check isOverflowed afterward.
 */
package com.selrobex.common.io.impl;

import com.google.common.primitives.Ints;

import java.nio.ByteBuffer;

public class ByteBufferByteWriter extends AbstractByteWriter {
    protected ByteBuffer mBuffer;

    /**
     * Once true it stays true in this class; every later write is skipped, even one that would
     * fit. Only subclasses clear it.
     */
    protected boolean mOverflow = false;

    public ByteBufferByteWriter(ByteBuffer theBuffer) {
        mBuffer = theBuffer;

        // start writing at the beginning of the buffer
        mBuffer.position(0);
    }

    @Override
    public boolean isOverflowed() {
        return mOverflow;
    }

    protected void checkOverflow(int theLength) {
        // With a limit of 10 and position 8, writeInt asks for 4 bytes: 12 > 10 marks overflow,
        // nothing is written and the position stays 8.
        if (mBuffer.position() + theLength > mBuffer.limit()) {
            mOverflow = true;
        }
    }

    @Override
    public long length() {
        // Reports the limit, the writable capacity, not how much has been written; getPosition
        // gives that.
        return mBuffer.limit();
    }

    @Override
    public long getPosition() {
        return mBuffer.position();
    }

    @Override
    public void setPosition(long thePosition) {
        // Ints.checkedCast throws IllegalArgumentException for positions beyond int range, and
        // ByteBuffer.position then rejects anything past the limit.
        mBuffer.position(Ints.checkedCast(thePosition));
    }
    /**
     * @see AbstractByteWriter#write(byte[])
     */
    @Override
    public void write(byte[] theData) {
        checkOverflow(theData.length);
        if (!mOverflow) {
            mBuffer.put(theData, 0, theData.length);
        }
    }

    @Override
    public void writeByte(byte theValue) {
        checkOverflow(1);

        if (! mOverflow) {
            mBuffer.put(theValue);
        }
    }

    /**
     * @see AbstractByteWriter#write(byte[], int, int)
     */
    @Override
    public void write(byte[] theData, int theOffset, int theLength) {
        checkOverflow(theLength);
        if (!mOverflow) {
            mBuffer.put(theData, theOffset, theLength);
        }
    }

    /**
     * @see AbstractByteWriter#writeDouble(double)
     */
    @Override
    public void writeDouble(double theValue) {
        checkOverflow(Double.BYTES);
        if (!mOverflow) {
            // Multi-byte values follow the buffer's byte order.
            mBuffer.putDouble(theValue);
        }
    }

    /**
     * @see AbstractByteWriter#writeFloat(float)
     */
    @Override
    public void writeFloat(float theValue) {
        checkOverflow(Float.BYTES);
        if (! mOverflow) {
            mBuffer.putFloat(theValue);
        }
    }

    /**
     * @see AbstractByteWriter#writeLong(long)
     */
    @Override
    public void writeLong(long theValue) {
        checkOverflow(Long.BYTES);
        if (! mOverflow) {
            mBuffer.putLong(theValue);
        }
    }

    @Override
    public void writeShort(short theShort) {
        checkOverflow(Short.BYTES);
        if (!mOverflow) {
            mBuffer.putShort(theShort);
        }
    }

    /**
     * @see AbstractByteWriter#writeInt(int)
     */
    @Override
    public void writeInt(int theValue) {
        checkOverflow(Integer.BYTES);
        if (! mOverflow) {
            mBuffer.putInt(theValue);
        }
    }

}

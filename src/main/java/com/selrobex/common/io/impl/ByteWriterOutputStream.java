/*
 * Adapts a ByteWriter to OutputStream, passing each byte through writeByte.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.io.OutputStream;

public final class ByteWriterOutputStream extends OutputStream {
    private final ByteWriter mWriter;

    public ByteWriterOutputStream(ByteWriter theWriter) {
        mWriter = theWriter;
    }

    @Override
    public void write(int theByte) throws IOException {
        // The cast keeps the low eight bits, as OutputStream requires of write(int).
        mWriter.writeByte((byte) theByte);
    }
}

package com.selrobex.common.rdf.rio;

import com.google.common.io.CountingInputStream;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * <p>An input stream which counts the bytes read from it, and knows the size of its input if given.</p>
 */
final class SizeInputStream extends FilterInputStream {

    private final long mSize;

    SizeInputStream(final InputStream theStream) {
        this(theStream, 0);
    }

    /**
     * @param theStream the input.
     * @param theSize   the size of the input in bytes, <code>0</code> if unknown.
     */
    SizeInputStream(final InputStream theStream, final long theSize) {
        super(new CountingInputStream(theStream));
        mSize = theSize;
    }

    /**
     * @return the size of the input in bytes, <code>0</code> if unknown.
     */
    public long size() {
        return mSize;
    }

    /**
     * @return the number of bytes read so far.
     */
    public long bytesRead() {
        return ((CountingInputStream) in).getCount();
    }
}

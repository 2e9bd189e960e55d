/*
 * Base for fixed-size serializers that checks the buffer before calling the subclass's _read or
 * _write hooks; subclasses supply size().
 */
package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.base.Preconditions;

public abstract class AbstractObjectSerializer<T> implements FixedSizeObjectSerializer<T> {

    protected abstract T _read(LongByteBuffer theBuf);
    protected abstract void _write(T theObj, LongByteBuffer theBuf);

    @Override
    public boolean supportsNull() {
        return false;
    }

    @Override
    public final T read(LongByteBuffer theBuf) {
        Preconditions.checkNotNull(theBuf);
        // With size 8 and only 5 readable bytes, this throws before _read can run past the data.
        if (theBuf.readableBytes() < size()) {
            throw new IndexOutOfBoundsException(String.format("Insufficient data, %s required but only %s bytes available", size(), theBuf.readableBytes()));
        }
        return _read(theBuf);
    }

    @Override
    public final void write(T theObj, LongByteBuffer theBuf) {
        Preconditions.checkNotNull(theBuf);
        // With the default supportsNull of false, a null object writes nothing and leaves the
        // buffer untouched, with no exception.
        if (!supportsNull() && theObj == null) {
            return;
        }
        if (theBuf.writableBytes() < size()) {
            throw new IndexOutOfBoundsException(String.format("Insufficient space, %s required but only %s available", size(), theBuf.writableBytes()));
        }
        _write(theObj, theBuf);
    }
}

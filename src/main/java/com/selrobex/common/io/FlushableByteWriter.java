package com.selrobex.common.io;

import java.io.Flushable;

/**
 * <p>A {@link ByteWriter} whose writes are kept only once it is flushed.</p>
 */
public interface FlushableByteWriter extends ByteWriter, Flushable {
}

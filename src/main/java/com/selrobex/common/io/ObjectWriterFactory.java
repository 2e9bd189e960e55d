package com.selrobex.common.io;

/**
 * <p>Creates the {@link ObjectWriter} that writes objects through a byte writer; flushing the
 * object writer flushes the byte writer.</p>
 */
public interface ObjectWriterFactory<T> {

	ObjectWriter<T> writer(FlushableByteWriter theWriter);
}

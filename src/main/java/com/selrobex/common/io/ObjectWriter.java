/*
 * Takes objects singly, from an Iterable or from an Iterator, and extends Flushable so callers end
 * a run of writes with flush.
 */
package com.selrobex.common.io;

import java.io.Flushable;
import java.io.IOException;
import java.util.Iterator;

/**
 * <p>Writes objects; flush keeps what was written.</p>
 */
public interface ObjectWriter<T> extends Flushable {

	void write(T theObject) throws IOException;

	void write(Iterable<T> theObjects) throws IOException;

	void write(Iterator<T> theObjects) throws IOException;
}

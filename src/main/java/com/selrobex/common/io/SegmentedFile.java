package com.selrobex.common.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>A file seen as equal segments held in memory, each reached through a buffer. A buffer lies
 * within one segment.</p>
 */
public interface SegmentedFile extends Flushable, Closeable {

	/**
	 * Returns a buffer from theOffset to the end of its segment.
	 */
	ByteBuffer getBuffer(long theOffset) throws IOException;

	/**
	 * Returns a buffer of theLength bytes at theOffset.
	 */
	ByteBuffer getBuffer(long theOffset, int theLength) throws IOException;

	int getSegmentSize();

	/**
	 * The largest segment index seen.
	 */
	int getMaxSegment();

	long length();

	String debugString();
}

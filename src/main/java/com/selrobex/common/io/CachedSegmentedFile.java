/*
 * Serves memory-mapped segments through a bounded Guava cache, which maps a segment on its first
 * request and evicts mappings once the count limit is reached.
 */
package com.selrobex.common.io;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.concurrent.ExecutionException;

final class CachedSegmentedFile extends AbstractSegmentedFile implements SegmentedFile {

	private LoadingCache<Integer, MappedByteBuffer> segments;

	CachedSegmentedFile(SegmentedFileBuilder theBuilder) {
		super(theBuilder);
		// The limit is maxMemory / segmentSize, rounded down. For example, 1,000,000,000 bytes
		// with 67,108,864-byte segments gives 14. A result of 0 keeps nothing cached.
		int aSegmentCount = (int)(theBuilder.maxMemory()/theBuilder.segmentSize());

		CacheBuilder<Object, Object> aBuilder = CacheBuilder.newBuilder().maximumSize(aSegmentCount).concurrencyLevel(theBuilder.concurrencyLevel());

		// Evicted mappings are left for GC rather than unmapped at once, since a buffer from
		// getBuffer may still be in use after its entry is evicted.
		segments = aBuilder.build(new SegmentLoader());
	}

	public class SegmentLoader extends CacheLoader<Integer, MappedByteBuffer> {
		@Override
		public MappedByteBuffer load(Integer theSegmentIndex) throws Exception {
			return mapSegment(theSegmentIndex);
		}
	}

	@Override
	protected MappedByteBuffer getSegment(int theSegmentIndex) throws IOException {
		try {
			// A miss maps the segment through SegmentLoader, and concurrent requests for the same
			// index wait on a single load.
			return segments.get(theSegmentIndex);
		} catch (ExecutionException e) {
			// An IOException from the loader is rethrown as it is, and any other cause is rethrown
			// unchecked.
			Throwable aCause = e.getCause();
			Throwables.propagateIfInstanceOf(aCause, IOException.class);
			throw Throwables.propagate(aCause);
		}
	}

	@Override
	protected Iterable<MappedByteBuffer> segments() {
		// Returns a live view of only the segments cached right now.
		return segments.asMap().values();
	}

	@Override
	public String debugString() {
		return String.format("%s Cached segment: %,d", super.debugString(), segments.size());
	}
}

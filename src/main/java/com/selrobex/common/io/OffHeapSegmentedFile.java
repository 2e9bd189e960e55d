package com.selrobex.common.io;

import com.selrobex.common.base.Numbers;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a file channel in fixed-size segments held in direct buffers, keeping a bounded number of
 * them in a cache.
 */
class OffHeapSegmentedFile implements SegmentedFile {

	public static final Logger LOGGER = LoggerFactory.getLogger(OffHeapSegmentedFile.class);

	/**
	 * The size of each segment.
	 */
	protected final int segmentSize;

	/**
	 * The offset of this segmented file from the beginning of the containing
	 * file.
	 */
	protected final int fileOffset;

	/**
	 * The underlying file channel to retrieve the file size and read the data
	 * from.
	 */
	private FileChannel channel;

	/**
	 * The largest segment index.
	 */
	private int maxSegment;

	/**
	 * Whether or not buffers returned by this class should be sliced to be the
	 * segment size.
	 */
	private boolean sliceBuffers;

	/**
	 * The thread local cache of the last segment from this thread
	 */
	private ThreadLocal<Segment> lastAccessedSegment;

	/**
	 * The number of times this file has accessed the previously set segment
	 */
	private long lastAccessHits;

	/**
	 * The number of time this file has had to load a segment that was not
	 * previously set as the current segment on the thread.
	 */
	private long lastAccessMisses;

	/**
	 * The segments
	 */
	private LoadingCache<Integer, Segment> segments;

	public class SegmentLoader extends CacheLoader<Integer, Segment> {
		@Override
		public Segment load(Integer segmentIndex) throws Exception {
			return mapSegment(segmentIndex);
		}
	}


    public OffHeapSegmentedFile(SegmentedFileBuilder theBuilder) {
        channel = theBuilder.file();
        segmentSize = theBuilder.segmentSize();
        fileOffset = theBuilder.fileOffset();

        try {
            // For example, a 10,000-byte file with 4,096-byte segments gives 2, the index of the
            // partial last segment.
            maxSegment = (int) (channel.size() / segmentSize);
        } catch (IOException e) {
            //TODO: Handle this properly
            e.printStackTrace();
        }
        sliceBuffers = theBuilder.sliceBuffers();
        if (theBuilder.cacheLastAccessedSegment()) {
            lastAccessedSegment = new ThreadLocal<Segment>() {
                @Override
                protected Segment initialValue() {
                    // Index -1 never matches a real segment, so the first access on each thread
                    // always loads through the cache.
                    return new Segment(-1, null);
                }
            };
        }

        // For example, 64 MB of memory with 1 MB segments caches at most 64 segments.
        int aSegmentCount = (int) (theBuilder.maxMemory() / theBuilder.segmentSize());

        segments = CacheBuilder.newBuilder().maximumSize(aSegmentCount)
                               .concurrencyLevel(theBuilder.concurrencyLevel())
                               .removalListener(new RemovalListener<Integer, Segment>() {
                                   public void onRemoval(RemovalNotification<Integer, Segment> theNotification) {
                                       Segment segment = theNotification.getValue();
                                       // An evicted segment is written back. Its buffer is not
                                       // offered for reuse, since a caller or a thread's last
                                       // accessed segment may still hold a view of it.
                                       flushSegment(segment);
                                   }
                               }).build(new SegmentLoader());
	}

    @Override
	public ByteBuffer getBuffer(long offset) throws IOException {
		// A length of -1 means up to the end of the segment.
		return getBuffer(offset, -1);
	}

	protected Segment getSegment(int segmentIndex) throws IOException {
        try {
            return segments.get(segmentIndex);
        } catch (ExecutionException e) {
			// An IOException cause is rethrown unchanged; any other cause is propagated unchecked.
			Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
			throw Throwables.propagate(e.getCause());
		}
	}

	protected Iterable<Segment> segments() {
		return segments.asMap().values();
	}

	protected Segment mapSegment(int segmentIndex) throws IOException {
		// Every segment gets new direct memory, since evicted buffers are not reused (see the
		// removal listener), so a new segment starts from zeros.
		ByteBuffer buffer = ByteBuffer.allocateDirect(segmentSize);

		if (segmentIndex > maxSegment) {
			// TODO: is this correct? Why are we ignoring requests to segments which don't exist and meet the offset requirements?
			maxSegment = segmentIndex;
		}
		else {
			// The long cast avoids int overflow: index 600,000 times 4,096 is past
			// Integer.MAX_VALUE.
			long segmentStart = (long) segmentIndex * segmentSize;

			channel.read(buffer, segmentStart);

		}

		return new Segment(segmentIndex, buffer);
	}
	
	@Override
	public ByteBuffer getBuffer(long offset, int length) throws IOException {
		// For example, offset 10,000 with 4,096-byte segments gives segment 2 and offset 1,808; a
		// length of 100 gives limit 1,908. A range that crosses the segment end makes limit()
		// throw IllegalArgumentException.
		int segmentIndex = (int) (offset / segmentSize);
		int segmentOffset = (int) (offset % segmentSize);
		int segmentLimit = length == -1 ? segmentSize : segmentOffset + length;

		ByteBuffer segment;
		if (lastAccessedSegment != null) {
			Segment lastAccessed = lastAccessedSegment.get();
			if (segmentIndex == lastAccessed.index) {
				lastAccessHits++;
			} else {
				// Each thread keeps its own duplicate, so the positions set here do not move other
				// threads' views. A buffer returned earlier on this thread is repositioned by the
				// next call.
				lastAccessed = getSegment(segmentIndex).duplicate();
				lastAccessedSegment.set(lastAccessed);
				lastAccessMisses++;
			}
			segment = lastAccessed.buffer;
		}
		else {
			segment = getSegment(segmentIndex).buffer.duplicate();
		}

		// Resetting the limit first stops position() from failing against a smaller limit left by
		// an earlier call.
		segment.limit(segmentSize);
		segment.position(segmentOffset).limit(segmentLimit);

		// A slice starts at index 0 at the requested offset.
		return sliceBuffers ? segment.slice() : segment;
	}

	@Override
	public int getSegmentSize() {
		return segmentSize;
	}

	@Override
	public int getMaxSegment() {
		return maxSegment;
	}

	@Override
	public long length() {
		// Counts whole segments, so a partial last segment is reported at full size.
		return (maxSegment + 1L) * segmentSize;
	}

	@Override
	public String debugString() {
		String description = String.format("Max segment: %,d", maxSegment);
		if (lastAccessedSegment != null) {
			description += " (Last access - H/M: " + Numbers.readable(lastAccessHits) + "/"
					+ Numbers.readable(lastAccessMisses) + ")";
		}

		return description;
	}

	@Override
	public synchronized void flush() {
		if (channel == null) {
			return;
		}

		// every cached segment can be dirty, since a buffer may be written anywhere
		for (Segment aSegment : segments()) {
			flushSegment(aSegment);
		}
	}

	@Override
	public synchronized void close() {
		try {
			flush();
		} finally {
			try {
				// With swallowing on, a close failure is logged rather than thrown.
				Closeables.close(channel, true);
			} catch (IOException e) {
				throw new AssertionError("Should not happen");
			}
			// A null channel makes later flush calls return at once.
			channel = null;
		}
	}

	private void flushSegment(Segment theSegment) {
		try {
			long segmentStart = ((long) theSegment.index) * segmentSize;
			ByteBuffer buffer = theSegment.buffer.duplicate();
			// Writes the whole segment regardless of where the last read left the position.
			buffer.clear();
			// Segment 0 skips the first fileOffset bytes of both the buffer and the file.
			if (theSegment.index == 0) {
				buffer.position(fileOffset);
				segmentStart = fileOffset;
			}
			System.out.println("Write " + theSegment.index + " " + buffer.position() + " "
					+ buffer.limit());
			channel.write(buffer, segmentStart);
		} catch (IOException e) {
			// Write failures are logged and not rethrown, so eviction and flush carry on.
			LOGGER.warn("Error flushing file segment", e);
		}
	}

    /**
     * Represents a loaded segment of the file.
     */
    private static class Segment {

        private int index = -1;

        private ByteBuffer buffer = null;

        Segment(int theIndex, ByteBuffer theBuffer) {
            index = theIndex;
            buffer = theBuffer;
        }

        /**
         * Shares the contents but has its own position and limit.
         */
        public Segment duplicate() {
            return new Segment(index, buffer.duplicate());
        }
    }
}

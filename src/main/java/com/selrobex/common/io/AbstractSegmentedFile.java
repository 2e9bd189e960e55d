package com.selrobex.common.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A segmented file whose segments are mapped from the file. Segment 0 starts at fileOffset, and
 * an offset is a position in the file: offset fileOffset + 2 * segmentSize is the start of segment
 * 2. A subclass decides which mapped segments are kept.
 */
abstract class AbstractSegmentedFile implements SegmentedFile {

	private final FileChannel mChannel;

	private final int mFileOffset;

	private final int mSegmentSize;

	private final boolean mSliceBuffers;

	private final AtomicInteger mMaxSegment = new AtomicInteger(-1);

	AbstractSegmentedFile(SegmentedFileBuilder theBuilder) {
		mChannel = theBuilder.file();
		mFileOffset = theBuilder.fileOffset();
		mSegmentSize = theBuilder.segmentSize();
		mSliceBuffers = theBuilder.sliceBuffers();
	}

	/**
	 * Maps the segment for reading and writing; the file grows to hold it.
	 */
	protected MappedByteBuffer mapSegment(int theSegmentIndex) throws IOException {
		mMaxSegment.accumulateAndGet(theSegmentIndex, Math::max);
		return mChannel.map(FileChannel.MapMode.READ_WRITE, mFileOffset + (long) theSegmentIndex * mSegmentSize, mSegmentSize);
	}

	protected abstract MappedByteBuffer getSegment(int theSegmentIndex) throws IOException;

	/**
	 * The segments mapped at the moment.
	 */
	protected abstract Iterable<MappedByteBuffer> segments();

	@Override
	public ByteBuffer getBuffer(long theOffset) throws IOException {
		return getBuffer(theOffset, -1);
	}

	@Override
	public ByteBuffer getBuffer(long theOffset, int theLength) throws IOException {
		int aSegmentOffset = (int) ((theOffset - mFileOffset) % mSegmentSize);
		ByteBuffer aBuffer = getSegment((int) ((theOffset - mFileOffset) / mSegmentSize)).duplicate();
		aBuffer.position(aSegmentOffset).limit(theLength == -1 ? mSegmentSize : aSegmentOffset + theLength);
		return mSliceBuffers ? aBuffer.slice() : aBuffer;
	}

	@Override
	public int getSegmentSize() {
		return mSegmentSize;
	}

	@Override
	public int getMaxSegment() {
		return mMaxSegment.get();
	}

	@Override
	public long length() {
		return (getMaxSegment() + 1L) * mSegmentSize;
	}

	@Override
	public String debugString() {
		return String.format("Max segment: %,d", getMaxSegment());
	}

	/**
	 * Writes the mapped segments to the file.
	 */
	@Override
	public void flush() {
		for (MappedByteBuffer aSegment : segments()) {
			aSegment.force();
		}
	}

	/**
	 * Flushes; the owner of the channel closes it.
	 */
	@Override
	public void close() {
		flush();
	}
}

package com.selrobex.common.io;

import java.nio.channels.FileChannel;

/**
 * <p>Settings of a {@link SegmentedFile}; {@link #build} maps the segments of the file into
 * memory.</p>
 */
public final class SegmentedFileBuilder {

	private FileChannel mFile;

	private int mFileOffset;

	private int mSegmentSize;

	private long mMaxMemory;

	private SegmentedFileBuilder() {
	}

	public static SegmentedFileBuilder newBuilder() {
		return new SegmentedFileBuilder();
	}

	/**
	 * Returns a file whose segments are mapped and kept while they fit in maxMemory.
	 */
	public SegmentedFile build() {
		return new CachedSegmentedFile(this);
	}

	public SegmentedFileBuilder file(FileChannel theFile) {
		mFile = theFile;
		return this;
	}

	public FileChannel file() {
		return mFile;
	}

	/**
	 * The bytes at the start of the file that no segment covers.
	 */
	public SegmentedFileBuilder fileOffset(int theFileOffset) {
		mFileOffset = theFileOffset;
		return this;
	}

	public int fileOffset() {
		return mFileOffset;
	}

	public SegmentedFileBuilder segmentSize(int theSegmentSize) {
		mSegmentSize = theSegmentSize;
		return this;
	}

	public int segmentSize() {
		return mSegmentSize;
	}

	/**
	 * The bytes of segments kept in memory at once.
	 */
	public SegmentedFileBuilder maxMemory(long theMaxMemory) {
		mMaxMemory = theMaxMemory;
		return this;
	}

	public long maxMemory() {
		return mMaxMemory;
	}

	/**
	 * Buffers start at index 0 at their offset.
	 */
	public boolean sliceBuffers() {
		return true;
	}

	/**
	 * No thread keeps its last segment aside from the cache.
	 */
	public boolean cacheLastAccessedSegment() {
		return false;
	}

	/**
	 * The number of threads expected to load segments at once.
	 */
	public int concurrencyLevel() {
		return 4;
	}
}

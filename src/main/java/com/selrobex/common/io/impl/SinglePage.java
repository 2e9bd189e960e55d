/*
 * Stores a page's data behind a 4-byte length prefix inside a fixed-size slot of a paged file.
 * read loads the whole slot, takes the length from the prefix and returns a reader over just those
 * bytes. The nested Writer collects writes in a page-sized buffer and writes the prefix plus the
 * accepted data to the page's file position on flush. One Writer can be moved to another page of
 * the same size through reset, so the buffer is reused.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.primitives.Serializers;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * <p>Implementation of page that writes the data length (as int) at the beginning of the data</p>
 */
public final class SinglePage extends AbstractPage {

	private static final int HEADER_SIZE = 4;

	public SinglePage(final PagedFile theFile, final long theFilePosition, final long theID) {
		super(theFile, theFilePosition, theID);
	}

	@Override
	public int getMaxSize() {
		return mPagedFile.getPageSize() - HEADER_SIZE;
	}

	@Override
	public ByteReader read() throws IOException {
		int aPageSize = mPagedFile.getPageSize();

		byte[] data = new byte[aPageSize];
		mPagedFile.getFile().read(data, mFilePosition);

		// The length is the prefix that Writer.flush wrote; a larger value cannot fit in the page
		// and is reported as an IOException.
		int length = Serializers.INT.deserialize(data, 0);

		if (length > getMaxSize()) {
			throw new IOException("Data is too big for page. " + length + " > " + getMaxSize());
		}

		// The reader starts after the 4-byte prefix and covers only the stored length.
		return new MemoryByteReader(data, HEADER_SIZE, length);
	}

	@Override
	public PageByteWriter write() throws IOException {
		return new Writer(this);
	}

	public static class Factory implements Page.Factory {
		@Override
		public SinglePage create(final PagedFile theFile, final long theFilePosition, final long theID) {
			return new SinglePage(theFile, theFilePosition, theID);
		}

		@Override
		public int getReservedPageSize() {
			// The managing code subtracts this from the page size to know how much room a page
			// leaves for data.
			return HEADER_SIZE;
		}
	}

	private static class Writer extends AbstractByteWriter implements PageByteWriter {

		private final byte[] bytes;

		/**
		 * The end of usable data, counted from after the header; limit can lower it, and reset
		 * restores the full page.
		 */
		private int maxPosition;

		private int position;

		private boolean overflowed;

		private SinglePage page;

		public Writer(final SinglePage thePage) {
			page = thePage;
			bytes = new byte[page.mPagedFile.getPageSize()];
			maxPosition = bytes.length - HEADER_SIZE;
			position = 0;
			overflowed = false;
		}

		@Override
		public boolean isOverflowed() {
			return overflowed;
		}

		/**
		 * Returns the buffer index for a write of delta bytes, or -1 once the write does not fit.
		 * Overflow stays set and the position is rolled back. For example, with a 16-byte page
		 * (maxPosition 12) and position 10, writeInt makes position 14, which exceeds 12, so
		 * position returns to 10 and -1 is returned.
		 */
		private int offset(final int delta) {
			int offset = HEADER_SIZE + position;
			position += delta;
			overflowed = overflowed || position > maxPosition;

			if (overflowed) {
				position -= delta;
				offset = -1;
			}

			return offset;
		}

		@Override
		public void writeByte(final byte theValue) {
			int offset = offset(1);
			if (offset != -1) {
				bytes[offset] = theValue;
			}
		}

		@Override
		public void writeShort(final short theShort) throws IOException {
			int offset = offset(Short.BYTES);
			if (offset != -1) {
				Serializers.SHORT.serialize(theShort, bytes, offset);
			}
		}

		@Override
		public void writeInt(final int theValue) throws IOException {
			int offset = offset(Integer.BYTES);
			if (offset != -1) {
				Serializers.INT.serialize(theValue, bytes, offset);
			}
		}

		@Override
		public void writeLong(final long theValue) throws IOException {
			int offset = offset(Long.BYTES);
			if (offset != -1) {
				Serializers.LONG.serialize(theValue, bytes, offset);
			}
		}

		@Override
		public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
			int offset = offset(theLength);
			if (offset != -1) {
				System.arraycopy(theData, theOffset, bytes, offset, theLength);
			}
		}

		@Override
		public void limit(final int thePageLimit) {
			// The limit includes the header, so a limit of 100 allows 96 data bytes; it may not
			// fall below data already written.
			Preconditions.checkArgument(position <= thePageLimit - HEADER_SIZE, "The limit cannot be less than the current position");

			maxPosition = thePageLimit - HEADER_SIZE;
		}

		@Override
		public long length() throws IOException {
			// This is the page's capacity, not the number of bytes written so far.
			return page.getMaxSize();
		}

		@Override
		public void setPosition(final long thePosition) throws IOException {
			// Only the position moves; the overflow flag is cleared only by reset.
			position = (int) thePosition;
		}

		@Override
		public long getPosition() {
			return position;
		}

		@Override
		public void flush() throws IOException {
			// write the data size
			Serializers.INT.serialize(position, bytes, 0);

			// overflowing writes were never stored, so only the accepted data is written
			page.mPagedFile.getFile().write(bytes, page.mFilePosition, 0, HEADER_SIZE + position);
		}

		@Override
		public void reset(final Page thePage) throws IllegalArgumentException {
			Preconditions.checkArgument(thePage instanceof SinglePage);
			// The buffer is sized for the first page, so any later page must have the same size.
			Preconditions.checkArgument(thePage.getMaxSize() == bytes.length - HEADER_SIZE);

			this.page = (SinglePage) thePage;
			position = 0;
			overflowed = false;
			maxPosition = bytes.length - HEADER_SIZE;
		}
	}
}

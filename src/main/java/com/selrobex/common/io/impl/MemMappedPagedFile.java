/*
 * Provides a paged disk file whose pages are views of memory-mapped regions. A SegmentedFile over
 * the file's channel maps them in 8 MiB segments, with at most 1 GiB mapped. Each page begins with
 * a 4-byte int counting the data bytes it holds. Readers see only that many bytes after it, while
 * Writer fills the data area from its start and stores the new count on flush. flush and close
 * write the file header before handling the mapping and then the file.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;
import com.selrobex.common.io.disk.DiskFile;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MemMappedPagedFile extends AbstractPagedFile implements PagedFile {

	protected static final int FILE_HEADER_SIZE = 8;
	protected static final int PAGE_HEADER_SIZE = 4;
	
	private final static int MAX_BYTES_MEM_MAPPED = Ints.checkedCast(1024L * 1024 * 1024);
	private final static int MEM_MAP_BUFFER_SIZE = Ints.checkedCast(8L * 1024 * 1024);

	private final DiskFile mFile;
	private final SegmentedFile mSegmentedFile;
	
	public MemMappedPagedFile(final IOFile theFile, PageManager theManager, int theID) throws IOException {
		super(theManager, theID, theFile);
		// The mapping needs the channel of a DiskFile, so any other IOFile fails with
		// IllegalArgumentException; the superclass constructor has already read the header by this
		// point.
		Preconditions.checkArgument(theFile instanceof DiskFile);
		mFile = (DiskFile)theFile;
		
		mSegmentedFile = SegmentedFileBuilder.newBuilder().file(mFile.getChannel()).fileOffset(FILE_HEADER_SIZE).segmentSize(MEM_MAP_BUFFER_SIZE).maxMemory(MAX_BYTES_MEM_MAPPED).build();
	}

	@Override
	protected Page createPage(int thePageNumber) throws IOException {
		final int pageSize = mManager.getPageSize();
		final long pagePosition = getPosition(thePageNumber);
		
		final ByteBuffer aBuffer = mSegmentedFile.getBuffer(pagePosition, pageSize);
		// A new page object is made on every call, so each one reads the current size from the
		// mapped page header.
		return new MMapPage(getManager(), getPageID(thePageNumber), aBuffer);
	}
		
	@Override
	public void flush() throws IOException {
		writePageCount();		
		mSegmentedFile.flush();
		mFile.flush();
	}
	
	@Override
	public void close() throws IOException {
		writePageCount();
		mSegmentedFile.close();			
		mFile.close();
	}
		
	/**
	 * Creates the paged files of a manager of disk files; the page factory is not used.
	 */
	public static class Factory implements PagedFileFactory {
		@Override
		public MemMappedPagedFile create(IOFile theFile, PageManager theManager, Page.Factory thePageFactory, int theID) throws IOException {
			return new MemMappedPagedFile(theFile, theManager, theID);
		}
	}

	public static class MMapPage implements Page {
		
		private final ByteBuffer mBuffer;
		private final long mId;
		private final PageManager mManager;
		private int mSize = 0;
		
		private MMapPage(PageManager theManager, long theId, ByteBuffer theBuffer) {
			mId = theId;
			mBuffer = theBuffer;
			mManager = theManager;
			
			mSize = mBuffer.getInt(0);
		}

		@Override
		public PageByteWriter write() throws IOException {
			return new Writer(this);
		}

		@Override
		public PageByteWriter append() throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * The slice starts at the data area, so its index 0 is the first byte after the size int.
		 * A read view ends after mSize bytes, and a write view spans the rest of the page.
		 * Example: with 100 bytes stored, the read view covers page bytes 4 to 103.
		 */
		private ByteBuffer buffer(boolean theRead) {
			final ByteBuffer aBuffer = mBuffer.duplicate();
			aBuffer.position(PAGE_HEADER_SIZE);
			aBuffer.limit(theRead ? PAGE_HEADER_SIZE + mSize : aBuffer.limit());
			return aBuffer.slice();						
		}
		
		@Override
		public ByteReader read() throws IOException {
			return new ByteBufferByteReader(buffer(true));
		}

		@Override
		public long getID() {
			return mId;
		}

		@Override
		public PageManager getManager() {
			return mManager;
		}

		@Override
		public int getMaxSize() {
			return mManager.getPageSize() - PAGE_HEADER_SIZE;
		}
	}
	
	private static class Writer extends ByteBufferByteWriter implements PageByteWriter {
				
		private MMapPage mPage;
		
		public Writer(MMapPage thePage) {
			super(thePage.buffer(false));
			mPage = thePage;
			mOverflow = false;
		}

		@Override
		public void limit(int thePageLimit) {
			// The limit counts from the start of the data area, not from the page start.
			mBuffer.limit(thePageLimit);
		}
		
		@Override
		public void flush() throws IOException {
			// Writing began at index 0 of the slice, so the position equals the number of data
			// bytes written. It becomes both the cached size and the int at the page start, which
			// readers of later page objects see.
			mPage.mSize = mBuffer.position();
			mPage.mBuffer.putInt(0, mPage.mSize);
		}

		@Override
		public void reset(Page thePage) throws IllegalArgumentException {
			// The cast means only pages of this class can be handed to reset.
			mPage = (MMapPage)thePage;
			mBuffer = mPage.buffer(false);
			mBuffer.position(0);
			mOverflow = false;
		}
	}
}

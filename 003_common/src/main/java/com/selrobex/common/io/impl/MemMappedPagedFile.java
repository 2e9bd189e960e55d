/*
 * Stores fixed-size pages in a disk file and hands them out as memory-mapped buffers. The file
 * starts with an eight-byte header, a magic int at offset 0 and the page count at offset 4. The
 * constructor either loads that count or, when the magic does not match, writes a fresh header
 * with zero pages. getPage maps a page's bytes through the segmented file and wraps them in an
 * MMapPage, whose own first four bytes hold the length of its content. Flush and close rewrite the
 * header so the current page count reaches the file.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;
import com.selrobex.common.io.disk.DiskFile;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MemMappedPagedFile extends AbstractPagedFile implements PagedFile {

    /**
     * Passed as the segmented file's offset, so mapped segments begin after the magic and
     * page-count ints.
     */
    protected static final int FILE_HEADER_SIZE = 8;

    /**
     * Each page's first int holds how many content bytes follow it.
     */
    protected static final int PAGE_HEADER_SIZE = 4;

    private static final int MAX_BYTES_MEM_MAPPED = Ints.checkedCast(1073741824L);

    private static final int MEM_MAP_BUFFER_SIZE = Ints.checkedCast(8388608L);

    private final DiskFile mFile;

    private final SegmentedFile mSegmentedFile;

    public MemMappedPagedFile(IOFile theFile, PageManager theManager, int theID) throws IOException {
        super(theManager, theID);

        // The segmented file is built on DiskFile's channel, so any other IOFile fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(theFile instanceof DiskFile);

        mFile = (DiskFile) theFile;

        mSegmentedFile = SegmentedFileBuilder.newBuilder()
            .file(mFile.getChannel())
            .fileOffset(FILE_HEADER_SIZE)
            .segmentSize(MEM_MAP_BUFFER_SIZE)
            .maxMemory(MAX_BYTES_MEM_MAPPED)
            .build();

        processHeader();
    }

    private void processHeader() throws IOException {
        int magicNumber = getFile().readInt(0);
        if (magicNumber == 91901190) {
            mNumberOfPages = getFile().readInt(4);
            assert mNumberOfPages >= 0;
            assert mNumberOfPages <= mManager.getMaxNumberPagesPerFile();

            assert mFile.length() > getPosition(mNumberOfPages - 1);
        }
        else { // we haven't initialized the file yet, so do it.
            clear();
        }
    }

    @Override
    public Page getPage(int thePageNumber) throws IOException {
        // Only numbers below mNumberOfPages are mapped; any other number ends in
        // PageNotFoundException.
        if (thePageNumber < mNumberOfPages) {
            int pageSize = mManager.getPageSize();

            long pagePosition = getPosition(thePageNumber);

            ByteBuffer aBuffer = mSegmentedFile.getBuffer(pagePosition, pageSize);

            return new MMapPage(getManager(), getPageID(thePageNumber), aBuffer);
        }

        throw new PageNotFoundException(getPageID(thePageNumber));
    }

    @Override
    public Page newPage() throws IOException {
        return getPage(incrementSize());
    }

    @Override
    public IOFile getFile() {
        return mFile;
    }

    private void writePageCount() throws IOException {
        mFile.writeInt(91901190, 0);
        mFile.writeInt(mNumberOfPages, 4);
    }

    @Override
    public void flush() throws IOException {
        // The header is rewritten before the segments are flushed, so pages added since opening
        // are counted in the file.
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

    @Override
    public void clear() throws IOException {
        // Only the count is reset; page bytes stay in the file but lie beyond the count, so
        // getPage refuses them.
        mNumberOfPages = 0;

        getFile().writeInt(91901190, 0);
        getFile().writeInt(mNumberOfPages, 4);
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


        private ByteBuffer buffer(boolean theRead) {
            // duplicate shares the mapped bytes but has its own position and limit, so one view
            // never moves another or the page's buffer.
            ByteBuffer aBuffer = mBuffer.duplicate();

            aBuffer.position(PAGE_HEADER_SIZE);

            // Reads stop at the stored length; writes may use the whole page after the header.
            // With a page size of 4096 and a stored length of 10, a read view covers bytes 4 to 13
            // and a write view bytes 4 to 4095.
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
            mBuffer.limit(thePageLimit);
        }

        @Override
        public void flush() throws IOException {
            // The write position within the slice is the content length. It goes both into this
            // page object and into the header int at offset 0, which later MMapPage instances read
            // when they are built.
            mPage.mSize = mBuffer.position();
            mPage.mBuffer.putInt(0, mPage.mSize);
        }

        @Override
        public void reset(Page thePage) throws IllegalArgumentException {
            mPage = (MMapPage) thePage;

            mBuffer = mPage.buffer(false);

            mBuffer.position(0);

            mOverflow = false;
        }
    }
}

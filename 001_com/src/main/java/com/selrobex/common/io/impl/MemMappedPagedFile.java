/*
 * Presents a disk file as fixed-size pages whose bytes live in memory-mapped buffers. The file
 * starts with an 8-byte header, which the segmented file skips through its file offset. Pages are
 * mapped in 8 MiB segments, with at most 1 GiB mapped at a time. Each page begins with a 4-byte
 * int holding how many payload bytes are in use: MMapPage reads it when the page is created,
 * readers see only that many bytes, and Writer stores the new count on flush. Both flush and close
 * call the inherited writePageCount first, then the mapped segments, then the disk file.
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
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MemMappedPagedFile extends AbstractPagedFile implements PagedFile {

    /**
     * Bytes at the start of the file that no page occupies; passed as the segmented file's offset.
     */
    protected static final int FILE_HEADER_SIZE = Longs.BYTES;

    /**
     * Each page's first 4 bytes hold its used payload length, so a page carries page size minus 4
     * bytes of data.
     */
    protected static final int PAGE_HEADER_SIZE = Ints.BYTES;

    // 1 GiB
    private static final int MAX_BYTES_MEM_MAPPED = Ints.checkedCast(1073741824L);

    // 8 MiB
    private static final int MEM_MAP_BUFFER_SIZE = Ints.checkedCast(8388608L);

    private final DiskFile mFile;

    private final SegmentedFile mSegmentedFile;

    public MemMappedPagedFile(IOFile theFile, PageManager theManager, int theID) throws IOException {
        super(theManager, theID, theFile);
        // The mapping needs the disk file's channel, so any other IOFile is refused with an
        // IllegalArgumentException.
        Preconditions.checkArgument(theFile instanceof DiskFile);
        mFile = (DiskFile) theFile;
        mSegmentedFile = SegmentedFileBuilder.newBuilder()
                                             .file(mFile.getChannel())
                                             .fileOffset(FILE_HEADER_SIZE)
                                             .segmentSize(MEM_MAP_BUFFER_SIZE)
                                             .maxMemory(MAX_BYTES_MEM_MAPPED)
                                             .build();
    }

    @Override
    protected Page createPage(int thePageNumber) throws IOException {
        int pageSize = mManager.getPageSize();
        long pagePosition = getPosition(thePageNumber);
        // The returned buffer is the page's window into the mapping, and the page reads and writes
        // through it directly.
        ByteBuffer aBuffer = mSegmentedFile.getBuffer(pagePosition, pageSize);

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

    public static class MMapPage implements Page {

        private final ByteBuffer mBuffer;

        private final long mId;

        private final PageManager mManager;

        private int mSize = 0;

        private MMapPage(PageManager theManager, long theId, ByteBuffer theBuffer) {
            mId = theId;
            mBuffer = theBuffer;
            mManager = theManager;
            // Absolute getInt at index 0 reads the stored length without moving the shared
            // buffer's position.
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
         * Works on a duplicate so the shared buffer's position and limit stay untouched; the slice
         * starts after the header, so index 0 is the first payload byte. With mSize 100, a read
         * view covers page bytes 4 to 103, while a write view runs to the mapped buffer's limit.
         */
        private ByteBuffer buffer(boolean theRead) {
            ByteBuffer aBuffer = mBuffer.duplicate();
            aBuffer.position(PAGE_HEADER_SIZE);
            aBuffer.limit(theRead ? (PAGE_HEADER_SIZE + mSize) : aBuffer.limit());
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
            // Each writer starts at payload offset 0, so writing replaces the page's contents
            // rather than adding to them.
            super(thePage.buffer(false));
            mPage = thePage;
            mOverflow = false;
        }

        @Override
        public void limit(int thePageLimit) {
            // The limit is relative to the payload slice, not to the page, because the slice
            // begins after the header.
            mBuffer.limit(thePageLimit);
        }

        @Override
        public void flush() throws IOException {
            // The slice's position is the number of bytes written. Writing 10 bytes and then
            // flushing stores 10 in the header, and read() then returns those 10 bytes; before
            // flush, readers still see the old length.
            mPage.mSize = mBuffer.position();
            mPage.mBuffer.putInt(0, mPage.mSize);
        }
    }
}

/*
 * Stores a value of any length across a chain of fixed-size pages. Each page starts with a magic
 * int. A linked page then holds the next page's ID at offset 4, its chunk length at 12 and data
 * from 16, while an unlinked page, the tail of a chain, holds its length at 4 and data from 8. The
 * writer collects all bytes in memory and on flush spreads them over the chain, reusing existing
 * linked pages, asking the manager for new ones and freeing any left over. read follows the links
 * and joins the chunks into one array.
 */
package com.selrobex.common.io.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;

import java.io.IOException;

public final class MultiPage extends AbstractPage {

    /**
     * Room for the magic, the next-page ID and the chunk length of a linked page; also reported by
     * the factory as the reserved size.
     */
    private static final int HEADER_SIZE = 16;

    private static final int NOT_LINKED = 0x57A4D06C;

    private static final int LINKED = NOT_LINKED + 0x1;

    private static final int AFTER_MAGIC = 4;

    private static final int AFTER_PAGEID = 12;

    public MultiPage(PagedFile theFile, long theFilePosition, long theID) {
        super(theFile, theFilePosition, theID);
    }

    @Override
    public int getMaxSize() {
        // Same capacity for linked and tail pages, so a tail page never fills its last eight
        // bytes.
        return mPagedFile.getPageSize() - HEADER_SIZE;
    }

    @Override
    public ByteReader read() throws IOException {
        int magicNumber = mPagedFile.getFile().readInt(mFilePosition);

        if (magicNumber == LINKED) {
            long id = mPagedFile.getFile().readLong(mFilePosition + AFTER_MAGIC);
            Page next = getManager().getPage(id);

            // ask that page for its size and add it to this size
            int currSize = getPagedFile().getFile().readInt(mFilePosition + AFTER_PAGEID);
            // The total is summed before copying, so one array of exact size holds the whole
            // chain.
            int nextSize = figureOutReadSize((AbstractPage) next);

            byte[] array = new byte[currSize + nextSize];

            getPagedFile().getFile().read(array, 0, currSize, mFilePosition + AFTER_PAGEID + Integer.BYTES);
            fill(array, currSize, (AbstractPage) next);
            return new MemoryByteReader(array);
        }
        else if (magicNumber == NOT_LINKED) {
            return readData(mFilePosition + AFTER_MAGIC);
        }

        // Any magic other than the two markers reads as empty, without error.
        return ByteReaders.empty();
    }

    /**
     * Copies each chunk at the running offset and recurses along the links. Any non-linked page is
     * taken as the tail, unlike read, which returns empty for an unknown magic.
     */
    private static void fill(byte[] theArray, int offset, AbstractPage thePage) throws IOException {
        int magicNumber = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition);
        if (magicNumber == LINKED) {
            long id = thePage.getPagedFile().getFile().readLong(thePage.mFilePosition + AFTER_MAGIC);
            int currSize = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + AFTER_PAGEID);

            thePage.getPagedFile().getFile().read(theArray, offset, currSize, thePage.mFilePosition + AFTER_PAGEID + Integer.BYTES);
            fill(theArray, currSize + offset, (AbstractPage) thePage.getManager().getPage(id));
        }
        else {
            int currSize = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + AFTER_MAGIC);

            thePage.getPagedFile().getFile().read(theArray, offset, currSize, thePage.mFilePosition + AFTER_MAGIC + Integer.BYTES);
        }
    }

    /**
     * For a head page of 4080 bytes followed by pages of 4080 and 1840, called on the second page
     * it returns 5920, and read allocates 10000.
     */
    private static int figureOutReadSize(AbstractPage thePage) throws IOException {
        int magicNumber = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition);
        if (magicNumber == LINKED) {
            long id = thePage.getPagedFile().getFile().readLong(thePage.mFilePosition + AFTER_MAGIC);
            int currSize = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + AFTER_PAGEID);
            int nextSize = figureOutReadSize((AbstractPage) thePage.getManager().getPage(id));

            return currSize + nextSize;
        }
        return thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + AFTER_MAGIC);
    }

    @Override
    public PageByteWriter write() {
        return new Writer(this);
    }

    private static class Writer extends MemoryByteWriter implements PageByteWriter {
        private MultiPage mPage;

        public Writer(MultiPage thePage) {
            mPage = thePage;
        }

        @Override
        public void limit(int thePageLimit) {
            // Set no limit, it's a multipage.
        }

        @Override
        public void reset(Page thePage) throws IllegalArgumentException {
            mPage = (MultiPage) thePage;
        }

        @Override
        public void flush() throws IOException {
            byte[] aData = bytes;
            int offset = 0;
            int length = position;

            int nBytesWanted = Math.min(length, aData.length - offset);
            boolean newPage = false;

            // make enough pages to handle the data
            MultiPage thisPage = mPage;
            // Every page but the last gets exactly getMaxSize bytes. With a 4096-byte page (4080
            // max) and 10000 bytes, two pages take 4080 each and the tail gets 1840.
            while (nBytesWanted > thisPage.getMaxSize()) {
                PagedFile aPagedFile = thisPage.getPagedFile();
                long aFilePosition = thisPage.mFilePosition;

                MultiPage nextPage;
                int magicNumber = aPagedFile.getFile().readInt(aFilePosition);
                // After the first new page, links are no longer read, so the rest of the chain is
                // made of fresh pages.
                if (!newPage && magicNumber == LINKED) {
                    // has linked pages! Now that is some exciting news. Go fetch them.

                    long id = aPagedFile.getFile().readLong(aFilePosition + AFTER_MAGIC);

                    nextPage = (MultiPage) thisPage.getManager().getPage(id);
                }
                else {
                    // a new page is the next step in the chain reaction
                    nextPage = (MultiPage) thisPage.getManager().newPage();
                    newPage = true;
                }

                // The link is written before the chunk; writeData then puts the length at offset
                // 12 and the data at 16.
                aPagedFile.getFile().writeInt(LINKED, aFilePosition);
                aPagedFile.getFile().writeLong(nextPage.getID(), aFilePosition + AFTER_MAGIC);

                // subtract the object size and record the offset for the next iteration
                int nBytesToWrite = thisPage.getMaxSize();
                thisPage.writeData(aData, aFilePosition + AFTER_PAGEID, offset, nBytesToWrite);

                thisPage = nextPage;
                offset += nBytesToWrite;
                nBytesWanted -= nBytesToWrite;
            }

            // When the chain was only reused, the current page may still link to pages from a
            // longer earlier value, and those are freed here. This must run before the tail header
            // below overwrites the LINKED magic that freeLinkedPages follows.
            if (!newPage) {
                // there were already linked pages

                // so we're going to free them. Since we're at the right position, just do it
                thisPage.freeLinkedPages();
            }

            // set the last page value
            // and write it in, but only if we had no pages or it is a valid write
            if (nBytesWanted > 0 || length == 0) {
                // After the loop the remainder is between 1 and getMaxSize for non-empty data; an
                // empty write still stores a tail with length zero.
                long aFilePosition = thisPage.mFilePosition;

                thisPage.getPagedFile().getFile().writeInt(NOT_LINKED, aFilePosition);

                thisPage.writeData(aData, aFilePosition + AFTER_MAGIC, offset, nBytesWanted);
            }
        }
    }

    private void freeLinkedPages() throws IOException {
        // IDs are gathered during the walk and freed afterward, so every link is read before the
        // manager takes any page back.
        LongArrayList aLinkedPages = new LongArrayList();

        MultiPage thisPage = this;

        PageManager aManager = getManager();
        while (thisPage != null) {
            IOFile aFile = thisPage.getPagedFile().getFile();
            long aFilePosition = thisPage.mFilePosition;

            int magicNumber = aFile.readInt(aFilePosition);
            if (magicNumber == LINKED) {
                long id = aFile.readLong(aFilePosition + AFTER_MAGIC);

                aLinkedPages.add(id);

                // A freed page keeps no link, or a writer that reuses it would take the old chain.
                if (thisPage != this) {
                    aFile.writeInt(NOT_LINKED, aFilePosition);
                    // For an unlinked page offset 4 is the length, so a reused page reads as
                    // empty.
                    aFile.writeInt(0, aFilePosition + AFTER_MAGIC);
                }

                thisPage = (MultiPage) aManager.getPage(id);
            }
            else {
                thisPage = null;
            }
        }

        for(LongCursor aCursor : aLinkedPages) {
            aManager.freePage(aCursor.value);
        }
    }

    protected int readLength(long thePosition) throws IOException {
        return mPagedFile.getFile().readInt(thePosition);
    }


    protected ByteReader readData(long thePosition) throws IOException {
        int length = readLength(thePosition);
        // Rejects a stored length larger than the page can hold before allocating the array.
        if (length > getMaxSize()) {
            throw new IOException("Data is too big for page. " + length + " > " + getMaxSize());
        }

        byte[] data = new byte[length];
        mPagedFile.getFile().read(data, thePosition + Integer.BYTES);

        return new MemoryByteReader(data);
    }

    private boolean writeData(byte[] theData, long thePosition, int offset, int length) throws IOException {
        // The same bound as on reading; the check comes before any write, so nothing is written
        // for an oversized chunk.
        if (length > getMaxSize()) {
            throw new IOException("Data is too big for page. " + length + " > " + getMaxSize());
        }

        // Length first, data right after it; readData and fill expect this order.
        mPagedFile.getFile().writeInt(length, thePosition);
        mPagedFile.getFile().write(theData, thePosition + Integer.BYTES, offset, length);
        return true;
    }


    public static class Factory implements Page.Factory {
        /**
         * @inheritDoc
         */
        @Override
        public MultiPage create(PagedFile theFile, long theFilePosition, long theID) {
            return new MultiPage(theFile, theFilePosition, theID);
        }

        @Override
        public int getReservedPageSize() {
            return HEADER_SIZE;
        }
    }
}

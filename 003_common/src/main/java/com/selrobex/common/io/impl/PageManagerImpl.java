package com.selrobex.common.io.impl;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.FlushableByteWriter;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A paged backed utility to store and retrieve pages which can be backed by a single file or multiple files.
 * </p>
 * <p/>
 * <p>
 * This class provides the ability to create and retrieve pages and/or remove pages from the system
 * to reclaim that space.  It supports working with either a single file, or multiple files so that
 * each one does not grow too large.
 * </p>
 * <p/>
 * <p>
 * Internally, this class keeps the set of pages which are available to be used and the list of
 * files holding the pages.  As pages are freed, they are added to the set of available pages
 * in memory.  When needed for use, the pages are in turn fetched from the set of available pages.
 * Once the available pages are consumed completely and more pages are needed, new pages are created
 * by *appending* a page to the end of the last file.  If the last file is full, a new file is created
 * and the new page is stored there.
 * </p>
 * <p/>
 * <p>
 * In order to not lose the set of "available" pages between usages, upon flush or close operations,
 * the system writes out the free pages to disk to be read in should the system be started
 * again.  They are written out as a linked list of pages.  Each page can contain multiple IDs
 * for "free" pages.  If more than a single page is required to store the free pages,
 * further pages are used to store the rest of them.  Each such page starts with the BEGIN marker
 * (a value of Integer.MIN_VALUE), followed by VLongs which hold the IDs of the free pages, and ends
 * with a VLong link to the previously written page (stored as {@code -ID - 2}) or END (a value of -1)
 * if there is no previous page.
 * </p>
 * <p/>
 * <p>
 * The list is read back starting from the last page of the store, so the last written page of the
 * list is placed there.
 * </p>
 * <p/>
 * <p>
 * Access to the set of free pages is guarded by a lock.
 * </p>
 */
final class PageManagerImpl implements PageManager {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PageManagerImpl.class);

	/**
	 * Magic marker for "BEGIN"
	 */
	private static final long BEGIN_VALUE = Integer.MIN_VALUE;

	/**
	 * The minimum page size in bytes
	 */
	private static final int RESERVED_SIZE = 16;

	/**
	 * The page size
	 */
	private final int mPageSize;

	/**
	 * The max file size
	 */
	private final long mMaxFilesize;

	/**
	 * The max number of pages per file
	 */
	private final int mMaxNumberPagesPerFile;

	/**
	 * The factory for creating pages
	 */
	private final Page.Factory mPageFactory;

	/**
	 * Creator for lazily creating files
	 */
	private final SerialFileCreator mFileCreator;

	/**
	 * The list of current files
	 */
	private final List<PagedFile> mFiles;

	/**
	 * the IDs of all free pages in the system
	 */
	private final LongOpenHashSet mFreePages;

	/**
	 * lock for free pages
	 */
	private final ReentrantLock mFreePagesLock;

	/**
	 * The factory for creating paged files
	 */
	private final PagedFileFactory mPagedFileFactory;

	/**
	 * Whether or not the system is closed
	 */
	private boolean mClosed;

	/**
	 * Separator to use as the ID for the end of free pages list
	 */
	private static final long END_VALUE = -1L; // It's important to be under 0

	PageManagerImpl(final Directory theDirectory, final String theFilename, final PagedFileFactory thePFFactory, final Page.Factory thePageFactory,
	                final long theMaxFilesize, final int thePageSize) throws IOException {
		this(theDirectory, theFilename, thePFFactory, thePageFactory , theMaxFilesize, thePageSize, false);
	}

	PageManagerImpl(final Directory theDirectory, final String theFilename, final PagedFileFactory thePFFactory, final Page.Factory thePageFactory,
	                final long theMaxFilesize, final int thePageSize, final boolean clear) throws IOException {
		// The free-page list needs room on a page for its BEGIN marker, at least one ID and the
		// link, so pages smaller than 16 bytes are refused.
		Preconditions.checkArgument(thePageSize >= RESERVED_SIZE, "Page size too small: " + thePageSize);

		mPageSize = thePageSize;
		// The per-file page count below leaves room for the 8-byte header; e.g. a max file size of
		// 1,048,584 with 4,096-byte pages gives (1,048,584 - 8) / 4,096 = 256 pages per file.
		mMaxFilesize = theMaxFilesize;
		// 8 bytes of file header: magic number and page count
		mMaxNumberPagesPerFile = (int) ((mMaxFilesize - 8L) / mPageSize);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Page manager: %s/%s Page size: %,d Max file size: %,d Max pages per file: %,d ", theDirectory, theFilename, mPageSize, mMaxFilesize, mMaxNumberPagesPerFile));
		}

		mPagedFileFactory = thePFFactory;
		mPageFactory = thePageFactory;
		mFileCreator = new SerialFileCreator(theDirectory, theFilename, clear ? SerialFileCreator.DirectoryMode.CLEAR : SerialFileCreator.DirectoryMode.KEEP_FIRSTS_ORDERED, IOFile.Mode.READ_WRITE, mMaxFilesize);
		// Files must be loaded before readFreePages, which starts from the last page of the last
		// file.
		mFiles = getPagedFiles();
		mClosed = false;

		// The free set and its lock must exist before readFreePages fills them.
		mFreePages = new LongOpenHashSet();
		mFreePagesLock = new ReentrantLock();

		readFreePages();
	}

	/**
	 * Write out the list of all free pages in the system.  Free pages are reused to hold the list, and
	 * pages are created when necessary; the last part of the list is written to the last page of the store.
	 *
	 * @throws IOException if there is an error writing to disk
	 */
	private void writeFreePages() throws IOException {
		mFreePagesLock.lock();
		try {
			// With no free pages nothing is written, so the last page keeps whatever it already
			// holds.
			if (mFreePages.isEmpty()) {
				return;
			}

			LOGGER.debug("Write {} free pages {}", mFreePages.size(), mFreePages);

			// The first page written ends with END. Each later page links back to the one before
			// it.
			long aPrevPageID = END_VALUE;

			// To keep track of the pages which are used to store the list of free pages
			LongOpenHashSet aNewFreePages = new LongOpenHashSet();

			// Current free pages - to be reused for storing the list
			Iterator<LongCursor> aAvailPages = mFreePages.iterator();

			// Maximum amount of data this page can store, leaving room for the link to the previous page
			int aMaxPosition = getPageSize() - mPageFactory.getReservedPageSize() - 10;

			// Create a temporary buffer to store the ID of at most an entire page
			MemoryByteWriter aBuffer = new MemoryByteWriter(aMaxPosition + 8);

			// Every page of the list starts with BEGIN. The buffer is 8 bytes larger than
			// aMaxPosition, so one ID can be written past the limit before it is rewound.
			aBuffer.writeVLong(BEGIN_VALUE);

			// The list pages are taken from this same set through aAvailPages, so the pages
			// holding the list are listed as free themselves. The set is only changed after the
			// loop.
			for (Iterator<LongCursor> i = mFreePages.iterator(); i.hasNext(); ) {
				long aLastPosition = aBuffer.getPosition();
				LongCursor cursor = i.next();

				aBuffer.writeVLong(cursor.value);
				// When an ID crosses the limit, the page is written without it and the ID becomes
				// the first entry of the next page.
				if (aBuffer.getPosition() >= aMaxPosition) {
					// write back to the last position
					aBuffer.setPosition(aLastPosition);

					// Free pages are reused in iteration order. New pages are appended only when
					// none are left.
					Page aPage = aAvailPages.hasNext() ? getPageInternal(aAvailPages.next().value) : createPage();

					writeBuffer(aBuffer, aPage, aPrevPageID, aNewFreePages);
					// The link is stored as -ID - 2, so page 0 becomes -2 and page 5 becomes -7.
					// This keeps links apart from END (-1) and from real IDs (>= 0).
					aPrevPageID = -aPage.getID() - 2L;

					// write it after flushing the previous buffer
					aBuffer.writeVLong(cursor.value);
				}
			}

			// The final chunk goes to the last page of the store, where readFreePages starts
			// reading.
			if (aBuffer.getPosition() > 0) {
				Page aPage = createLastPage(aNewFreePages);

				writeBuffer(aBuffer, aPage, aPrevPageID, aNewFreePages);
			}

			// The pages holding the list remain free
			mFreePages.addAll(aNewFreePages);
		}
		finally {
			mFreePagesLock.unlock();
		}
	}

	/**
	 * Write the contents of {@code theBuffer} followed by the link to the previous page into {@code thePage}
	 *
	 * @param theBuffer containing the current data
	 * @param thePage the current page
	 * @param thePrevPageID pointer to the previous page
	 * @param theNewFreePages the list of free pages which have been reused
	 * @throws IOException if there is an I/O error
	 */
	private void writeBuffer(final MemoryByteWriter theBuffer,
	                         final Page thePage,
	                         final long thePrevPageID,
	                         final LongOpenHashSet theNewFreePages) throws IOException {
		LOGGER.debug("Write buffer to page {} with link {}", thePage.getID(), -thePrevPageID - 2L);
		// write pointer to the previous page
		theBuffer.writeVLong(thePrevPageID);

		// write buffer to this page
		FlushableByteWriter aPageWriter = thePage.write();
		// The page receives BEGIN, the IDs and the link, in that order.
		aPageWriter.write(theBuffer.toArray());
		aPageWriter.flush();

		// record added free page
		theNewFreePages.add(thePage.getID());

		// Reset buffer
		theBuffer.setPosition(0);
		// The buffer restarts with BEGIN so the next chunk carries its own marker.
		theBuffer.writeVLong(BEGIN_VALUE);
	}

	/**
	 * Return the last page in the system if it is free and holds no other part of the list, otherwise
	 * create a new page.
	 *
	 * @param theListPages the pages already holding parts of the free pages list
	 * @return the page to hold the last part of the free pages list
	 * @throws IOException if there is an error creating the page
	 */
	private Page createLastPage(final LongOpenHashSet theListPages) throws IOException {
		// The last page is reused only if it is free and not yet written, so neither a data page
		// nor an earlier part of the list is overwritten. Otherwise a new page is appended and
		// becomes the last page.
		try {
			Page aPage = getLastPage();
			if (mFreePages.contains(aPage.getID()) && !theListPages.contains(aPage.getID())) {
				return aPage;
			}
		}
		catch (Exception e) {
			// nothing found
			LOGGER.debug("Last page does not exist", e);
		}

		return createPage();
	}

	/**
	 * A method used by the constructor to read in the free pages from the last page
	 *
	 * @throws IOException if there is an error reading from the page
	 */
	private void readFreePages() throws IOException {
		ByteReader aReader = null;

		try {
			// On an empty store this throws and is caught below, leaving the free set empty.
			Page aLastPage = getLastPage();

			aReader = aLastPage.read();
			// A last page that does not start with BEGIN holds ordinary data.
			if (aReader.readVLong() != BEGIN_VALUE) {
				// Last page does not have any free pages - stop execution
				return;
			}
			// A page holding the list is itself free.
			mFreePages.add(aLastPage.getID());
			LOGGER.debug("Read free pages from {}", aLastPage.getID());
		}
		catch (Exception e) {
			// nothing found
			LOGGER.trace("Last page does not contain free page IDs", e);
			// Any failure while reading the last page is treated as there being no saved free
			// list.
			return;
		}

		while (aReader != null) {
			long aFreePage;
			// IDs are read until the first negative value, which is either END or a link.
			for (aFreePage = aReader.readVLong(); aFreePage >= 0; aFreePage = aReader.readVLong()) {
				mFreePages.add(aFreePage);
			}

			if (aFreePage != END_VALUE) {
				// This is a link to next step
				long aNextPage = -aFreePage - 2;
				LOGGER.debug("Read free pages from {}", aNextPage);

				// This follows the link: -7 leads to page 5.
				aReader = getPageInternal(aNextPage).read();

				if (aReader.readVLong() != BEGIN_VALUE) {
					throw new IOException("Page manager encountered corrupted data");
				}

				mFreePages.add(aNextPage);
			}
			else {
				// No more pages to be visited
				aReader = null;
			}
		}

		LOGGER.debug("Read {} free pages {}", mFreePages.size(), mFreePages);
	}

	/**
	 * Returns the number of free pages that are currently stored in memory.
	 *
	 * @return the number of available ids that are currently stored in memory.
	 */
	public int getFreePageCount() {
		return mFreePages.size();
	}

	/**
	 * Returns the max number of pages that can be stored per file
	 *
	 * @return the max number of pages that can be stored per file
	 */
	public int getMaxNumberPagesPerFile() {
		return mMaxNumberPagesPerFile;
	}

	/**
	 * Load the Page with the given ID.
	 *
	 * @param theID the ID of the page to load
	 * @return The page that is loaded
	 * @throws PageNotFoundException if the page is free or has never been created
	 * @throws IOException if there is an error reading the page
	 */
	public Page getPage(final long theID) throws IOException {
		boolean isFree = false;
		mFreePagesLock.lock();
		try {
			isFree = mFreePages.contains(theID);
		}
		finally {
			mFreePagesLock.unlock();
		}

		// Free pages are reported as not found rather than handed out.
		if (isFree) {
			// XXX: Treat it as a page not found or throw new custom exception
			throw new PageNotFoundException(theID);
		}

		return getPageInternal(theID);
	}

	/**
	 * Get the page that is associated with the given page but do not check whether it is marked as free.
	 *
	 * @param thePageID ID of the page
	 * @return the page for that ID
	 * @throws IOException if there is an I/O error
	 */
	private Page getPageInternal(final long thePageID) throws IOException {
		// Page IDs are global: ID = fileID * pages per file + page within file. With 256 pages per
		// file, ID 600 is page 88 of file 2.
		int aFileID = (int) (thePageID / mMaxNumberPagesPerFile);
		// IDs beyond the loaded files are not found. IDs past a file's page count are rejected by
		// the file itself.
		if (aFileID >= mFiles.size()) {
			throw new PageNotFoundException(thePageID);
		}

		int aFilePageID = (int) (thePageID - aFileID * mMaxNumberPagesPerFile);
		return mFiles.get(aFileID).getPage(aFilePageID);
	}

	/**
	 * Load the Page with the given ID.  If the page is unavailable and <code>create</code> is true, new
	 * pages are taken until one with that specific ID is obtained.
	 *
	 * @param theID the ID of the page to load
	 * @param create should the page be created if it does not exist
	 * @return The page that is loaded
	 * @throws IOException if there is an error reading the page or the page with that ID could not be created
	 */
	public Page getPage(final long theID, final boolean create) throws IOException {
		if (create) {
			Page aPage;
			try {
				aPage = getPage(theID);
			}
			catch (PageNotFoundException e) {
				// New pages are taken until the ID reaches theID. Free pages come back in no
				// order, so the ID may overshoot. Pages passed on the way are freed again.
				List<Long> aPassed = Lists.newArrayList();
				do {
					aPage = newPage();
					if (aPage.getID() != theID) {
						aPassed.add(aPage.getID());
					}
				}
				while (aPage.getID() < theID);
				for (long aPassedID : aPassed) {
					freePage(aPassedID);
				}
			}

			// This rejects an overshoot, for example when a free page with a higher ID was handed
			// out.
			if (aPage.getID() != theID) {
				throw new IOException("Unable to create page " + theID);
			}

			return aPage;
		}
		else {
			return getPage(theID);
		}
	}

	/**
	 * Return the size of a page used by this page manager.  Page size is defined in terms of the
	 * size in <em>bytes</em> of a page.
	 *
	 * @return page size in bytes
	 */
	public int getPageSize() {
		return mPageSize;
	}

	/**
	 * Free an individual page by ID.
	 *
	 * @param thePageID the ID of the page to free
	 */
	public void freePage(final long thePageID) {
		mFreePagesLock.lock();
		try {
			mFreePages.add(thePageID);
		}
		finally {
			mFreePagesLock.unlock();
		}
	}

	/**
	 * Return the next/new available page which can be utilized for data storage.  This method will
	 * first attempt to return a page that is known to be freed, and only create a new page if there
	 * are no known free pages.  The values returned by this method are unordered.
	 *
	 * @return Page the next page available
	 * @throws IOException if there is an error reading
	 */
	public Page newPage() throws IOException {
		mFreePagesLock.lock();
		try {
			if (!mFreePages.isEmpty()) {
				// get the first page
				long aPageID = mFreePages.iterator().next().value;
				// remove it from the free pages list
				mFreePages.remove(aPageID);

				// The ID was already removed from the set, so the free check in getPage passes.
				// The lock is reentrant, so taking it again here is allowed.
				return getPage(aPageID);
			}
		}
		finally {
			mFreePagesLock.unlock();
		}
		// Pages are appended outside the free-pages lock. createPage is synchronized on this
		// manager instead.
		return createPage();
	}

	/**
	 * Create a page in our file management system.
	 *
	 * @return the page for the file
	 * @throws IOException if there is an IO or resource exception when trying to create a page.
	 */
	private synchronized Page createPage() throws IOException {
		return freeFile().newPage();
	}

	/**
	 * Retrieve the last page in our store
	 *
	 * @return Page the most recently created page in our store
	 * @throws IOException if there is an error trying to load the page
	 */
	private Page getLastPage() throws IOException {
		// With no files, mFiles.get(-1) throws. Callers catch this.
		PagedFile aLastFile = mFiles.get(mFiles.size() - 1);
		return aLastFile.getPage(aLastFile.getNumberOfPages() - 1);
	}

	/**
	 * Flush all pages and data structures to disk.
	 *
	 * @throws IOException if there is an error
	 */
	public void flush() throws IOException {
		// After close, flush does nothing.
		if (mClosed) {
			return;
		}

		// write free pages first
		writeFreePages();

		// If there is an error "record" it but keep flushing the rest of the files
		IOException aException = null;
		// Every file is flushed even if one fails. Only the last error is rethrown. The lock keeps
		// createPage from adding a file meanwhile.
		synchronized (this) {
			for (PagedFile aFile : mFiles) {
				try {
					aFile.flush();
				}
				catch (IOException e) {
					aException = e;
				}
			}
		}

		if (aException != null) {
			throw aException;
		}
	}

	/**
	 * Close this page system
	 */
	public void close() throws IOException {
		if (mClosed) {
			return;
		}

		// The flag is set first so that a repeated close returns at once.
		mClosed = true;

		// First write out the free pages
		try {
			writeFreePages();
		}
		finally {
			// close all files, also when writing the free pages or closing another file failed; only
			// the last IOException of a close is rethrown
			IOException aException = null;
			for (PagedFile file : mFiles) {
				// The free list is written before the files are closed, because it writes into their
				// pages.
				try {
					file.close();
				}
				catch (IOException e) {
					aException = e;
				}
			}
			if (aException != null) {
				throw aException;
			}
		}
	}

	/**
	 * Read in for the known fileset the list of all paged files for this system.
	 *
	 * @return List containing all the files for this system
	 * @throws IOException if there is an error dealing with any of the files or headers
	 */
	private List<PagedFile> getPagedFiles() throws IOException {
		List<PagedFile> aPagedFiles = Lists.newArrayList();

		for (IOFile aFile : mFileCreator.getFiles()) {
			// Each file's ID is its index in mFiles, which getPageInternal relies on.
			aPagedFiles.add(mPagedFileFactory.create(aFile, this, mPageFactory, aPagedFiles.size()));
		}

		return aPagedFiles;
	}

	/**
	 * Return the file which should be used to append new pages onto.  This will either
	 * be the last known file in the system, or if full, will lazily create a new file and return that instead.
	 *
	 * @return the PagedFile to use to write the next page
	 * @throws IOException if there is an error creating the file
	 */
	private PagedFile freeFile() throws IOException {
		PagedFile latestFile = mFiles.isEmpty() ? null : mFiles.get(mFiles.size() - 1);
		// A new file is started when there is none or when the last one holds the maximum number
		// of pages.
		if (latestFile == null || latestFile.getNumberOfPages() >= mMaxNumberPagesPerFile) {
			// current file is full - flush it to disk
			// in order to update the header
			if (latestFile != null) {
				// Flushing writes the page count into the full file's header.
				latestFile.flush();
			}

			// The new file's ID equals its index, as in getPagedFiles.
			latestFile = mPagedFileFactory.create(mFileCreator.next(), this, mPageFactory, mFiles.size());
			mFiles.add(latestFile);
		}
		return latestFile;
	}

	/**
	 * Clear all pages
	 */
	@Override
	public void clear() throws IOException {
		// clear all known files
		for (PagedFile file : mFiles) {
			file.clear();
			file.close();
		}

		mFileCreator.reload(SerialFileCreator.DirectoryMode.CLEAR);
		mFiles.clear();

		// The free IDs refer to pages that no longer exist.
		mFreePages.clear();

		assert mFiles.size() == 0;
	}

	@Override
	public long size() {
		// The total includes free pages, since they still occupy space in the files.
		long count = 0L;
		synchronized (this) {
			for (PagedFile file : mFiles) {
				count += file.getNumberOfPages();
			}
		}

		return count;
	}
}

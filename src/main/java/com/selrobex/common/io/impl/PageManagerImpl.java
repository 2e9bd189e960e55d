/*
 * Spreads fixed-size numbered pages over a series of files in one directory, opening a new file
 * when the last one is full. It keeps a queue of freed page IDs that newPage hands out before
 * growing the store. A page ID is split into a file index and a page number by the per-file page
 * limit. The free list survives a restart as a chain of chunks stored in pages. writeFreePages,
 * run by flush and close, puts the head chunk on the store's last page, and readFreePages in the
 * constructor follows the chain from there.
 */
package com.selrobex.common.io.impl;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.FlushableByteWriter;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PageManagerImpl implements PageManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(PageManagerImpl.class);

    /**
     * Marks the first value of every page holding part of the free list; a last page that does not
     * start with it is taken to hold no list.
     */
    private static final long BEGIN_VALUE = -0x80000000L;
    /**
     * Last property always -1, or refer to GAP page id (negative).
     */
    private static final long END_VALUE = -1;
    
    /**
     * Number of reserved bytes on a page to store future control information, currently:
     * BEGIN_VALUE (8) and a position or END_VALUE (8)
     */
    private static final int RESERVED_SIZE = 16;
    
	private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

	private final int mID = ID_GENERATOR.getAndIncrement();

	private final int mPageSize;
	/**
	 * Maximum file size in bytes
	 */
	private final long mMaxFilesize;
	/**
	 * Maximum number pages per file
	 */
	private final int mMaxNumberPagesPerFile;
	private final Page.Factory mPageFactory;
	
	private final SerialFileCreator mFileCreator;

	private final List<PagedFile> mFiles;
	
	private volatile PagedFile mLastFile = null;
	
	private FreePageQueue mFreePages;
	
	private final PagedFileFactory mPagedFileFactory;

	// Only turned on when assertions are enabled
	private boolean mHideFreePages = false;
	
	private boolean mClosed;
		
	/**
	 * @param theMaxFilesize Maximum file size in bytes
	 * @throws IOException
	 */
	public PageManagerImpl(final Directory theDirectory, final String theFilename, final PagedFileFactory thePFFactory, final Page.Factory thePageFactory, final long theMaxFilesize, final int thePageSize) throws IOException {
		this(theDirectory, theFilename, thePFFactory, thePageFactory, theMaxFilesize, thePageSize, false);
	}
	
	
	public PageManagerImpl(final Directory theDirectory, final String theFilename, final PagedFileFactory thePFFactory, final Page.Factory thePageFactory, final long theMaxFilesize, final int thePageSize, final boolean clear) throws IOException {

		if (thePageSize < RESERVED_SIZE) {
			throw new IllegalArgumentException("Page size too small: " + thePageSize);
		}
		mPageSize = thePageSize;
			
		mMaxFilesize = theMaxFilesize;
		// Example: a maximum of 1,048,584 bytes with 4096-byte pages gives (1,048,584 - 8) / 4096
		// = 256 pages per file.
		mMaxNumberPagesPerFile = (int) ((mMaxFilesize - AbstractPagedFile.HEADER_SIZE) / mPageSize);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Page manager: %s/%s Page size: %,d Max file size: %,d Max pages per file: %,d ", theDirectory, theFilename, mPageSize, mMaxFilesize, mMaxNumberPagesPerFile));
		}
		
		mPagedFileFactory = thePFFactory;
		mPageFactory = thePageFactory;
		
		mFileCreator = new SerialFileCreator(theDirectory, theFilename, clear ? SerialFileCreator.DirectoryMode.CLEAR : SerialFileCreator.DirectoryMode.KEEP_FIRSTS_ORDERED, IOFile.Mode.READ_WRITE, mMaxFilesize);
		mFiles = initPagedFiles();
		
		if (!mFiles.isEmpty()) {
			mLastFile = mFiles.get(mFiles.size()-1);
		}

		mClosed = false;
		
		mFreePages = new FreePageQueue();
		
		// The assignment runs only when assertions are enabled, so otherwise getPage and freePage
		// skip their linear contains scan.
		assert mHideFreePages = true;
		
		readFreePages();
	}

	/**
	 * Chunks are filled from the front of the free list and written tail first. The first chunk
	 * written ends with END_VALUE, and each later one ends with a link -ID - 2 to the page written
	 * before it. Page 0 thus becomes -2 and never collides with END_VALUE. The final chunk always
	 * goes to the store's last page.
	 */
	private synchronized void writeFreePages() throws IOException {
		synchronized (mFreePages) {
			if (mFreePages.isEmpty()) {
				return;
			}
			LOGGER.debug("Write {} free pages {}", mFreePages.size(), mFreePages);				
			
			long aPrevPageID = END_VALUE;
			Set<Long> aNewFreePages = Sets.newHashSet();
			// removeAll swaps in an empty queue, so pages freed meanwhile land there. The taken
			// IDs and any pages created for chunks are queued again at the end, so every page
			// stays free in memory until the next write.
			Queue<Long> aFreePages = mFreePages.removeAll();
			Iterator<Long> aAvailPages = aFreePages.iterator();
			
			// Leaves room below the page's usable size, minus the page factory's reserved bytes,
			// for the link writeBuffer appends.
			final int aMaxPosition = getPageSize() - mPageFactory.getReservedPageSize() - 10;
			
			MemoryByteWriter aBuffer = new MemoryByteWriter(aMaxPosition+8);
			aBuffer.writeVLong(BEGIN_VALUE);
			
			for(Iterator<Long> i = aFreePages.iterator(); i.hasNext();) {
				final long aLastPosition = aBuffer.getPosition();
				final long aPageID = i.next();
				aBuffer.writeVLong(aPageID);
				// An ID that crosses the limit is dropped by rewinding, the full chunk is written,
				// and that ID then opens the next chunk after a fresh BEGIN_VALUE.
				if (aBuffer.getPosition() >= aMaxPosition) {
					
					aBuffer.setPosition(aLastPosition);
					final boolean aReuseFreePage = aAvailPages.hasNext();
					// Chunk pages are taken from the front of the listed IDs, so a reader finds
					// them again. A page is created only when those run out, and it is queued as
					// free afterwards.
					final Page aPage = aReuseFreePage ? getPageInternal(aAvailPages.next()) : createPage();
					if (!aReuseFreePage) {
						aNewFreePages.add(aPage.getID());
					}
										
					// Write chunk
					writeBuffer(aBuffer, aPage, aPrevPageID);
					aPrevPageID = -aPage.getID() - 2;
					aBuffer.writeVLong(aPageID);
				}
			}
			
			Page aLastPage = getLastPage();
			
			// contains scans only IDs not yet used for a chunk, so a last page already holding a
			// chunk is kept. A newly created page then takes the head, and it becomes the last
			// page of the store.
			final boolean aReuseFreePage = Iterators.contains(aAvailPages, aLastPage.getID());
			if (!aReuseFreePage) {
				aLastPage = createPage();
				aNewFreePages.add(aLastPage.getID());
			}
			
			writeBuffer(aBuffer, aLastPage, aPrevPageID);
			mFreePages.addAll(aFreePages);
			mFreePages.addAll(aNewFreePages);
		}		
	}

	/**
	 * Appends the link, copies the chunk onto the page and flushes the page writer, then leaves
	 * the buffer holding only BEGIN_VALUE.
	 */
	private void writeBuffer(final MemoryByteWriter theBuffer, final Page thePage, final long thePrevPageID) throws IOException {
		LOGGER.debug("Write buffer to page {} with link {}", thePage.getID(), -thePrevPageID-2);
		theBuffer.writeVLong(thePrevPageID);
		FlushableByteWriter aPageWriter = thePage.write();
		aPageWriter.write(theBuffer.toArray());
		aPageWriter.flush();
		
		// Reset buffer for next page chunk
		theBuffer.setPosition(0);
		theBuffer.writeVLong(BEGIN_VALUE);			
	}
	
	/**
	 * Non-negative values are free page IDs, END_VALUE ends the chain, and any other negative v
	 * points to page -v - 2. Each chunk page is queued as free too. The LongHashSet drops
	 * duplicate IDs, and the walk stops on a cycle or on a chunk lacking BEGIN_VALUE.
	 */
	private void readFreePages() throws IOException {
		
		LongHashSet aUniquePages = new LongHashSet();
		
		// Try to read free pages from last page
		ByteReader aReader = null;
		try {
			final Page aLastPage = getLastPage();
			aReader = aLastPage.read();
			
			long aFreePage = aReader.readVLong();
			if (aFreePage != BEGIN_VALUE) {
				return;
			}
			
			aUniquePages.add(aLastPage.getID());
			mFreePages.add(aLastPage.getID());
			
			LOGGER.debug("Read free pages from {}", aLastPage.getID());
		} catch(Exception e) {
			LOGGER.trace("Last page does not contain free page IDs", e);
			return;
		}
			
		while (true) {
			
			if (aReader == null) break;
			
			long aFreePage = aReader.readVLong();

			while (aFreePage >= 0) {
				if (aUniquePages.add(aFreePage)) {
					mFreePages.add(aFreePage);
				}
				aFreePage = aReader.readVLong();
			}
			
			if (aFreePage != END_VALUE) {
				
				final long aNextPage = -aFreePage-2;
				LOGGER.debug("Read free pages from {}", aNextPage);
				
				aReader = getPageInternal(aNextPage).read();
				if (aReader.readVLong() != BEGIN_VALUE) {
					LOGGER.warn("Corrupted free page metadata at {}", aNextPage);
					aReader = null;
				}
				
				if (aUniquePages.add(aNextPage)) {
					mFreePages.add(aNextPage);
				}
				else {
					LOGGER.warn("Cycle detected at page {}", aNextPage);
					aReader = null;
				}
			}
			else {
				aReader = null;
			}
		}
		
		LOGGER.debug("Read {} free pages {}", mFreePages.size(), mFreePages);
	}
		
	@Override
	public int getID() {
		return mID;
	}
	
	@Override
	public int getFreePageCount() {
		return mFreePages.size();
	}
	
	@Override
	public int getMaxNumberPagesPerFile() {
		return mMaxNumberPagesPerFile;
	}

	@Override
	public Page getPage(long theID) throws IOException {
		if (mHideFreePages && mFreePages.contains(theID)) {
			throw new PageNotFoundException(theID);
		}
		return getPageInternal(theID);
	}
	
	private Page getPageInternal(long thePageID) throws IOException {
		// Example: with 256 pages per file, ID 600 is page 600 - 512 = 88 of file 600 / 256 = 2.
		// The file itself rejects page numbers beyond its count.
		final int aFileID = (int)(thePageID / mMaxNumberPagesPerFile);
		if (aFileID >= mFiles.size()) {
			throw new PageNotFoundException(thePageID);
		}
		final int aFilePageID = (int)(thePageID - aFileID * mMaxNumberPagesPerFile);				
		return mFiles.get(aFileID).getPage(aFilePageID);
	}
	
	@Override
	public Page getPage(long theID, boolean create) throws IOException {
		if (create) {
			Page page;
			try {
			  page = getPage(theID);
			} catch(PageNotFoundException e) {
				// Allocates pages, free ones first, until one reaches theID. Pages passed on the
				// way are freed again, and an ID above theID ends in an IOException.
				final List<Long> aPassed = Lists.newArrayList();
				do {
					page = newPage();
					if (page.getID() != theID) {
						aPassed.add(page.getID());
					}
				} while (page.getID() < theID);
				for (long aPassedID : aPassed) {
					freePage(aPassedID);
				}
			}
			if (page.getID() != theID) {
				throw new IOException("Unable to create page " + theID);
			}
			return page;
		}
		return getPage(theID);
	}

	@Override
	public int getPageSize() {
		return mPageSize;
	}
	
	@Override
	public void freePage(long thePageID) {
		if (mHideFreePages && mFreePages.contains(thePageID)) {
			throw new IllegalArgumentException("Page already free: " + thePageID);
		}
		// Freed IDs go to the back of the queue, and newPage hands them out first-in first-out.
		mFreePages.add(thePageID);
	}

	@Override
	public Page newPage() throws IOException {
		final Long aPageID = mFreePages.poll();
		if (aPageID != null) {
			return getPageInternal(aPageID);
		}
		return createPage();
	}

	/**
	 * A full file returns null from its newPage, and mLastFile is null before any file exists. In
	 * both cases a new file is opened and asked again.
	 */
	private Page createPage() throws IOException {
		PagedFile aFile = mLastFile;
		while (true) {
			final Page aPage = aFile == null ? null : aFile.newPage();
			if (aPage != null) {
				return aPage;
			}
			
			aFile = createNewFile();
		}
	}

	private PagedFile createNewFile() throws IOException {
		// Re-checking mLastFile under the lock means threads that meet the same full file open
		// only one new file. The full file is flushed first, and the new file's ID is its index in
		// mFiles, as getPageInternal requires.
		synchronized (mFiles) {
			PagedFile aFile = mLastFile;
			
			if (aFile == null || aFile.getNumberOfPages() >= mMaxNumberPagesPerFile) {
				if (aFile != null) {
					aFile.flush();
				}
				
				aFile = mPagedFileFactory.create(mFileCreator.next(), this, mPageFactory, mFiles.size());
				mFiles.add(aFile);
				mLastFile = aFile;
			}
			return aFile;
		}
	}
	
	private Page getLastPage() throws IOException {
		final PagedFile aLastFile = mLastFile;
		return aLastFile.getPage(aLastFile.getNumberOfPages()-1);
	}
	
	@Override
	public void flush() throws IOException {
		if (mClosed) {
			return;
		}
		writeFreePages();
		IOException aException = null;
		// Every file is flushed even after a failure; only the last IOException is rethrown. The
		// lock keeps createNewFile from adding a file meanwhile.
		synchronized (mFiles) {
			for(PagedFile aFile : mFiles) {
				try {
					aFile.flush();
				} catch(IOException e) {
					aException = e;
				}
			}
		}
		if (aException != null) {
			throw aException;
		}	
	}
	
	@Override
	public void close() throws IOException {
		if (mClosed == false) {
			mClosed = true;
			// The free list must be written while the files are still open, since it is stored in
			// their pages. Every file is closed even if that write or another file's close fails;
			// only the last IOException of a close is rethrown.
			try {
				writeFreePages();
			} finally {
				IOException aException = null;
				for(PagedFile file : mFiles) {
					try {
						file.close();
					} catch(IOException e) {
						aException = e;
					}
				}
				if (aException != null) {
					throw aException;
				}
			}
		}
	}
	
	private List<PagedFile> initPagedFiles() throws IOException {
		final IOFile[] aFiles = mFileCreator.getFiles();
		final List<PagedFile> aPagedFiles = Lists.newArrayListWithExpectedSize(aFiles.length);
		
		for (final IOFile aFile : aFiles) {
			aPagedFiles.add(mPagedFileFactory.create(aFile, this, mPageFactory, aPagedFiles.size()));
		}
		return aPagedFiles;
	}

	@Override
	public void clear() throws IOException {
		// Each header is reset to zero pages before its file is closed. With mLastFile null, the
		// next new page opens a file with ID 0.
		synchronized (mFiles) {
			for(PagedFile file : mFiles) {
				file.clear();
				file.close();
			}
			mFileCreator.reload(SerialFileCreator.DirectoryMode.CLEAR);
			mFiles.clear();
			mLastFile = null;
			mFreePages.clear();
			
			assert mFiles.size() == 0;
		}
	}

	@Override
	public long size() {
		long count = 0;
		synchronized (mFiles) {
			for(PagedFile file : mFiles) {
				count += file.getNumberOfPages();
			}
		}
		return count;
	}
	
	@Override
	public boolean repair(long theMaxPage) throws IOException {
		final int aFileID = (int)(theMaxPage / mMaxNumberPagesPerFile);
		if (aFileID != mFiles.size() - 1) {
			throw new IOException("Cannot repair page manager metadata, inconsistent file IDs: " + aFileID + " != " + (mFiles.size() - 1) );
		}
		boolean aRepaired = false;
		for (int i = 0; i < aFileID; i++) {
			aRepaired |= mFiles.get(i).repair(mMaxNumberPagesPerFile - 1);
		}
		final int aMaxFilePage = (int)(theMaxPage - aFileID * mMaxNumberPagesPerFile);
		aRepaired |= mFiles.get(aFileID).repair(aMaxFilePage);
		return aRepaired;
	}
	
	@Override
	public PageManager createTempManager() throws IOException {
		Directory aDirectory = mFileCreator.getDirectory();
		String aTempName = aDirectory.getTempFilename();
		return new PageManagerImpl(aDirectory, aTempName, mPagedFileFactory, mPageFactory, mMaxFilesize, mPageSize, true);
	}
	
	private static class FreePageQueue {
		
		/**
		 * The current queue; mQueueRef points to the same queue, so removeAll can return it after
		 * installing a new one.
		 */
		private volatile ConcurrentLinkedQueue<Long> mQueue = Queues.newConcurrentLinkedQueue();
		
		private ConcurrentLinkedQueue<Long> mQueueRef = mQueue;

		public void clear() {
			mQueue.clear();
		}

		private boolean isEmpty() {
			return mQueue.isEmpty();
		}

		public int size() {
			return mQueue.size();
		}

		private void add(Long thePage) {
			mQueue.add(thePage);
		}

		private boolean contains(Long thePage) {
			return mQueue.contains(thePage);
		}

		private Long poll() {			
			return mQueue.poll();
		}

		private synchronized Queue<Long> removeAll() {
			mQueue = Queues.newConcurrentLinkedQueue();
			ConcurrentLinkedQueue<Long> aResult = mQueueRef;
			mQueueRef = mQueue;
			return aResult;
		}
		
		private void addAll(Collection<Long> thePages) {
			mQueue.addAll(thePages);
		}
	}

}

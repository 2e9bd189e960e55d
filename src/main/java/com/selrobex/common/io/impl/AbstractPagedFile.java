/*
 * Tracks how many pages one file of a page manager holds and maps page numbers to byte offsets and
 * to manager-wide page IDs. Subclasses build the page objects through createPage. An 8-byte header
 * holds a magic number and the page count. The constructor reads that header, or resets the file
 * to zero pages when the magic number is absent. clear, repair, writePageCount and subclass
 * flushes rewrite the header.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractPagedFile implements PagedFile {

	protected static final int MAGIC_NUMBER = 91901190;
	public static final int HEADER_SIZE = 8;
	
	protected static final int MAGIC_NUMBER_POS = 0;
	protected static final int N_PAGES_POS = 4;

	protected final PageManager mManager;
	protected final int mID;
	protected final IOFile mFile;
	
	/**
	 * Can briefly exceed the per-file maximum, because newPage increments before it checks;
	 * getNumberOfPages clamps what it reports.
	 */
	private final AtomicInteger mNumberOfPages = new AtomicInteger(0);
	
	public AbstractPagedFile(PageManager theManager, int theID, IOFile theFile) throws IOException {
		mManager = theManager;
		mID = theID;
		mFile = theFile;
		
		processHeader();
	}

	private void processHeader() throws IOException {
		int magicNumber = getFile().readInt(MAGIC_NUMBER_POS);
		if (magicNumber == MAGIC_NUMBER) {
			int aNumberOfPages = mFile.readInt(N_PAGES_POS);
			assert aNumberOfPages >= 0;
			assert aNumberOfPages <= mManager.getMaxNumberPagesPerFile() : "Page count " + aNumberOfPages + " > " + mManager.getMaxNumberPagesPerFile();
			assert mFile.length() > getPosition(aNumberOfPages-1);
			mNumberOfPages.set(aNumberOfPages);
		}
		else {
			// A file without the magic number, such as a new empty one, gets a fresh header with
			// zero pages.
			clear();
		}
	}
	
	@Override
	public final int getID() {
		return mID;
	}	

	@Override
	public final int getPageSize() {
		return getManager().getPageSize();
	}
	
	@Override
	public final PageManager getManager() {
		return mManager;
	}
	
	/**
	 * IDs run on from file to file: with 256 pages per file, page 5 of file 2 has ID 2 * 256 + 5 =
	 * 517.
	 */
	protected final long getPageID(int thePageNumber) {
		return (long) mID * mManager.getMaxNumberPagesPerFile() + thePageNumber;
	}

	/**
	 * Pages follow the header back to back: with 4096-byte pages, page 3 starts at 3 * 4096 + 8 =
	 * 12296.
	 */
	protected final long getPosition(int thePageNumber) {
		return (long)thePageNumber * getPageSize()+ HEADER_SIZE;
	}
	
	@Override
	public final int getNumberOfPages() {
		return Math.min(mNumberOfPages.get(), mManager.getMaxNumberPagesPerFile());
	}

	@Override
	public final IOFile getFile() {
		return mFile;
	}

	@Override
	public Page getPage(int thePageNumber) throws IOException {
		if (thePageNumber >= getNumberOfPages()) {
			throw new PageNotFoundException(getPageID(thePageNumber));
		}
		else {			
			return createPage(thePageNumber);
		}
	}
	protected abstract Page createPage(int thePageNumber) throws IOException;

	@Override
	public Page newPage() throws IOException {
		// getAndIncrement gives concurrent callers distinct numbers. A caller that overshoots
		// resets the counter to the maximum and gets null, which tells the manager to open another
		// file.
		int aPageNumber = mNumberOfPages.getAndIncrement();
		if (aPageNumber >= mManager.getMaxNumberPagesPerFile()) {
			mNumberOfPages.set(mManager.getMaxNumberPagesPerFile());
			return null;
		}
		else {
			return createPage(aPageNumber);
		}
	}
	
	protected void writePageCount() throws IOException {
		mFile.writeInt(MAGIC_NUMBER, MAGIC_NUMBER_POS);
		mFile.writeInt(getNumberOfPages(), N_PAGES_POS);
	}

	@Override
	public void clear() throws IOException {
		mNumberOfPages.set(0);
		writePageCount();
	}
	
	@Override
	public boolean repair(int theMaxPage) throws IOException {
		if (mNumberOfPages.get() != theMaxPage + 1) {
			mNumberOfPages.set(theMaxPage+1);
			writePageCount();
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return mFile.toString();
	}	
}

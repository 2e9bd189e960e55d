package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;

import java.io.IOException;

/**
 * <p>Implementation of paged file</p>
 *
 * <p>File implementation of a pager.  Wraps an IOFile object and allows pages to be stored and
 * retrieved utilizing that file.</p>
 */
final class PagedFileImpl extends AbstractPagedFile {
	/**
	 * The underlying file
	 */
	private final IOFile mFile;

	/**
	 * The factory for creating pages
	 */
	private final Page.Factory mPageFactory;

	/**
	 * Create a paged backed new file.  This is a file system which has pages which are read and written to.  The pages
	 * are stored on disk in a single file.
	 *
	 * @param theFile The io file with the backing representation for this system
	 * @param theManager The manager which handles this file
	 * @param thePageFactory The factory for creating pages
	 * @param theID The ID for this file
	 */
	public PagedFileImpl(final IOFile theFile,
			final PageManager theManager,
			final Page.Factory thePageFactory,
			final int theID) throws IOException {
		super(theManager, theID);
		mFile = theFile;
		mPageFactory = thePageFactory;
		// The page count comes from the header, so it must be read before any page is accessed.
		processHeader();
	}

	/**
	 * Process the header of this file to determine how many pages are stored.
	 */
	private void processHeader() throws IOException {
		// Read out the magic number
		if (getFile().readInt(0) == 91901190) {
			// The header is the magic int at offset 0 and the page count at offset 4. These are
			// the 8 bytes the manager subtracts from the file size.
			mNumberOfPages = getFile().readInt(4);

			assert(mNumberOfPages >= 0);
			assert(mNumberOfPages <= mManager.getMaxNumberPagesPerFile());
			assert(mFile.length() > getPosition(mNumberOfPages - 1));
		}
		else {
			// A file without the magic number is treated as empty. Its header is written on the
			// next flush or close.
			clear();
		}
	}

	@Override
	public void close() throws IOException {
		// The header must hold the final page count before the file is closed.
		writePageCount();
		mFile.close();
	}

	@Override
	public Page getPage(final int thePageNumber) throws IOException {
		// Only page numbers below the stored count exist.
		if (thePageNumber < mNumberOfPages) {
			return mPageFactory.create(this,
					getPosition(thePageNumber),
					getPageID(thePageNumber));
		}

		throw new PageNotFoundException(getPageID(thePageNumber));
	}

	@Override
	public Page newPage() throws IOException {
		int aPageNumber = incrementSize();
		return mPageFactory.create(this, getPosition(aPageNumber), getPageID(aPageNumber));
	}

	@Override
	public void flush() throws IOException {
		// update header with number of pages
		writePageCount();

		mFile.flush();
	}

	/**
	 * Get the IOFile which is the underlying storage implementation for this system
	 *
	 * @return the IOFile which contains the backing store
	 */
	@Override
	public final IOFile getFile() {
		return mFile;
	}

	@Override
	public void clear() throws IOException {
		// Only the count is reset. Old bytes are left in place and overwritten as pages are
		// appended.
		mNumberOfPages = 0;
	}

	/**
	 * Write the magic number and the current number of pages to the header of the file
	 *
	 * @throws IOException if there is an IO error
	 */
	private void writePageCount() throws IOException {
		mFile.writeInt(91901190, 0);
		mFile.writeInt(mNumberOfPages, 4);
	}

	@Override
	public String toString() {
		return mFile.toString();
	}
}

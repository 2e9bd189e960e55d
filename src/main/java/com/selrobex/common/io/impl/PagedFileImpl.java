package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFileFactory;

import java.io.IOException;

/**
 * <p>Implementation of paged file</p>
 *
 * <p>File implementation of a pager.  Wraps an IOFile object and allows pages to be stored and
 * retrieved utilizing that file.</p>
 */
public final class PagedFileImpl extends AbstractPagedFile {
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
		// The page count comes from the header, which the superclass reads before any page is
		// accessed.
		super(theManager, theID, theFile);
		mPageFactory = thePageFactory;
	}

	@Override
	public void close() throws IOException {
		// The header must hold the final page count before the file is closed.
		writePageCount();
		mFile.close();
	}

	@Override
	protected Page createPage(final int thePageNumber) {
		return mPageFactory.create(this, getPosition(thePageNumber), getPageID(thePageNumber));
	}

	@Override
	public void flush() throws IOException {
		// update header with number of pages
		writePageCount();

		mFile.flush();
	}

	/**
	 * Creates the paged files of a manager with the manager's page factory.
	 */
	public static class Factory implements PagedFileFactory {
		@Override
		public PagedFileImpl create(final IOFile theFile, final PageManager theManager, final Page.Factory thePageFactory, final int theID) throws IOException {
			return new PagedFileImpl(theFile, theManager, thePageFactory, theID);
		}
	}
}

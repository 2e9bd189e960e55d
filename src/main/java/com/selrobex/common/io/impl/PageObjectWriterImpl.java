package com.selrobex.common.io.impl;

import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;

import java.io.IOException;

/**
 * <p>
 * {@link ObjectWriter} that associates the data with a {@link Page}, if the {@link Page} runs out of space,
 * the data is stored into a new {@link Page}. Each {@link Page} is limited only by
 * it's size and therefore does not guarantee that the number of values will be equal or even.
 * </p>
 * <p>
 * This implementation notifies the listener of any {@link Page} that has been filled.
 * </p>
 *
 * <br><h4>Usage details</h4>
 *
 * <ul>
 *     <li>After initialization, {@link #write} can immediately be called.</li>
 *     <li>Once all values have been added, {@link #flush} should be called to ensure data written is actually persisted and
 *     the last {@link Page} is reported to the listener.</li>
 * </ul>
 *
 * This class is <b>not</b> thread safe.
 *
 * @param <T> the type of the written objects
 */
public class PageObjectWriterImpl<T> extends AbstractObjectWriter<T> implements PageObjectWriter<T> {
	/**
	 * The supplier of pages
	 */
	private final PageManager mPageSupplier;

	/**
	 * The factory to create values for the pages
	 */
	private final ObjectWriterFactory<T> mFactory;

	/**
	 * The listener listening for changes in this writer
	 */
	private PageListener<T> mListener;


	/**
	 * The current page
	 */
	private Page mCurrentPage;

	/**
	 * The first object in the {@link #mCurrentPage}
	 */
	private T mPageStart = null;

	/**
	 * The last object in {@link #mCurrentPage}
	 */
	private T mPageEnd = null;

	/**
	 * The number of values written to the current page
	 */
	private int mObjectCount;

	/**
	 * The limit for created pages, -1 means no limit
	 */
	private int mPageLimit = -1;

	/**
	 * A constant to signal that the current page limit must be ignored when creating a page
	 */
	private static final int NO_LIMIT = -1;

	/**
	 * Object writer for the current page
	 */
	private ObjectWriter<T> mObjectWriter;

	/**
	 * The byte writer for the current page
	 */
	private PageByteWriter mByteWriter;

	/**
	 * Create a PageObjectWriter that associates the data with a {@link Page},
	 * if the {@link Page} runs out of space, the data is stored into a new {@link Page}
	 *
	 * @param thePageSupplier the {@link PageManager} that provides pages
	 * @param theFactory the {@link ObjectWriterFactory} that provides the writer for that page
	 */
	public PageObjectWriterImpl(final PageManager thePageSupplier, final ObjectWriterFactory<T> theFactory) {
		mPageSupplier = thePageSupplier;
		mFactory = theFactory;
	}

	/**
	 * Sets a temporary limit ({@code thePageLimit}) for the pages created by the writer. The next call to
	 * {@link #flush()} will reset the limit to {@link #NO_LIMIT}
	 *
	 * @param thePageLimit the page limit
	 */
	@Override
	public void limit(final int thePageLimit) {
		mPageLimit = thePageLimit;
	}

	/**
	 * Write {@code theObject} to the current page
	 *
	 * @param theObject object that needs to be written to the page
	 * @throws IOException if there is an I/O problem
	 */
	@Override
	public void write(final T theObject) throws IOException {
		// A page is taken only on the first write after a reset, so a writer with nothing written
		// holds no page.
		if (mObjectCount == 0) {
			createPage();
			mPageStart = theObject;
		}

		// The position is saved so that an overflowing object can be undone.
		long aPagePos = mByteWriter.getPosition();
		mObjectWriter.write(theObject);

		// The object that did not fit is rewound. The page is flushed with the objects that did
		// fit, and the object is written again as the first one on a new page.
		if (mByteWriter.isOverflowed()) {
			// reset overflow and go to current page
			mByteWriter.setPosition(aPagePos);
			// An object that overflows an empty page is not moved to another one.
			if (mObjectCount > 0) {
				flushPage();

				// write on the new page
				createPage();
			}

			// An object larger than a page overflows again; its page is given back.
			mObjectWriter.write(theObject);
			mPageStart = theObject;

			if (mByteWriter.isOverflowed()) {
				mPageSupplier.freePage(mCurrentPage.getID());
				reset();
				throw new IOException("Cannot fit a single object in a page");
			}
		}

		mPageEnd = theObject;
		++mObjectCount;
	}

	/**
	 * The number of objects written to the current page
	 */
	@Override
	public int getPageObjectCount() {
		return mObjectCount;
	}

	/**
	 * Free the current page
	 */
	@Override
	public void cancel() {
		// With nothing written there is no current page to free.
		if (mObjectCount > 0) {
			// free writer
			mPageSupplier.freePage(mCurrentPage.getID());
			// reset other fields
			reset();
		}
	}

	/**
	 * Calling this method will cause all values in the current page to be captured by the listener
	 *
	 * @throws IOException if there is an I/O problem
	 */
	@Override
	public void flush() throws IOException {
		// The limit applies only until this flush. Later pages are unlimited.
		flushPage();
		// zero out the limit - if there was one on the current page
		mPageLimit = NO_LIMIT;
	}

	/**
	 * Set the listener of this writer which is notified of every page written out.
	 *
	 * @param theListener theListener
	 */
	@Override
	public void listener(final PageListener<T> theListener) {
		mListener = theListener;
	}

	/**
	 * Flush the current page and notify the listener that a page has been written out
	 */
	private void flushPage() throws IOException {
		if (mObjectCount > 0) {
			mObjectWriter.flush();

			if (mListener != null) {
				// The listener receives the page ID, the first and last objects on the page, and
				// their count.
				mListener.pageCreated(mCurrentPage.getID(), mPageStart, mPageEnd, mObjectCount);
			}
			reset();
		}
	}

	/**
	 * Reset some internal data structures
	 */
	private void reset() {
        mCurrentPage = null;
        mPageEnd = null;
        mPageStart = null;
        mObjectCount = 0;
    }

	/**
	 * Create a new page and direct the writers to that page.
	 *
	 * @throws IOException if there is an error
	 */
	private void createPage() throws IOException {
		// get the new page value
		mCurrentPage = mPageSupplier.newPage();

		// The byte and object writers are created once and then retargeted to each new page. The
		// factory is called only once per writer.
		if (mByteWriter == null) {
			mByteWriter = mCurrentPage.write();
			mObjectWriter = mFactory.writer(mByteWriter);
		}
		else {
			mByteWriter.reset(mCurrentPage);
		}

		// Resetting restores the full page size, so the limit is applied again to every new page
		// until flush.
		if (mPageLimit != NO_LIMIT) {
			mByteWriter.limit(mPageLimit);
		}
	}
}

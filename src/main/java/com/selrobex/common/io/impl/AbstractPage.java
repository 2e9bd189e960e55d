/*
 * Holds what every page kind shares (its paged file, its byte offset in that file and its ID) and
 * refuses appends.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;

public abstract class AbstractPage implements Page {
    protected final PagedFile mPagedFile;

    /**
     * Byte offset of the page's first byte within the paged file's IOFile; subclasses read and
     * write their headers relative to it.
     */
    protected final long mFilePosition;

    protected final long mID;

    public AbstractPage(PagedFile theFile, long theFilePosition, long theID) {
        mPagedFile = theFile;
        mFilePosition = theFilePosition;
        mID = theID;
    }

    @Override
    public long getID() {
        return mID;
    }

    @Override
    public PageManager getManager() {
        // Delegates to the paged file rather than storing the manager.
        return mPagedFile.getManager();
    }

    /**
     * Pages are only written whole, from the start.
     */
    @Override
    public PageByteWriter append() {
        throw new UnsupportedOperationException();
    }

    public PagedFile getPagedFile() {
        return mPagedFile;
    }

    @Override
    public String toString() {
        return "Page(" + mID + ")";
    }
}

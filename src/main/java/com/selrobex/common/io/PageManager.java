/*
 * Contract for a flushable, closeable store of fixed-size pages: fetch pages by ID, allocate and
 * free them, report sizes and counts, clear, repair, and create a temporary manager.
 */
package com.selrobex.common.io;

import com.selrobex.common.io.impl.PageNotFoundException;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface PageManager extends Flushable, Closeable {

    public int getID();

    /**
     * Only this form declares PageNotFoundException; the form with the flag declares just
     * IOException.
     */
    public Page getPage(long thePageID) throws PageNotFoundException, IOException;

    public Page getPage(long thePageID, boolean theRead) throws IOException;

    public Page newPage() throws IOException;

    public void freePage(long thePageID);

    public int getPageSize();

    public int getMaxNumberPagesPerFile();

    public int getFreePageCount();

    @Override
    public void close() throws IOException;

    public void clear() throws IOException;

    public long size();

    public boolean repair(long theTotalNode) throws IOException;
    
    public PageManager createTempManager() throws IOException;
}

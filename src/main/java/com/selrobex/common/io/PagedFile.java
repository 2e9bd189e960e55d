package com.selrobex.common.io;

import java.io.Flushable;
import java.io.IOException;

/**
 * <p>PagedFile defines the interface for accessing/manipulating a file that is split into equal-sized
 * pages which are either used, free, or reserved.  Reserved pages are indicated by metadata that is
 * maintained about each page.</p>
 *
 */
public interface PagedFile extends Flushable{

	/**
	 * Takes an int, while Page.getID returns a long.
	 */
	Page getPage(int offset) throws IOException;
	
	Page newPage() throws IOException;
	
	IOFile getFile();
	
	PageManager getManager();
	
	/**
	 * The page size in bytes.
	 */
	int getPageSize();
	
	/**
	 * Gets the ID for the file.
	 */
	int getID();
	
	
	void close() throws IOException;
	
	void clear() throws IOException;
	
	/**
	 * An int, so page counts beyond int range can't be reported.
	 */
	int getNumberOfPages();
	
	boolean repair(int offset) throws IOException;
	
	
}

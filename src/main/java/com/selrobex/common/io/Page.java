package com.selrobex.common.io;

import java.io.IOException;

/**
 * <p>A Page object represents a fixed-size sub-sequence of bytes from a {@link PagedFile}.  Reads and writes to the 
 * page are all action relative to the page (i.e. a {@link ByteReader} will begin reading at the beginning of the page) and an 
 * {@link IOException} is thrown if an attempt is made to read/write beyond the bounds of the page.</p>
 */
public interface Page {

	/**
	 * <p>Returns a {@link ByteReader} over the entire page.</p>
	 * 
	 * @return the byte reader for reading from the page
	 * @throws IOException if there is an error accessing the page
	 */
	ByteReader read() throws IOException;
	
	/**
	 * <p>Returns a {@link PageByteWriter} used for over-writing the contents of the page.  The {@link PagedFile} is responsible for marking
	 * the original page as free and returning a new page that can be written over.
	 * 
	 * <p>i.e., <code>Page aPage = thePagedFile.getPage(1); aPage.write().writeByte((byte)5);</code></p>
	 * 
	 * <p>The above code sample effectively changes page with id 1 to the page with the newly returned id of {@link PageByteWriter#getId()}.</p>
	 *  
	 * @return the byte writer for over-writing the page
	 * @throws IOException if there is an error accessing the page
	 */
	PageByteWriter write() throws IOException;
	
	/**
	 * <p>Returns a {@link PageByteWriter} used for writing to the end of the page.  Use {@link PageByteWriter#getId()} to obtain the new 
	 * id of this page.</p>
	 *  
	 * @return the byte writer for over-writing the page
	 * @throws IOException if there is an error accessing the page
	 */
	PageByteWriter append() throws IOException;

	/**
	 * <p>Returns the id of this page, the page identifier is both the pages location in the file and the id of the page.
	 * 
	 * @return the page id
	 */
	long getID();
	
	PageManager getManager();
	
	/**
	 * The size limit of this page. The interface contract says reads or writes past the page's
	 * bounds throw IOException.
	 */
	int getMaxSize();

	/**
	 * <p>Factory interface for creating Page instances</p>
	 */
	static interface Factory {
		/**
		 * theOffset and theId are separate arguments, though getID documents a page's id as also
		 * being its location.
		 */
		Page create(PagedFile thePagedFile, long theOffset, long theId);
		int getReservedPageSize();
	}
}

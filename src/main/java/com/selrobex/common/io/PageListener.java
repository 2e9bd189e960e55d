package com.selrobex.common.io;

/**
 * <p>Told of each page a {@link PageObjectWriter} fills.</p>
 */
public interface PageListener<T> {

	/**
	 * @param thePageID the id of the page
	 * @param theFirst the first object on the page
	 * @param theLast the last object on the page
	 * @param theCount the number of objects on the page
	 */
	void pageCreated(long thePageID, T theFirst, T theLast, int theCount);
}

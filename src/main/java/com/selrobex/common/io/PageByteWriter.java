package com.selrobex.common.io;

/**
 * <p>A writer of the contents of one {@link Page}. It flags overflow rather than write past the
 * page.</p>
 */
public interface PageByteWriter extends FlushableByteWriter {

	/**
	 * Stops writes at thePageLimit bytes of the page.
	 */
	void limit(int thePageLimit);

	/**
	 * Points the writer at the start of another page of the same kind and clears the overflow.
	 *
	 * @throws IllegalArgumentException if the writer cannot write that page
	 */
	void reset(Page thePage) throws IllegalArgumentException;
}

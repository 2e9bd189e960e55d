package com.selrobex.drasator.index;

/**
 * <p>Mutable version of a {@link UnaryCount}</p>
 */
public interface MutableUnaryCount extends UnaryCount, MutableIndexCount {
	/**
	 * Lets one instance be reused across search results instead of allocating a new one each time.
	 */
	void setX(long theX);
}

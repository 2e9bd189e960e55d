package com.selrobex.drasator.index;

/**
 * <p>
 * Base interface for count data returned from an index.
 * </p>
 *
 * <p>
 * All implementations must provide a valid implementation for {@link #equals(Object)}, {@link #hashCode()}.
 * </p>
 *
 */
public interface IndexCount extends SupportsContext {

	/**
	 * Return the count of the IndexCount.
	 *
	 * @return count
	 */
	long getCount();
}

package com.selrobex.drasator.index;

/**
 * <p>Mutable IndexCount interface.  Allows reuse rather than reallocation of IndexCounts when
 * iterating over results from searchers.</p>
 *
 */
public interface MutableIndexCount extends IndexCount, MutableSupportsContext {

	/**
	 * Update the stored count for this index count
	 * @param theCount the new count
	 */
	void setCount(long theCount);
}

package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * <p>
 * Represents a count observed within a context
 * </p>
 *
 * <p>
 * All implementations must provide a valid implementation for {@link #equals(Object)}, {@link #hashCode()},
 * and {@link #compareTo(ContextCount)}.
 * </p>
 */
public interface ContextCount extends Comparable<ContextCount>, Copyable<ContextCount>, IndexCount {
	/**
	 * Redeclared from IndexCount; ordering is by context, then count.
	 */
	@Override
	long getCount();
}

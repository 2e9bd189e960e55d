package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * <p>
 * Represents a count around an <code>(x, y)</code> tuple observed within <code>z</code> number of contexts
 * </p>
 *
 * <p>
 * All implementations must provide a valid implementation for {@link #equals(Object)}, {@link #hashCode()},
 * and {@link #compareTo(BinaryCount)}.
 * </p>
 */
public interface BinaryCount extends Comparable<BinaryCount>, Copyable<BinaryCount>, IndexCount {

	long getX();

	long getY();

	/**
	 * This is the z value; ordering in BinaryCounts ignores it, but equals compares it.
	 */
	long getCount();
}

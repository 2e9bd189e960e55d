package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * <p>
 * Represents a count around a single <code>x</code> value observed within <code>z</code> number of contexts
 * </p>
 *
 * <p>
 * All implementations must provide a valid implementation for {@link #equals(Object)}, {@link #hashCode()},
 * and {@link #compareTo(UnaryCount)}.
 * </p>
 */
public interface UnaryCount extends Comparable<UnaryCount>, Copyable<UnaryCount>, IndexCount {

	long getX();
}

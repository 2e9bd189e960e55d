package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * <p>
 * Represents a subject, predicate, and object triple occurring within a context.
 * </p>
 *
 * <p>
 * All implementations must provide a valid implementation for {@link #equals(Object)}, {@link #hashCode()},
 * and {@link #compareTo(Quad)}.
 * </p>
 */
public interface Quad extends Comparable<Quad>, Copyable<Quad>, SupportsContext, IndexCount {

	/**
	 * Return the subject id.
	 *
	 * @return the subject id
	 */
	long getX();

	/**
	 * Return the predicate id.
	 *
	 * @return predicate id
	 */
	long getY();

	/**
	 * Return the object id.
	 *
	 * @return object id
	 */
	long getZ();

	/**
	 * Return the Quad count--by default this is always one, since only a single triple exists
	 *
	 * @return by default, 1
	 */
	default long getCount() {
		// A quad is one triple in one context, so its count is 1 unless an implementation
		// overrides this. MutableBinaryCountImpl.equals compares its count with getZ instead.
		return 1L;
	}
}

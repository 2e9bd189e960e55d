/*
 * Holds two values in public final fields with value equality: equals compares both with Guava's
 * null-tolerant Objects.equal, and hashCode combines both, so equal pairs hash alike and null
 * values are allowed.
 */
package com.selrobex.common.base;

import com.google.common.base.Objects;

/**
 * <p>An immutable pair of two values.</p>
 */
public final class Pair<A, B> {

	public final A first;

	public final B second;

	private Pair(final A theFirst, final B theSecond) {
		first = theFirst;
		second = theSecond;
	}

	public static <A, B> Pair<A, B> create(final A theFirst, final B theSecond) {
		return new Pair<A, B>(theFirst, theSecond);
	}

	@Override
	public boolean equals(final Object theObj) {
		// A null argument fails instanceof, so equals(null) returns false.
		if (!(theObj instanceof Pair)) {
			return false;
		}

		final Pair<?, ?> aPair = (Pair<?, ?>) theObj;
		return Objects.equal(first, aPair.first) && Objects.equal(second, aPair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}

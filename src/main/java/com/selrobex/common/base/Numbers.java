package com.selrobex.common.base;

/**
 * <p>Utilities for numbers.</p>
 */
public final class Numbers {
	private Numbers() {
		throw new AssertionError();
	}

	/**
	 * Returns the count in a readable form, with its thousands grouped, e.g. {@code 1,234,567}.
	 * @param theCount the count
	 * @return the readable count
	 */
	public static String readable(final long theCount) {
		return String.format("%,d", theCount);
	}
}

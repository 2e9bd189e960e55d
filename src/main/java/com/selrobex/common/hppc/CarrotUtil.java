package com.selrobex.common.hppc;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;

/**
 * <p>Factory methods for the HPPC primitive collections.</p>
 */
public final class CarrotUtil {
	private CarrotUtil() {
		throw new AssertionError();
	}

	/**
	 * Returns a new, empty map from primitive longs to objects.
	 * @param <T> the type of the values
	 * @return the new map
	 */
	public static <T> LongObjectMap<T> newLongObjectMap() {
		return new LongObjectHashMap<>();
	}
}

package com.selrobex.common.base;

/**
 * <p>Figures about the Java heap.</p>
 */
public final class Memory {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	private Memory() {
		throw new AssertionError();
	}

	/**
	 * Returns the maximum amount of memory the heap may use.
	 * @return the maximum heap size in bytes
	 */
	public static long max() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Returns the amount of heap that can still be used: the maximum less what is in use now.
	 * @return the available heap in bytes
	 */
	public static long available() {
		final Runtime aRuntime = Runtime.getRuntime();
		return aRuntime.maxMemory() - (aRuntime.totalMemory() - aRuntime.freeMemory());
	}

	/**
	 * Returns an amount of bytes in a readable form, e.g. {@code 512 B} or {@code 1.5 GB}.
	 * @param theBytes the number of bytes
	 * @return the readable amount
	 */
	public static String readable(final long theBytes) {
		double aValue = theBytes;
		int aUnit = 0;
		while (Math.abs(aValue) >= 1024 && aUnit < UNITS.length - 1) {
			aValue /= 1024;
			aUnit++;
		}
		return aUnit == 0 ? theBytes + " B" : String.format("%.1f %s", aValue, UNITS[aUnit]);
	}
}

package com.selrobex.common.base;

/**
 * <p>Utilities for parsing a "duration", which is the period of time between two points.</p>
 */
public class Durations2 {
	private Durations2() {
		// Throwing here blocks instantiation, even through reflection.
		throw new AssertionError();
	}

	/**
	 * Parses the given duration string. A plain number is returned as is, anything else is handed to
	 * {@link Durations#parse(String)}.
	 * @param theDuration the duration string to parse
	 * @return the parsed duration
	 */
	public static long parse(final String theDuration) {
		try {
			// Null, blank or non-numeric input makes parseLong throw, so it falls through to
			// Durations.parse.
			return Long.parseLong(theDuration);
		} catch (NumberFormatException e) {
			return Durations.parse(theDuration);
		}
	}
}

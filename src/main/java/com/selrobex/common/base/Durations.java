package com.selrobex.common.base;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Parses durations written as a number and a unit: {@code 250ms}, {@code 30s}, {@code 5m}, {@code 2h}, {@code 1d}.</p>
 */
public final class Durations {
	private static final Pattern DURATION = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)\\s*");

	private Durations() {
		throw new AssertionError();
	}

	/**
	 * Parses the given duration to milliseconds.
	 * @param theDuration the duration, a number and one of the units ms, s, m, h or d
	 * @return the duration in milliseconds
	 * @throws IllegalArgumentException if the duration is null or not in that form
	 */
	public static long parse(final String theDuration) {
		final Matcher aMatcher = DURATION.matcher(theDuration == null ? "" : theDuration);
		if (!aMatcher.matches()) {
			throw new IllegalArgumentException("Not a duration: " + theDuration);
		}

		final long aValue = Long.parseLong(aMatcher.group(1));
		switch (aMatcher.group(2)) {
			case "ms":
				return aValue;
			case "s":
				return TimeUnit.SECONDS.toMillis(aValue);
			case "m":
				return TimeUnit.MINUTES.toMillis(aValue);
			case "h":
				return TimeUnit.HOURS.toMillis(aValue);
			default:
				return TimeUnit.DAYS.toMillis(aValue);
		}
	}
}

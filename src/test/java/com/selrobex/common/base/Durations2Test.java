/*
 * Checks that Durations2.parse reads a bare number as milliseconds, scales the suffixes ms, s, m,
 * h and d, and throws IllegalArgumentException for non-duration text or null.
 */
package com.selrobex.common.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Durations2Test {
	@Test
	public void plainNumbersAndUnits() {
		assertEquals(1500, Durations2.parse("1500"));
		assertEquals(250, Durations2.parse("250ms"));
		assertEquals(30_000, Durations2.parse("30s"));
		assertEquals(120_000, Durations2.parse("2m"));
		// Two hours is 2 × 3,600,000 = 7,200,000 ms.
		assertEquals(7_200_000, Durations2.parse("2h"));
		assertEquals(86_400_000, Durations2.parse("1d"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badDurationFails() {
		Durations2.parse("soon");
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullFails() {
		Durations2.parse(null);
	}
}

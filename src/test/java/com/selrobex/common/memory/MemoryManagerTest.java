/*
 * Checks the shared MemoryManager.Instance. A listener must be told once heap usage passes a tiny
 * threshold after a collection, and NO_THRESHOLD must be accepted. Both tests change that shared
 * instance, so the first removes its listener and puts the threshold back to 0 when done.
 */
package com.selrobex.common.memory;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

public class MemoryManagerTest {

	@Test
	public void listenerHearsWhenHeapUsageCrossesTheThreshold() throws InterruptedException {
		final CountDownLatch aHeard = new CountDownLatch(1);
		final MemoryManager.MemoryListener aListener = (theUsed, theMax) -> {
			// Only values with used between 1 and max count as a report.
			if (theUsed > 0 && theUsed <= theMax) {
				aHeard.countDown();
			}
		};
		MemoryManager.Instance.addListener(aListener);
		try {
			// a threshold of a few kilobytes of the old generation, which a full collection fills past
			MemoryManager.Instance.setUsageThreshold(1e-6f);
			// This only requests a collection; the await below bounds the wait at 10 seconds.
			System.gc();
			assertTrue(aHeard.await(10, TimeUnit.SECONDS));
		}
		finally {
			MemoryManager.Instance.removeListener(aListener);
			MemoryManager.Instance.setUsageThreshold(0f);
		}
	}

	@Test
	public void noThresholdTurnsTheThresholdOff() {
		MemoryManager.Instance.setUsageThreshold(0.5f);
		// Passes if switching the threshold off after setting a positive one throws nothing.
		MemoryManager.Instance.setUsageThreshold(MemoryManager.NO_THRESHOLD);
	}
}

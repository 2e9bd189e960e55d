package com.selrobex.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FlusherTest {

	@Test
	public void syncAndAsyncFlushTheirTarget() throws InterruptedException {
		CountDownLatch aFlushes = new CountDownLatch(2);
		Flusher.sync(aFlushes::countDown).run();
		assertEquals(1, aFlushes.getCount());

		ExecutorService aExecutor = Executors.newSingleThreadExecutor();
		try {
			Flusher.async(aFlushes::countDown, aExecutor).run();
			assertTrue(aFlushes.await(10, TimeUnit.SECONDS));
		}
		finally {
			aExecutor.shutdownNow();
		}
	}
}

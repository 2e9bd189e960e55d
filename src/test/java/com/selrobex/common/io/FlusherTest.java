/*
 * Checks the two Flusher forms: sync finishes its target before run returns, and async hands the
 * target to an executor. The second test holds a task after its flush is done but before its
 * future completes. It then checks that a request made in that gap still leads to another flush
 * rather than being lost.
 */
package com.selrobex.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class FlusherTest {

	@Test
	public void syncAndAsyncFlushTheirTarget() throws InterruptedException {
		CountDownLatch aFlushes = new CountDownLatch(2);
		// The count has already dropped when run returns, with no waiting.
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

	@Test
	public void requestAfterTheLastCheckOfARunningTaskFlushesAgain() throws InterruptedException {
		// Each task, once its flushes are done, waits before its future is marked done.
		CountDownLatch aInSet = new CountDownLatch(1);
		CountDownLatch aRelease = new CountDownLatch(1);
		// With a single worker thread, the second request can only run after the first task ends.
		ExecutorService aExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
			@Override
			protected <T> RunnableFuture<T> newTaskFor(Callable<T> theCallable) {
				// Futures made from Callables use this subclass, which is where the pause is
				// placed.
				return new FutureTask<T>(theCallable) {
					@Override
					protected void set(T theValue) {
						// Signals that the task's work is done, then holds it until released, so
						// its future is not yet done.
						aInSet.countDown();
						Uninterruptibles.awaitUninterruptibly(aRelease);
						super.set(theValue);
					}
				};
			}
		};
		AtomicInteger aFlushes = new AtomicInteger();
		try {
			Flusher aFlusher = Flusher.async(aFlushes::incrementAndGet, aExecutor);
			aFlusher.run();
			assertTrue(aInSet.await(10, TimeUnit.SECONDS));
			// This request is issued while the first task is held inside set.
			aFlusher.run();
			aRelease.countDown();
			// Shutdown still runs queued work, and awaitTermination waits for it to finish.
			aExecutor.shutdown();
			assertTrue(aExecutor.awaitTermination(10, TimeUnit.SECONDS));
			// There is one flush per request, so the second was neither dropped nor merged into
			// the first.
			assertEquals(2, aFlushes.get());
		}
		finally {
			aExecutor.shutdownNow();
		}
	}
}

/*
 * Tests PreciseMultiLock, a lock keyed by long ids, from the test thread and a second thread.
 * Covered are lock and tryLock, heldBy giving the holder's thread id or 0 once the id is free, and
 * unlock failing with IllegalArgumentException when called by a thread other than the holder or
 * for a free id. Ids 5 and 37 share a stripe; one test checks that unlocking an id wakes that id's
 * waiter, not another one queued earlier on the stripe. The executor is shut down after each test
 * so a blocked task does not outlive it.
 */
package com.selrobex.common.util.concurrent.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Test;

public class PreciseMultiLockTest {
	/**
	 * One thread, so tasks submitted in a test run in order on the same thread, which is not the
	 * test's thread.
	 */
	private final ExecutorService mOther = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		mOther.shutdownNow();
	}

	@Test
	public void lockTryLockUnlockAcrossThreads() throws Exception {
		final PreciseMultiLock aLock = new PreciseMultiLock();
		final long aMe = Thread.currentThread().getId();

		aLock.lock(5);
		assertEquals(aMe, aLock.heldBy(5));
		// While the test thread holds 5, tryLock from another thread must fail at once.
		assertFalse(mOther.submit(() -> aLock.tryLock(5)).get());
		// 37 shares the stripe of 5 but is a lock of its own
		assertTrue(mOther.submit(() -> aLock.tryLock(37)).get());

		// The latch only shows the waiter task has started; the sleep then gives it time to block
		// in lock(5), and isDone confirms it has not got past.
		final CountDownLatch aStarted = new CountDownLatch(1);
		Future<Long> aWaiter = mOther.submit(() -> {
			aStarted.countDown();
			aLock.lock(5);
			long aHolder = aLock.heldBy(5);
			aLock.unlock(5);
			return aHolder;
		});
		aStarted.await();
		Thread.sleep(50);
		assertFalse(aWaiter.isDone());

		aLock.unlock(5);
		// The waiter returns the holder it saw, which must be its own thread, not the test's;
		// since it unlocked before returning, 5 is free and heldBy gives 0.
		assertTrue(aWaiter.get(5, TimeUnit.SECONDS) != aMe);
		assertEquals(0, aLock.heldBy(5));
		// The only failed attempt in this test is the tryLock on 5, and toString is expected to
		// report one failure.
		assertTrue(aLock.toString().contains("Fails: 1"));
	}

	@Test
	public void unlockByAnotherThreadFailsAndKeepsTheLock() throws Exception {
		final PreciseMultiLock aLock = new PreciseMultiLock();
		aLock.lock(9);

		// The unlock throws inside the task; Future.get wraps that in an ExecutionException whose
		// cause is checked.
		Future<?> aWrongUnlock = mOther.submit(() -> aLock.unlock(9));
		try {
			aWrongUnlock.get();
			fail("another thread must not unlock");
		}
		catch (java.util.concurrent.ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		assertEquals(Thread.currentThread().getId(), aLock.heldBy(9));
		assertFalse(mOther.submit(() -> aLock.tryLock(9)).get());

		aLock.unlock(9);
		assertTrue(mOther.submit(() -> aLock.tryLock(9)).get());
	}

	@Test
	public void unlockWakesTheWaiterForThatIdWhenAnotherIdOfTheStripeWaitsToo() throws Exception {
		final PreciseMultiLock aLock = new PreciseMultiLock();
		aLock.lock(5);
		aLock.lock(37);
		ExecutorService aWaiters = Executors.newFixedThreadPool(2);
		try {
			// the waiter for 37 waits first, so a single signal would go to it
			Future<?> aFor37 = aWaiters.submit(() -> aLock.lock(37));
			Thread.sleep(100);
			Future<?> aFor5 = aWaiters.submit(() -> aLock.lock(5));
			Thread.sleep(100);

			aLock.unlock(5);
			aFor5.get(5, TimeUnit.SECONDS);
			assertFalse(aFor37.isDone());
			aLock.unlock(37);
			aFor37.get(5, TimeUnit.SECONDS);
		}
		finally {
			aWaiters.shutdownNow();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void unlockOfAFreeIdFails() {
		new PreciseMultiLock().unlock(3);
	}

	@Test
	public void exclusiveLock() throws Exception {
		final Lock aLock = Locks.newExclusiveLock();
		aLock.lock();
		assertFalse(mOther.submit(() -> aLock.tryLock()).get());
		aLock.unlock();
		assertTrue(mOther.submit(() -> {
			boolean aGot = aLock.tryLock();
			aLock.unlock();
			return aGot;
		}).get());
	}
}

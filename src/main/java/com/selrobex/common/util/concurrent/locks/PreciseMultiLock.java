package com.selrobex.common.util.concurrent.locks;

import com.carrotsearch.hppc.IntLongHashMap;
import com.carrotsearch.hppc.IntLongMap;
import com.selrobex.common.base.Numbers;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Striped lock: each int id maps to one of LOCK_COUNT guard locks, and a per-stripe map records
 * which thread owns which id. Ids on the same stripe share the guard and condition but are owned
 * separately.
 */
public class PreciseMultiLock implements MultiLock {

	public static final Logger LOGGER = LoggerFactory.getLogger(PreciseMultiLock.class);
	
	private static final int LOCK_COUNT = 32;
	/**
	 * Must stay LOCK_COUNT - 1 with LOCK_COUNT a power of two. Example: id 37 & 0x1F = 5, and -1 &
	 * 0x1F = 31, so negative ids also land on a valid stripe.
	 */
	private static final int LOCK_MASK = 0x1F;

	private final Lock[] locks = new Lock[LOCK_COUNT];
	private final Condition[] conditions = new Condition[LOCK_COUNT];
	private final IntLongMap[] lockingThreads;

	private long statsLocks;
	private long statsWaits;
	private long statsFails;

	public PreciseMultiLock() {
		lockingThreads = new IntLongMap[LOCK_COUNT];
		
		for (int i = 0; i < LOCK_COUNT; i++) {
			locks[i] = new ReentrantLock();
			conditions[i] = locks[i].newCondition();
			lockingThreads[i] = new IntLongHashMap();
		}
	}

	@Override
	public void lock(final int lockID) {
		lock(lockID, true);
	}

	@Override
	public boolean tryLock(final int lockID) {
		return lock(lockID, false);
	}

	private boolean lock(final int lockID, final boolean wait) {
			final int lockIndex = lockID & LOCK_MASK;
			final Lock lock = locks[lockIndex];
			final Condition condition = conditions[lockIndex];
			final IntLongMap lockedIDs = lockingThreads[lockIndex];

			final long currentThreadID = Thread.currentThread().getId();

			// Zero is the map's value for a missing key, so a thread id of 0 could not be told
			// apart from a free id.
			assert currentThreadID != 0;		

			boolean interrupted = false;

			lock.lock();

			try {

				if (wait) {
					// Recheck after every wakeup, because waiters for other ids on this stripe
					// share the same condition.
					while (lockedIDs.containsKey(lockID)) {
						try {
							statsWaits++;
							condition.await();
						} catch (InterruptedException e) {
							// keep waiting for the lock, and set the interrupt flag again once it is held
							interrupted = true;
						}
					}
				}
				else if (lockedIDs.containsKey(lockID)) {

					statsFails++;

					return false;
				}

				statsLocks++;

				// put returns 0 when the id was absent, which the assert relies on.
				long prevID = lockedIDs.put(lockID, currentThreadID);

				assert prevID == 0;

				return true;
			} finally {
				lock.unlock();
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
	}

	/**
	 * Returns the id of the thread that has the lock
	 * @param lockID the id of the lock to check
	 * @return the id of the thread holding the lock, or {@code 0}
	 */
	@SuppressWarnings("all")
	public long heldBy(int lockID) {

		final int lockIndex = lockID & LOCK_MASK;
		final Lock lock = locks[lockIndex];
		final IntLongMap lockedIDs = lockingThreads[lockIndex];

		lock.lock();

		try {
			// Returns 0 when the id is not held, because that is the map's default for a missing
			// key.
			return lockedIDs.get(lockID);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void unlock(final int lockID) throws IllegalArgumentException {
		final int lockIndex = lockID & LOCK_MASK;
		final Lock lock = locks[lockIndex];
		final Condition condition = conditions[lockIndex];
		final IntLongMap lockedIDs = lockingThreads[lockIndex];

		final long currentThreadID = Thread.currentThread().getId();

		lock.lock();

		try {

			// An id that is not held yields 0 here, which never matches a live thread id, so
			// unlocking a free id throws; the entry is removed only by its owner.
			Long lockingThreadID = lockedIDs.get(lockID);

			if ((lockingThreadID != null) && (lockingThreadID == currentThreadID)) {
				lockedIDs.remove(lockID);

				// Wakes every waiter on this stripe, each of which then rechecks its own id; a single
				// signal could go to a waiter for another id and leave the one for this id asleep.
				condition.signalAll();
			}
			else {
				throw new IllegalArgumentException(String.format("Thread %s cannot unlock %d (%s != %s)",
				                                                 Thread.currentThread().getName(),
				                                                 lockID,
				                                                 lockingThreadID,
				                                                 currentThreadID));
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String toString() {
		return String.format("MultiLock[%d] (Locks: %s Waits: %s Fails: %s)",
		              LOCK_COUNT,
		              Numbers.readable(statsLocks),
		              Numbers.readable(statsWaits),
		              Numbers.readable(statsFails));
	}
}

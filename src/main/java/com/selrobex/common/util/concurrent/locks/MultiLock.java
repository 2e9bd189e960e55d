package com.selrobex.common.util.concurrent.locks;

/**
 * A set of exclusive locks, each named by an int id.
 */
public interface MultiLock {

	/**
	 * Acquires the lock with the given id, waiting until it is free.
	 */
	void lock(int lockID);

	/**
	 * Acquires the lock with the given id only if it is free.
	 * @return true if the lock was acquired
	 */
	boolean tryLock(int lockID);

	/**
	 * Releases the lock with the given id.
	 * @throws IllegalArgumentException if the current thread does not hold it
	 */
	void unlock(int lockID) throws IllegalArgumentException;
}

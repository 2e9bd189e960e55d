package com.selrobex.common.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A mutual-exclusion lock that is granted to waiting threads in first-in-first-out order.
 */
public class FIFOMutex extends ReentrantLock implements ExclusiveLock {

	public FIFOMutex() {
		// a fair lock hands itself to the longest-waiting thread
		super(true);
	}
}
